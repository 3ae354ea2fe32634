package com.bellerex.pp.core.staff.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

/**
 * Holds one extension row per staff, keyed by staffId. Set staffId to the staff's id before
 * saving.
 */
@TableName("sys_staffappend")
@TableComment("用户扩展")
@Data
public class StaffAppend implements Serializable {

	@Schema(description="用户ID")
	@TableId(value = "staffId",type=IdType.ASSIGN_UUID)
	private String staffId;
}
