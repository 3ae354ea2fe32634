/*
 * Provides MyBatis-Plus CRUD on menu type rows. ResourceService calls only selectById, once per
 * tree node.
 */
package com.bellerex.pp.core.resource.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.pp.core.resource.domain.ResourceMenuType;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ResourceMenuTypeMapper extends BaseMapper<ResourceMenuType> {
}
