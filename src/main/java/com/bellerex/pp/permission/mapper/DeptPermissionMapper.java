/*
 * MyBatis-Plus mapper with inherited CRUD, backing DepartmentPermissionService for
 * sys_department_permission rows.
 */
package com.bellerex.pp.permission.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.pp.permission.domain.DeptPermission;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DeptPermissionMapper extends BaseMapper<DeptPermission> {
}
