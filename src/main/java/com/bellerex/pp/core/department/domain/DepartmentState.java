/*
 * Stores per-department counters in sys_department_state, one row per department keyed by
 * departmentId, each count starting at 0. Lombok's @Data adds equals, hashCode and toString over
 * all four fields and leaves the hand-written accessors in place.
 */
package com.bellerex.pp.core.department.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

@TableName("sys_department_state")
@TableComment("部门状态")
@Data
public class DepartmentState implements Serializable {

	/**
	 * The key must be set to the department's id for the row to match it; left null, ASSIGN_UUID
	 * makes MyBatis-Plus insert a fresh UUID instead.
	 */
	@Schema(description="部门ID")
	@TableId(value = "departmentId",type=IdType.ASSIGN_UUID) 
	private String departmentId;

	
	@Schema(description="直接子部门个数")
	@TableField("childDeptNum")
	private int childDeptNum=0;
	
	@Schema(description="直接所属用户数")
	@TableField("childStaffNum")
	private int childStaffNum=0;
	
	@Schema(description="直接下属用户组数")
	@TableField("childRoleNum")
	private int childRoleNum=0;

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public int getChildDeptNum() {
		return childDeptNum;
	}

	public void setChildDeptNum(int childDeptNum) {
		this.childDeptNum = childDeptNum;
	}

	public int getChildStaffNum() {
		return childStaffNum;
	}

	public void setChildStaffNum(int childStaffNum) {
		this.childStaffNum = childStaffNum;
	}

	public int getChildRoleNum() {
		return childRoleNum;
	}

	public void setChildRoleNum(int childRoleNum) {
		this.childRoleNum = childRoleNum;
	}

}
