package com.bellerex.pp.core.resource.service;

import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.pp.core.resource.domain.RestResource;
import com.bellerex.pp.core.resource.mapper.RestResourceMapper;

import org.springframework.stereotype.Service;

/**
 * Service for the rest-resource rows (sys_rest_resource) of a resource.
 */
@Service
public class RestResourceService extends BaseService<RestResourceMapper, RestResource> {
}
