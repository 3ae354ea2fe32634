package com.bellerex.pp.core.department.service;

/**
 * 部门服务接口
 */
public interface DepartmentDubboService {
}
