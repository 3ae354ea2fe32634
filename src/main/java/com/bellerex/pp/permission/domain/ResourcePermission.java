/*
 * One grant row in sys_resource_permission tying an owner to a resource. The owner and resource
 * types are plain Integers with no enum, so callers compare the numeric codes directly.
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
 * One grant of a resource to an owner (sys_resource_permission). Owner types: 0 staff, 1 role,
 * 2 department, 3 client. Resource types: 0 menu, 1 function.
 */
@TableName("sys_resource_permission")
@TableComment("资源权限")
@Data
public class ResourcePermission implements Serializable {

	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="拥有者ID")
	@TableField("ownerId")
	private String ownerId;

	/**
	 * ResourcePermissionService reads this through == comparisons and switch statements, both of
	 * which unbox the Integer.
	 */
	@Schema(description="拥有者类型（0用户,1用户组,2部门,3客户端）")
	@TableField("ownerType")
	private Integer ownerType;

	@Schema(description="资源ID")
	@TableField("resourceId")
	private String resourceId;

	/**
	 * saveOwnerResourcePermissions writes 0 here and saveFunctionPermissions writes 1.
	 */
	@Schema(description="资源类型（0菜单,1功能）")
	@TableField("resourceType")
	private Integer resourceType;
}
