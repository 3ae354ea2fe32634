/*
 * Maps one user group row of sys_role through MyBatis-Plus, with departmentId naming the
 * department it belongs to. The append and staffs fields are marked exist=false, so they are not
 * read from or written to any column and hold only what is set on the object.
 */
package com.bellerex.pp.core.role.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;
import com.bellerex.mybatis.domain.SysEntity;
import com.bellerex.pp.core.staff.domain.Staff;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Maps to sys_role, a user group that belongs to one department. Members are kept in
 * sys_staffrole.
 */
@TableName("sys_role")
@TableComment("用户组")
@Data
@EqualsAndHashCode(callSuper=false)
public class Role extends SysEntity<Role> implements Serializable {

	/**
	 * ASSIGN_UUID lets MyBatis-Plus fill in a string UUID key on insert when id is unset.
	 */
	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="名称")
	@TableField("name")
	private String name;

	@Schema(description="所属部门ID")
	@TableField("departmentId")
	private String departmentId;

	@TableField(exist=false)
	private RoleAppend append;

	@TableField(exist=false)
	private List<Staff> staffs;
}
