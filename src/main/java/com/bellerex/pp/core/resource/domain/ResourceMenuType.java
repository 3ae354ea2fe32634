/*
 * Holds one menu type row with only its UUID id and orderCode mapped. The resource service lists
 * these by ascending orderCode and looks one up for each tree node by menuTypeId.
 */
package com.bellerex.pp.core.resource.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

/**
 * A menu type (application) that resources are grouped by (sys_resource_menu_type).
 */
@TableName("sys_resource_menu_type")
@TableComment("资源菜单类型")
@Data
public class ResourceMenuType implements Serializable {

	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="排序码")
	@TableField("orderCode")
	private Integer orderCode;
}
