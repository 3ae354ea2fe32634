/*
 * Maps one user row of sys_staff, holding login, contact, sex code, duty and department fields
 * that MyBatis-Plus reads and writes. The append, roles and roleIds fields are exist=false, so
 * they travel with the object but are never persisted as columns.
 */
package com.bellerex.pp.core.staff.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;
import com.bellerex.mybatis.domain.SysEntity;
import com.bellerex.pp.core.role.domain.Role;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Maps to sys_staff. The table's deletedState column is generated from deleted and has no field
 * here, so nothing writes it.
 */
@TableName("sys_staff")
@TableComment("用户")
@Data
@EqualsAndHashCode(callSuper=false)
public class Staff extends SysEntity<Staff> implements Serializable {

	/**
	 * MyBatis-Plus fills this with a UUID string on insert when it is unset.
	 */
	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="登录名")
	@TableField("loginName")
	private String loginName;

	@Schema(description="姓名")
	@TableField("name")
	private String name;

	/**
	 * The schema description calls the stored value MD5; this class holds whatever string is set
	 * and does no hashing itself.
	 */
	@Schema(description="密码(MD5)")
	@TableField("password")
	private String password;

	@Schema(description="手机")
	@TableField("mobile")
	private String mobile;

	@Schema(description="邮箱")
	@TableField("email")
	private String email;

	@Schema(description="座机")
	@TableField("phone")
	private String phone;

	@Schema(description="头像")
	@TableField("head")
	private String head;

	@Schema(description="性别代码")
	@TableField("sexCode")
	private String sexCode;

	@Schema(description="职务ID")
	@TableField("dutyId")
	private String dutyId;

	@Schema(description="部门ID")
	@TableField("departmentId")
	private String departmentId;

	/**
	 * A stored copy of the name kept in its own column beside departmentId.
	 */
	@Schema(description="部门名称")
	@TableField("departmentName")
	private String departmentName;

	/**
	 * Held as a String, not a date type.
	 */
	@Schema(description="密码修改时间")
	@TableField("updatepwdtime")
	private String updatepwdtime;

	/**
	 * A Boolean wrapper, so null is possible besides true and false.
	 */
	@Schema(description="是否需修改密码")
	@TableField("isModifyPassword")
	private Boolean isModifyPassword;

	@TableField(exist=false)
	private StaffAppend append;

	@TableField(exist=false)
	private List<Role> roles;

	/**
	 * Ids only and not mapped; roles holds the Role objects themselves.
	 */
	@TableField(exist=false)
	private String[] roleIds;
}
