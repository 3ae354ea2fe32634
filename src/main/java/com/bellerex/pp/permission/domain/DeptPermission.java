/*
 * One row of sys_department_permission granting a staff access to a department;
 * ResourcePermissionService adds each granted department and its ancestors when resolving menu
 * rights.
 */
package com.bellerex.pp.permission.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

/**
 * A department a staff may access (sys_department_permission).
 */
@TableName("sys_department_permission")
@TableComment("部门权限")
@Data
public class DeptPermission implements Serializable {

	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="用户ID")
	@TableField("staffId")
	private String staffId;

	/**
	 * Joined to sys_department.id by listAccessDepts.
	 */
	@Schema(description="部门ID")
	@TableField("deptId")
	private String deptId;
}
