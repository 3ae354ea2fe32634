/*
 * Supplies inherited MyBatis-Plus CRUD for sys_rest_resource rows and declares no queries of its
 * own.
 */
package com.bellerex.pp.core.resource.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.pp.core.resource.domain.RestResource;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RestResourceMapper extends BaseMapper<RestResource> {
}
