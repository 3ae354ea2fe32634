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
 * One REST endpoint of a resource (sys_rest_resource). Request type, service path and path make
 * the key of the permission hashes in Redis, e.g. "[GET]/api/user".
 */
@TableName("sys_rest_resource")
@TableComment("REST资源")
@Data
public class RestResource implements Serializable {

	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="所属资源ID")
	@TableField("resourceId")
	private String resourceId;

	@Schema(description="名称")
	@TableField("name")
	private String name;

	@Schema(description="路径")
	@TableField("path")
	private String path;

	@Schema(description="请求方式")
	@TableField("requestType")
	private String requestType;

	@Schema(description="服务路径")
	@TableField("servicePath")
	private String servicePath;
}
