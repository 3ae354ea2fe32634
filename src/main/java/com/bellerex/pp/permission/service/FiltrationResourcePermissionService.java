package com.bellerex.pp.permission.service;

import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.pp.permission.domain.FiltrationResourcePermission;
import com.bellerex.pp.permission.mapper.FiltrationResourcePermissionMapper;

import org.springframework.stereotype.Service;

/**
 * 资源过滤Service: the resources filtered out of a staff's permissions (sys_permission_filtration).
 */
@Service
public class FiltrationResourcePermissionService extends BaseService<FiltrationResourcePermissionMapper, FiltrationResourcePermission> {
}
