package com.bellerex.pp.core.staff.service;

import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.pp.core.staff.domain.StaffAppend;
import com.bellerex.pp.core.staff.mapper.StaffAppendMapper;

import org.springframework.stereotype.Service;

/**
 * 用户扩展信息service类
 */
@Service
public class StaffAppendService extends BaseService<StaffAppendMapper, StaffAppend> {
}
