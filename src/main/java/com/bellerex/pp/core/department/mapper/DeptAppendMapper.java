/*
 * Gives MyBatis-Plus generic CRUD on DeptAppend; DepartmentService inserts each new department's
 * append row through it.
 */
package com.bellerex.pp.core.department.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.pp.core.department.domain.DeptAppend;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DeptAppendMapper extends BaseMapper<DeptAppend> {
}
