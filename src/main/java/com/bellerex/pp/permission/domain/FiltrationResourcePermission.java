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
 * A resource taken away from one staff although a grant gives it (sys_permission_filtration).
 * A request to save filtrations carries several resource ids, comma-separated, in resourceId.
 */
@TableName("sys_permission_filtration")
@TableComment("资源权限过滤")
@Data
public class FiltrationResourcePermission implements Serializable {

	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID)
	private String id;

	@Schema(description="用户ID")
	@TableField("staffId")
	private String staffId;

	@Schema(description="资源ID")
	@TableField("resourceId")
	private String resourceId;
}
