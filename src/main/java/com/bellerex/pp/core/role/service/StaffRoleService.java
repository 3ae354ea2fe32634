/*
 * Replaces a role's staff memberships in one transaction: all sys_staffrole rows for the role are
 * deleted, then one row is saved per given staff id.
 */
package com.bellerex.pp.core.role.service;

import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.pp.core.role.domain.StaffRoleRelation;
import com.bellerex.pp.core.role.mapper.StaffRoleRelationMapper;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户-职务关联service类
 */
@Service
public class StaffRoleService extends BaseService<StaffRoleRelationMapper, StaffRoleRelation> {

	/**
	 * 职务的成员改为给定的用户
	 *
	 * @param roleId   职务id
	 * @param staffIds 用户id
	 */
	@Transactional
	public void saveRoleStaff(String roleId, String[] staffIds) {
		// The delete runs even when staffIds is null, so null clears the membership; a repeated id
		// saves a repeated row.
		execNoResultSql("delete from sys_staffrole where roleId=?", roleId);
		if (staffIds != null) {
			for (String staffId : staffIds) {
				StaffRoleRelation sr = new StaffRoleRelation();
				sr.setRoleId(roleId);
				sr.setStaffId(staffId);
				save(sr);
			}
		}
	}
}
