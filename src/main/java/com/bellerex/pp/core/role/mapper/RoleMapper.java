/*
 * MyBatis-Plus mapper giving the inherited CRUD operations for Role rows in sys_role.
 */
package com.bellerex.pp.core.role.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.pp.core.role.domain.Role;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RoleMapper extends BaseMapper<Role> {
}
