/*
 * A join row linking one staff to one role in sys_staffrole. StaffRoleService replaces a role's
 * membership by deleting that role's rows and saving one of these per staff id.
 */
package com.bellerex.pp.core.role.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

/**
 * One membership of a staff in a role (sys_staffrole).
 */
@TableName("sys_staffrole")
@TableComment("用户组成员")
@Data
public class StaffRoleRelation implements Serializable {

	/**
	 * MyBatis-Plus fills this with a UUID string on insert when it is unset.
	 */
	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="用户ID")
	@TableField("staffId")
	private String staffId;

	@Schema(description="用户组ID")
	@TableField("roleId")
	private String roleId;
}
