/*
 * MyBatis-Plus mapper with inherited CRUD on sys_staffappend, one row per staff keyed by staffId.
 */
package com.bellerex.pp.core.staff.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.pp.core.staff.domain.StaffAppend;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface StaffAppendMapper extends BaseMapper<StaffAppend> {
}
