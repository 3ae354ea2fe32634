/*
 * Carries one OAuth client row for MyBatis-Plus, with Lombok generating the accessors. Each
 * persisted field names its column explicitly in camel case, so renaming a field leaves its column
 * mapping unchanged. Equality is generated with callSuper=false, so two instances compare equal on
 * this class's fields alone and ignore anything held in SysEntity.
 */
package com.bellerex.pp.core.client.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;
import com.bellerex.mybatis.domain.SysEntity;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Maps to sys_oauth_client. deleted is the state: 0 normal, 1 deleted, 2 locked. resourceId is
 * not a column: a request carries the client's resource server ids in it, comma-separated.
 */
@TableName("sys_oauth_client")
@TableComment("客户端")
@Data
@EqualsAndHashCode(callSuper=false)
public class ClientDetail extends SysEntity<ClientDetail> implements Serializable {

	/**
	 * When this is left null on insert, MyBatis-Plus fills the key with a UUID string.
	 */
	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="客户端名")
	@TableField("clientName")
	private String clientName;

	@Schema(description="客户端密钥(MD5)")
	@TableField("clientSecret")
	private String clientSecret;

	@Schema(description="单位")
	@TableField("company")
	private String company;

	@Schema(description="联系人")
	@TableField("contacts")
	private String contacts;

	@Schema(description="手机")
	@TableField("mobile")
	private String mobile;

	@Schema(description="描述")
	@TableField("description")
	private String description;

	@Schema(description="黑名单")
	@TableField("blackList")
	private String blackList;

	@Schema(description="白名单")
	@TableField("writeList")
	private String writeList;

	@Schema(description="MAC地址")
	@TableField("mac")
	private String mac;

	@Schema(description="私钥")
	@TableField("privateKey")
	private String privateKey;

	/**
	 * This is held as BigDecimal rather than an integer type, so any counting on it has to go
	 * through BigDecimal methods.
	 */
	@Schema(description="密钥错误次数")
	@TableField("wrongNum")
	private BigDecimal wrongNum;

	@Schema(description="创建人ID")
	@TableField("createStaffID")
	private String createStaffID;

	@Schema(description="修改人ID")
	@TableField("updateStaffID")
	private String updateStaffID;

	@TableField(exist=false)
	private String resourceId;

	/**
	 * Like resourceId, this is kept out of the table; each ResourceServer element carries only an
	 * id.
	 */
	@TableField(exist=false)
	private List<ResourceServer> resourceServerList;
}
