/*
 * One row of the link between clients and resource servers, pairing a ClientDetail id with a
 * ResourceServer id. Its own key is a UUID that MyBatis-Plus assigns when it is unset. Unlike
 * ClientDetail, it does not extend SysEntity.
 */
package com.bellerex.pp.core.client.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

/**
 * Links a client to a resource server it may use (sys_oauth_client_resource).
 */
@TableName("sys_oauth_client_resource")
@TableComment("客户端资源服务")
@Data
public class ClientResourceServer implements Serializable {

	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="客户端ID")
	@TableField("clientId")
	private String clientId;

	@Schema(description="资源服务ID")
	@TableField("resourceId")
	private String resourceId;
}
