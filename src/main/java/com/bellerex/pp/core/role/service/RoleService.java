/*
 * Reads and writes sys_role rows together with their sys_staffrole links, RoleAppend rows and the
 * per-department childRoleNum counters in sys_department_state. It also builds node maps of
 * departments and roles for a lazily loaded tree and for a search tree. The paged listing matches
 * a department id against the comma-separated parentIds column, counts the matches and fetches a
 * page only when the count is positive. post and put stamp times and hand staff links to
 * StaffRoleService. delete soft-deletes roles only while none has a staff link left, and marks the
 * whole batch for rollback otherwise.
 */
package com.bellerex.pp.core.role.service;

import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.mybatis.util.AuthInfoUtil;
import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.department.service.DepartmentService;
import com.bellerex.pp.core.role.domain.Role;
import com.bellerex.pp.core.role.domain.RoleAppend;
import com.bellerex.pp.core.role.mapper.RoleMapper;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.util.lang.DomainUtil;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.MapToEntity;
import com.bellerex.util.view.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.CollectionUtils;

@Service
public class RoleService extends BaseService<RoleMapper, Role> implements RoleDubboService {

	/**
	 * Default ordering handed to CTProcesser.rewriteOrderStr when building the page query in
	 * get(Page, String).
	 */
	private String initialOrderStr = " r.orderCode desc ";

	@Resource
	public DepartmentService departmentService;

	/**
	 * Used by put and post to write the role-to-staff links.
	 */
	@Autowired
	public StaffRoleService staffRoleService;

	/**
	 * 在部门和职务页面展示列表
	 */
	@Override
	@Transactional(readOnly = true)
	public Page get(Page page, String ouId) {
		
		String sql = "";
		String sqlnew="";
		WhereStatementWrapper whereStatementWrapper=null;
		List<Object> params = new ArrayList<Object>();// sql中参数
		String initialWhereStr;// 每次调用各用自己的条件，并发调用互不影响
				if (!ouId.isEmpty()) {
				
					// parentIds holds a comma-separated ancestor list, so for ouId "A" the four
					// patterns match ",A," in the middle, "A," at the start, ",A" at the end, or
					// exactly "A". The last test also matches roles placed directly in department
					// A.
					initialWhereStr = "(d.parentIds like ? or d.parentIds like ?"
							+ "or d.parentIds like ? or d.parentIds=? or r.departmentId=?) and r.deleted=?";
					params.add("%"+","+ouId+","+"%");
					params.add(ouId+","+"%");
					params.add("%"+","+ouId);
					params.add(ouId);
					params.add(ouId);
					params.add(0);
					
					 sql = "select count(*) from sys_role r left join sys_department d " + "on r.departmentId=d.id  ";
					 sqlnew = "select r.* from sys_role r left join sys_department d " + "on r.departmentId=d.id  ";					
					
				} else {
					
					// With no ouId, only undeleted roles are filtered and no department join is
					// needed.
					initialWhereStr =" r.deleted=?";
					params.add(0);
					 sql = "select count(*) from sys_role r ";
					 sqlnew = "select r.* from sys_role r ";
				}
			

			// where
			whereStatementWrapper=CTProcesser.parseWhere2Wrapper(
					page.searchCondition, initialWhereStr, new Object[] {});

			// Replaces the caller's raw search condition with the built where clause, and the
			// count query and page query below both reuse it.
			page.searchCondition = whereStatementWrapper.getStatement();

			// Parameters from the parsed condition come after the fixed ones, and the single list
			// feeds both queries.
			for (Object param : whereStatementWrapper.getParams()) {
				params.add(param);
			}	

			page.total = baseDao.getCountBySql(sql + page.searchCondition,
					params.toArray());

			// When nothing matches, the page query is skipped and page.data is left as it was.
			if (page.total > 0) {

				page.orderCondition = CTProcesser.rewriteOrderStr(
						page.orderCondition, initialOrderStr);

				List<Map<String, Object>> list = baseDao
						.pageBySql2Map(sqlnew + page.searchCondition
								+ page.orderCondition, page.page,
								page.pageSize, params.toArray());

				page.data = MapToEntity.listMapToEntity(list, Role.class);
			}
		return page;
	}
	
	
	@Override
	public List<Role> getAll() {
		// Returns every undeleted role, highest orderCode first.
		return MapToEntity.listMapToEntity(baseDao.findBySql2Map(
				"select * from sys_role r" + " where r.deleted=0 order by r.orderCode desc", new Object[] {}), Role.class);
	}

