/*
 * Holds only the UUID key of a resource server row. That key is enough to fill ClientDetail's list
 * and to match the resourceId column in ClientResourceServer.
 */
package com.bellerex.pp.core.client.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

/**
 * A resource server that clients may be given (sys_oauth_resource).
 */
@TableName("sys_oauth_resource")
@TableComment("资源服务")
@Data
public class ResourceServer implements Serializable {

	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;
}
