/*
 * Declares role operations for remote callers: paged and single lookups, membership queries from
 * either the role or the staff side, saving a role together with its staff ids, and building trees
 * for choosing roles by department.
 */
package com.bellerex.pp.core.role.service;

import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.role.domain.Role;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.util.view.Page;

import java.util.List;
import java.util.Map;

/**
 * 职务服务接口
 */
public interface RoleDubboService {

	Page get(Page page, String ouId);

	List<Role> getAll();

	Role get(String id);

	List<String> getIdListByStaffId(String staffId);

	List<Staff> getStaffList(String roleId);

	List<String> getStaffIdList(String roleId);

	List<Role> getListByStaff(String staffId);

	Role put(Role role, String[] staffs);

	Role post(Role role, String[] staffs);

	/**
	 * Tree methods return each node as a map of fields, not as a typed object.
	 */
	List<Map<String, Object>> lazyTree(String roleId, String pid, Staff staff, String levelNum);

	List<Map<String, Object>> getRoleTreeNodyByDeptId(String pid);

	List<Map<String, Object>> searchTree(String roleId, Department dept, String roleName);

	List<Role> searchRoles(String name);

	List<Role> getRolesByDeptId(String deptId);

	boolean uniquenessName(String name, String id);
}