	@Override
	@Transactional(readOnly = true)
	public Role get(String id) {
		// Loading through get also fills the role's staff list with a second query.
		Role r = baseDao.get(Role.class, id);
		r.setStaffs(getStaffList(r.getId()));
		return r;
	}

	@Override
	@Transactional(readOnly = true)
	public List<String> getIdListByStaffId(String staffId) {
		if (StringUtil.isNotEmpty(staffId)) {
			// The condition r.deleted=0 drops links whose role is missing or soft-deleted, even
			// though the join is a left join.
			String sql = "select r.id as id" + " from sys_staffrole  sr left join sys_role r on sr.roleId=r.id  "
					+ " where  r.deleted=0 and sr.staffId=? order by r.orderCode asc ";
			return baseDao.findBySql(sql, new Object[] { staffId });
		}
		// An empty staffId gives null rather than an empty list, so callers must check for null.
		return null;
	}

	// 获取该职务下关联的所有人员
	@Override
	@Transactional(readOnly = true)
	public List<Staff> getStaffList(String roleId) {
		if (StringUtil.isNotEmpty(roleId)) {

			// Staff rows come back in ascending orderCode, and soft-deleted staff are excluded.
			String sql = "select s.*" + " from sys_staffrole  sr left join sys_staff s on sr.staffid=s.id"
					+ " where  s.deleted=0 and sr.roleid=? order by s.orderCode asc ";
			List<Map<String, Object>> list = baseDao.findBySql2Map(sql, new Object[] { roleId });
			List<Staff> staffs = new ArrayList<Staff>();
			for (Map<String, Object> map : list) {
				staffs.add(MapToEntity.mapToEntity(map, Staff.class));
			}
			return staffs;
		}
		return null;
	}

