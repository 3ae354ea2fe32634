/*
 * Gives ResourceService the inherited MyBatis-Plus CRUD operations on sys_resource rows, with no
 * custom queries.
 */
package com.bellerex.pp.core.resource.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.pp.core.resource.domain.Resource;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ResourceMapper extends BaseMapper<Resource> {
}
