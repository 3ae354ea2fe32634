package com.bellerex.pp.core.role.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

/**
 * Holds one extension row per role, keyed by roleId. Set roleId to the role's id before saving.
 */
@TableName("sys_roleappend")
@TableComment("用户组扩展")
@Data
public class RoleAppend implements Serializable {

	@Schema(description="用户组ID")
	@TableId(value = "roleId",type=IdType.ASSIGN_UUID)
	private String roleId;
}
