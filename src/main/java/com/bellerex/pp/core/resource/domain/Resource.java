/*
 * Carries one sys_resource row between MyBatis-Plus and its callers, with Lombok generating the
 * accessors and the Swagger schema describing each column. Column names are given explicitly in
 * camelCase through TableField. The three fields marked exist=false are never read from or written
 * to the table. The resource service fills restResource from sys_rest_resource rows, and fills
 * childrenMenu and isParent when it builds a tree.
 */
package com.bellerex.pp.core.resource.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Maps to sys_resource, a menu (type 0) or function (type 1). Top-level resources have pid "0".
 * Its REST endpoints are rows of sys_rest_resource, carried in restResource.
 */
@TableName("sys_resource")
@TableComment("资源")
@Data
public class Resource implements Serializable {

	/**
	 * ASSIGN_UUID makes MyBatis-Plus generate the id on insert when it is null, which is why the
	 * service clears it before saving.
	 */
	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="父资源ID")
	@TableField("pid")
	private String pid;

	@Schema(description="名称")
	@TableField("name")
	private String name;

	@Schema(description="描述")
	@TableField("description")
	private String description;

	@Schema(description="类型（0菜单,1功能）")
	@TableField("type")
	private Integer type;

	@Schema(description="菜单类型ID")
	@TableField("menuTypeId")
	private String menuTypeId;

	@Schema(description="路径")
	@TableField("path")
	private String path;

	@Schema(description="请求方式")
	@TableField("requestType")
	private String requestType;

	@Schema(description="图标")
	@TableField("icon")
	private String icon;

	@Schema(description="服务名")
	@TableField("serviceName")
	private String serviceName;

	@Schema(description="服务路径")
	@TableField("servicePath")
	private String servicePath;

	@Schema(description="前端组件")
	@TableField("component")
	private String component;

	@Schema(description="布局")
	@TableField("layout")
	private String layout;

	/**
	 * This is a primitive boolean, so an unset value is false rather than null, and Lombok names
	 * its getter isShFShow.
	 */
	@Schema(description="是否显示")
	@TableField("shFShow")
	private boolean shFShow;

	/**
	 * Siblings are listed by ascending orderCode, and a new row gets one more than the largest
	 * sibling value.
	 */
	@Schema(description="排序码")
	@TableField("orderCode")
	private Integer orderCode;

	/**
	 * Stored as text in the form yyyy-MM-dd HH:mm:ss, like updateTime.
	 */
	@Schema(description="创建时间")
	@TableField("createTime")
	private String createTime;

	@Schema(description="修改时间")
	@TableField("updateTime")
	private String updateTime;

	@Schema(description="创建人ID")
	@TableField("createStaffID")
	private String createStaffID;

	@Schema(description="修改人ID")
	@TableField("updateStaffID")
	private String updateStaffID;

	@TableField(exist=false)
	private List<RestResource> restResource;

	/**
	 * Filled only by the recursive tree build and only for resources that have children, so
	 * otherwise it stays null.
	 */
	@TableField(exist=false)
	private List<Resource> childrenMenu;

	/**
	 * Only ever set to true, together with childrenMenu, so a leaf keeps null here rather than
	 * false.
	 */
	@TableField(exist=false)
	private Boolean isParent;
}