	// 获取该职务下关联的所有人员
	@Override
	@Transactional(readOnly = true)
	public List<String> getStaffIdList(String roleId) {
		if (StringUtil.isNotEmpty(roleId)) {
			// Returns only the ids, with the same filter and order as getStaffList. An empty
			// roleId gives null.
			String sql = "select sr.staffId staffId" + " from sys_staffrole as sr left join sys_staff s on sr.staffid=s.id "
					+ "where s.deleted=0 and sr.roleid=? order by s.orderCode asc ";
			return baseDao.findBySql(sql, new Object[] { roleId });
		}
		return null;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Role> getListByStaff(String staffId) {
		if (StringUtil.isNotEmpty(staffId)) {

			// Roles linked to the staff, excluding soft-deleted roles, in ascending orderCode. An
			// empty staffId gives null.
			String sql = "select r.* " + "from sys_staffrole as sr left join sys_role r on sr.roleid=r.id"
					+ " where  r.deleted=0 and sr.staffid=? order by r.orderCode asc ";
			List<Map<String, Object>> list = baseDao.findBySql2Map(sql, new Object[] { staffId });
			List<Role> roles = new ArrayList<Role>();
			for (Map<String, Object> map : list) {
				roles.add(MapToEntity.mapToEntity(map, Role.class));
			}
			return roles;
		}
		return null;
	}

	// 修改 职务
	@Override
	@Transactional
	public Role put(Role role, String[] staffs) {
		// The role is reloaded from the database and the submitted form fields are copied onto it,
		// so the stored row is the one that gets updated.
		Role roledb = get(role.getId());
		DomainUtil.setFormObjToEntityObj(role, roledb);
		roledb.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		baseDao.update(roledb);
		RoleAppend append = role.getAppend();
		// The append row is updated only when the form supplied one, and it is keyed by the
		// submitted role id.
		if (append != null) {
			append.setRoleId(role.getId());
			baseDao.update(append);
		}
		// Called even when staffs is null or empty, unlike post, which skips the call in that
		// case.
		staffRoleService.saveRoleStaff(roledb.getId(), staffs);
		return roledb;
	}

	// 添加 职务

	@Override
	@Transactional
	public Role post(Role role, String[] staffs) {
		// The new role goes after the current maximum. A maximum of 7 gives orderCode 8, and an
		// empty table (reported as 0) gives 1.
		Integer orderCode = getMaxOrderCode();
		String now = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
		role.setInsertTime(now);
		role.setUpdateTime(now);
		if (orderCode == null) {
			role.setOrderCode(1);
		} else {
			role.setOrderCode(orderCode + 1);
		}
		role.setDeleted(0);
		// The id returned by insert is the key used for the append row and the staff links below.
		String roleid = baseDao.insert(role);

		// Keeps the department's role counter in step with the new row. delete decrements the same
		// counter.
		baseDao.execNoResultSql("update sys_department_state set childRoleNum=childRoleNum+1 where departmentId=?",
				new Object[] { role.getDepartmentId() });
		RoleAppend append = role.getAppend();
		// An append row is inserted in both branches, an empty one when none was given, so each
		// role created here gets one.
		if (append != null) {
			append.setRoleId(roleid);
			baseDao.insert(append);
		} else {
			append = new RoleAppend();
			append.setRoleId(roleid);
			baseDao.insert(append);
		}
		// 添加职务角色
		if (staffs != null && staffs.length > 0) {
			staffRoleService.saveRoleStaff(roleid, staffs);
		}
		return role;
	}

	// 得到最大的排序号

	@Transactional(readOnly = true)
	public Integer getMaxOrderCode() {
		// MAX over an empty table yields a null column, which this method turns into 0.
		Map<String, Object> maxCode = baseDao.getUniqueResultBySql(true, "SELECT MAX(orderCode) max FROM sys_role",
				new Object[] {});
		if (maxCode != null && maxCode.get("max") != null) {
			return Integer.parseInt(maxCode.get("max").toString());
		}
		return 0;
	}

	// 删除职务

	@Transactional
	public boolean delete(String[] ids) {
		// The current staff is read once and used to name the actor in each business log entry.
		Staff staff = AuthInfoUtil.getStaff();
		for (String roleid : ids) {
			Role role = this.get(roleid);
			// A role counts as in use while any sys_staffrole row points at it, whether or not
			// that staff member is deleted.
			if (baseDao.getCountBySql("select count(*) from sys_staffrole where roleId=?", new Object[] { roleid }) == 0) {
				// Soft delete: the row stays, and the role's department counter and its permission
				// rows with ownerType 1 are removed or adjusted.
				baseDao.execNoResultSql("update sys_role set deleted=1 where id=?", new Object[] { roleid });
				baseDao.execNoResultSql("update sys_department_state set childRoleNum=childRoleNum-1 where departmentId=?",
						new Object[] { role.getDepartmentId() });
				baseDao.execNoResultSql("delete from sys_resource_permission where ownerType=? and ownerId=?",
						new Object[] { 1, roleid });
				LoggerBox.BUSINESS_LOGGER
						.record("3", staff.getName() + "(" + staff.getId() + ")" + "删除了" + Role.class + "(" + roleid + ")");
			} else {
				// 回滚本次已删除的职务
				TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
				// Marking the transaction rollback-only undoes the roles already handled earlier
				// in this loop. false tells the caller that nothing was deleted.
				return false;
			}

		}

		// Clamps any counter that the decrements pushed below zero back to 0.
		baseDao.execNoResultSql("update sys_department_state set childRoleNum=0 where childRoleNum<0", new Object[] {});

		return true;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Map<String, Object>> lazyTree(String roleId, String pid, Staff staff, String levelNum) {
		// Compares the caller's id with one fixed staff id. A match lists all top-level
		// departments, and any other caller gets only the departments granted in
		// sys_department_permission.
		boolean admin = "402881f7347e754501347e9d325c0003".equals(staff.getId());
		List<Map<String, Object>> mapList = new ArrayList<>();
		if (StringUtil.isEmpty(pid)) {
			if (admin) {
				// isParent is the string 'true' when the department has an undeleted child
				// department or an undeleted role, so the tree knows it can be expanded.
				String sql = "SELECT dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype ,'true' as nocheck "
						+ ",(CASE " + "WHEN "
						+ "(SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0 "
						+ "THEN '" + true + "' " + "WHEN " + "(SELECT count(*) FROM sys_role crole WHERE crole.departmentId=dept.id and crole.deleted=0)>0 "
						+ "THEN '" + true + "' " + "ELSE '" + false + "' " + "END" + ") as isParent "
						+ "from sys_department dept " + "WHERE dept.parentId is null and dept.deleted=0 order by dept.orderCode ";
				mapList = baseDao.findBySql2Map(sql, new Object[] {});
			} else {
				String sql = "SELECT  dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype,'true' as nocheck ,(CASE "
						+ "WHEN " + "(SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0 "
						+ " THEN '" + true + "' " + "WHEN "
						+ "(SELECT count(*) FROM sys_role crole WHERE crole.departmentId=dept.id and crole.deleted=0)>0 " + "THEN '" + true + "' "
						+ "ELSE '" + false + "' " + "END) as isParent  "
						+ "from sys_department_permission per LEFT JOIN sys_department dept on per.deptId=dept.id  "
						+ "WHERE per.staffId=? and dept.deleted=0 order by dept.orderCode ";
				mapList = baseDao.findBySql2Map(sql, new Object[] { staff.getId() });
			}

		} else {
			// depLevel is fixed at 0 in this method.
			Integer depLevel = 0;
			if ("1".equals(depLevel.toString())) {
				mapList.addAll(getRoleTreeNodyByDeptId(pid));
			}
			// dept
			if (StringUtil.isEmpty(levelNum)) {
				mapList.addAll(baseDao.findBySql2Map(
						"SELECT  dept.id as id,dept.name as name,dept.parentId as pid, 'base/plugins/zTree_v3/metroStyle/img/division.png' as icon "
								+ ", 'dept' as nodetype " + ", 'true' as nocheck " + ", (CASE " + "\tWHEN "
								+ "\t(SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0 )>0 "
								+ "THEN " + "'true'" + "\tWHEN"
								+ "\t(SELECT count(*) FROM sys_role role WHERE role.departmentId=dept.id and role.deleted=0 )>0 "
								+ "THEN " + "'true'" + "\tELSE " + "'false' " + "\tEND) as isParent " + "from sys_department dept "
								+ "WHERE dept.parentId=? and dept.deleted=0 order by dept.orderCode ",
						new Object[] { pid }));
			} else {
				// With levelNum, only children at or above that level are listed, and isParent is
				// 'true' only below it. For levelNum "3", a level-3 department is shown as a leaf.
				// The four arguments match the four placeholders in order.
				mapList.addAll(baseDao.findBySql2Map(
						"SELECT  dept.id as id,dept.name as name,dept.parentId as pid, 'base/plugins/zTree_v3/metroStyle/img/division.png' as icon "
								+ ", 'dept' as nodetype " + ", 'true' as nocheck " + ", (CASE " + "\tWHEN "
								+ "\t(SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and dept.levelNum <? and cdept.deleted=0)>0 "
								+ "THEN " + "'true'" + "\tWHEN"
								+ "\t(SELECT count(*) FROM sys_role role WHERE role.departmentId=dept.id and dept.levelNum <? and role.deleted=0)>0 " + "THEN "
								+ "'true'" + "\tELSE " + "'false' " + "\tEND) as isParent "
								+ "from sys_department dept "
								+ "WHERE dept.parentId=? and dept.levelNum <=? and dept.deleted=0 order by dept.orderCode ",
						new Object[] { levelNum, levelNum, pid, levelNum }));
			}

			// Because depLevel is 0, the department's own role nodes are appended after its child
			// department nodes.
			if ("0".equals(depLevel.toString())) {
				mapList.addAll(getRoleTreeNodyByDeptId(pid));
			}
		}
		return mapList;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Map<String, Object>> getRoleTreeNodyByDeptId(String pid) {
		// Role nodes use departmentId as pid so that they hang under their department's node, and
		// they are always leaves.
		String sql = "SELECT  " + "id as id,name as name,departmentId as pid, 'base/plugins/zTree_v3/metroStyle/img/group.png' as icon, "
				+ "'role' as nodetype, 'false' as isParent " + "from sys_role WHERE departmentId=? and deleted=0 ";
		return baseDao.findBySql2Map(sql, new Object[] { pid });
	}

	@Override
	@Transactional(readOnly = true)
	public List<Map<String, Object>> searchTree(String roleId, Department dept, String roleName) {
		Integer depLevel = 0;
		List<Map<String, Object>> mapList = new ArrayList<>();
		// Matches roles whose name contains roleName and whose department is dept itself, or whose
		// department's parentIds contains dept's id as a substring.
		List<Map<String, Object>> roles = baseDao
				.findBySql2Map(
						"SELECT  role.id as id,role.name as name,role.departmentId as pid, 'base/plugins/zTree_v3/metroStyle/img/group.png' as icon, 'role' as nodetype, 'false' as isParent, dept.parentIds as pids  "
								+ "FROM sys_role role LEFT JOIN sys_department dept on role.departmentId=dept.id WHERE role.name like ? and (dept.parentIds LIKE ? or dept.id=?)",
						new Object[] { "%" + roleName + "%", "%" + dept.getId() + "%", dept.getId() });
		Set<String> ouIdset = new HashSet<>();
		if (!CollectionUtils.isEmpty(roles)) {
			if ("1".equals(depLevel.toString())) {
				mapList.addAll(roles);
			}
			for (Map<String, Object> role : roles) {
				// Collects each matching role's department plus all its ancestors. A role in
				// department C with parentIds "A,B" adds C, A and B.
				ouIdset.addAll(Arrays.asList((role.get("pid") + "," + role.get("pids")).split(",")));
			}
			// Fetches every collected department as an open parent node so the path from the top
			// down to each match is shown. One placeholder is bound per set element.
			mapList.addAll(baseDao.findBySql2Map(
					"select  dept.id as id,dept.name as name,dept.parentId as pid, 'base/plugins/zTree_v3/metroStyle/img/division.png' as icon "
							+ ", 'true' as open" + ",'dept' as nodetype ,'true' as isParent  from sys_department dept  where id in("
							+ CommonUtil.getSqlStr(ouIdset.size()) + ")",
					ouIdset.toArray()));
			// With depLevel at 0, role nodes follow the department nodes in the result.
			if ("0".equals(depLevel.toString())) {
				mapList.addAll(roles);
			}
		}
		return mapList;
	}
	@Override
	@Transactional(readOnly = true)
	public List<Role> searchRoles(String name){
		// The name is bound as given, so any wildcards must come from the caller.
		return baseDao.findBySql2Entity(Role.class, "select * from sys_role as r where r.deleted = 0 and r.name like ?", new Object[]{name});
	}
	@Override
	@Transactional(readOnly = true)
	public List<Role> getRolesByDeptId(String deptId){
		// Undeleted roles of one department, by orderCode and then by insertTime.
		return baseDao.findBySql2Entity(Role.class, "select * from sys_role as r where r.deleted = 0 and r.departmentId=? order by orderCode asc,insertTime ", new Object[]{deptId});
	}

	@Override
	public boolean uniquenessName(String name, String id) {
		// Returns true when the name can be used. When editing, keeping the role's current name is
		// allowed.
		if (StringUtil.isNotEmpty(id)) {// 修改
			Role role = baseDao.get(Role.class, id);
			if (role.getName().equals(name)) {
				return true;
			} else {
				// Counts every role with that name, soft-deleted ones included.
				if (baseDao.getCountBySql("select count(1) from sys_role where name =?", new Object[] { name }) > 0) {
					return false;
				}
			}
		} else {
			if (baseDao.getCountBySql("select count(1) from sys_role where name =?", new Object[] { name }) > 0) {
				return false;
			}
		}
		return true;
	}

}
