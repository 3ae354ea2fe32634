/*
 * Maps sys_depappend, an extension row keyed by departmentId with no other column; Department
 * holds it in its non-column append field and includes it in its JSON output.
 */
package com.bellerex.pp.core.department.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

@TableName("sys_depappend")
@TableComment("部门扩展")
@Data
public class DeptAppend implements Serializable {
	@Schema(description="部门ID")
	@TableId(value = "departmentId",type=IdType.ASSIGN_UUID) 
	private String departmentId;

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}
	

}
