/*
 * Gives MyBatis-Plus generic CRUD on DepartmentState; DepartmentService inserts each new
 * department's state row through it.
 */
package com.bellerex.pp.core.department.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.pp.core.department.domain.DepartmentState;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DepartmentStateMapper extends BaseMapper<DepartmentState> {
}
