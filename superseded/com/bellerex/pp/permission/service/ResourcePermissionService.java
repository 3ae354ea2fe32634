/*
 * Reads and writes rows of sys_resource_permission, where each row grants one resource to an
 * owner. ownerType is 0 for a staff member, 1 for a role and 2 for a department; resourceType 0
 * marks menu grants and 1 other resource grants. The menu readers collect a staff member's role
 * ids and department chain, bind them into IN lists built with CommonUtil.getSqlStr, and load the
 * matching sys_resource rows ordered by orderCode. Per-staff exclusions live in
 * sys_permission_filtration, and only getMenuResourceByStaff subtracts them. Writers replace or
 * add grants inside transactions, log each change through LoggerBox.BUSINESS_LOGGER with the
 * current staff from AuthInfoUtil, and pass ids on to AuthToRedis. Other methods expand grants
 * into staff lists or owner-labelled maps for display.
 */
package com.bellerex.pp.permission.service;

import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.core.util.AuthInfoUtil;
import com.bellerex.core.util.CurrentInfo;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.department.service.DepartmentService;
import com.bellerex.pp.core.resource.domain.Resource;
import com.bellerex.pp.core.resource.domain.RestResource;
import com.bellerex.pp.core.resource.service.ResourceService;
import com.bellerex.pp.core.resource.service.RestResourceService;
import com.bellerex.pp.core.role.domain.Role;
import com.bellerex.pp.core.role.service.RoleService;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.core.staff.service.StaffService;
import com.bellerex.pp.permission.domain.FiltrationResourcePermission;
import com.bellerex.pp.permission.domain.ResourcePermission;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.MapToEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * @classDesc: 功能描述:(资源权限服务接口实现类)
 */
@Service
public class ResourcePermissionService extends BaseService {
    /**
     * 用户组服务接口
     */
    @Autowired
    private RoleService roleService;
    /**
     * 用户服务接口
     */
    @Autowired
    private StaffService staffService;
    /**
     * 部门服务接口
     */
    @Autowired
    private DepartmentService departmentService;
    /**
     * 资源服务接口
     */
    @Autowired
    private ResourceService resourceService;
    /**
     * 接口资源服务接口
     */
    @Autowired
    private RestResourceService restResourceService;
    /***
     *
     * 功能描述:获取某个人的菜单权限(分了某个菜单类型下)
     * @param staff    用户
     * @param menuName 菜单名称
     * @param menuId   菜单类型id
     */
    @Transactional(readOnly = true)
    public List<Resource> getMenuResourceByStaff(Staff staff, String menuName, String menuId) {
        // Stays empty when the staff has no id or no granted menu survives filtering, so the
        // result is then built from an empty list.
        List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
        // Null until one of the four grant queries runs; it stays null for a missing staff or
        // blank staff id, and the check after the block treats that as no grants.
        List<String> res = null;
        // Resource ids this staff has filtered out; filled from sys_permission_filtration and
        // subtracted from res before the final load.
        List<String> exclude = new ArrayList();
        if (staff != null && StringUtil.isNotEmpty(staff.getId())) {
            List<String> roleIds = roleService.getIdListByStaffId(staff.getId());// 根据员工获取其所有角色的id列表
            // Departments the staff is granted extra access to in sys_department_permission; each
            // one and its parent chain count as department owners alongside the staff's own
            // department.
            List<String> accessDeptIds = baseDao.findBySql("select deptid from sys_department_permission where staffid=?", staff.getId());
            List<String> departmentIds = new ArrayList();
            if(accessDeptIds!=null&&accessDeptIds.size()>0){
                // Each access department contributes its parents first and then itself, so the
                // list can hold the same parent several times until the distinct step below.
                for(String accessDeptId:accessDeptIds){
                    departmentIds.addAll(departmentService.getParentIds(accessDeptId));
                    departmentIds.add(accessDeptId);
                }
            }
            // The staff's own department and its parents are added last; with one access
            // department D1 under root R and home department D2 also under R, the list becomes [R,
            // D1, D2, R] before deduplication.
            departmentIds.add(staff.getDepartmentId());
            departmentIds.addAll(departmentService.getParentIds(staff.getDepartmentId()));//获取部门的所有上级部门
            // distinct keeps the first occurrence of each id, turning [R, D1, D2, R] into [R, D1,
            // D2], so no id is bound twice in the department IN list.
            departmentIds = departmentIds.stream().distinct().collect(Collectors.toList());
            // With no roles the role clause is dropped entirely, and the two lower branches build
            // the query from the staff id and departments only; otherwise the SQL carries a role
            // IN list sized to roleIds.
            if (!CollectionUtils.isEmpty(roleIds)) {
                if (StringUtil.isNotEmpty(menuName)) {
                    // Slots follow the order of the ? marks in the SQL: role ids, department ids,
                    // staff id, name pattern, menuId. With 2 roles and 3 departments the array has
                    // 8 entries: indices 0-1 roles, 2-4 departments, 5 staff id, 6 pattern, 7
                    // menuId.
                    String[] params = new String[roleIds.size() + departmentIds.size() + 3];
                    for (int i = 0; i < roleIds.size(); i++) {
                        String roleId = roleIds.get(i);
                        params[i] = roleId;
                    }
                    // Index i maps to departmentIds.get(i - roleIds.size()), so departments fill
                    // the slots right after the roles without a second counter.
                    for (int i = roleIds.size(); i < (departmentIds.size() + roleIds.size()); i++) {
                        params[i] = departmentIds.get(i - roleIds.size());
                    }
                    params[params.length - 3] = staff.getId();
                    // Wrapping the name in % makes LIKE match any resource name that contains
                    // menuName anywhere.
                    params[params.length - 2] = '%' + menuName + '%';
                    params[params.length - 1] = menuId;
                    // Each placeholder string supplies one ? per id, matching the counts bound in
                    // params; if the counts ever differ, the bind positions shift and the query
                    // fails or compares ids against the wrong owner clause.
                    String rolePlaceholders = CommonUtil.getSqlStr(roleIds.size());
                    String deptPlaceholders = CommonUtil.getSqlStr(departmentIds.size());
                    // The three ownerType clauses collect menu grants (resourceType 0) of the
                    // requested menu type that were made to any of the staff's roles, any
                    // department in the chain, or the staff directly. distinct collapses a
                    // resource granted through several owners into one id.
                    res = baseDao.
                            findBySql("select distinct permission.resourceId resourceId" + " from sys_resource_permission permission" +
                                            " left join sys_resource r on permission.resourceId=r.id " + " where " + " " +
                                            " permission.resourceType=0" + " and " +
                                            " ( (permission.ownerType=1 and permission.ownerId in (" + rolePlaceholders + "))" +
                                            " or (permission.ownerType=2 and permission.ownerId in(" + deptPlaceholders + "))" +
                                            " or (permission.ownerType=0 and permission.ownerId=?) )" + " and r.name like ? and r.menuTypeId=?" + " "
                                    , params);
                } else {
                    // Same layout minus the name pattern: roles, departments, staff id, menuId, so
                    // the array is two longer than the two id lists together.
                    String[] params = new String[roleIds.size() + departmentIds.size() + 2];
                    for (int i = 0; i < roleIds.size(); i++) {
                        String roleId = roleIds.get(i);
                        params[i] = roleId;
                    }
                    for (int i = roleIds.size(); i < (departmentIds.size() + roleIds.size()); i++) {
                        params[i] = departmentIds.get(i - roleIds.size());
                    }
                    params[params.length - 2] = staff.getId();
                    params[params.length - 1] = menuId;
                    String rolePlaceholders = CommonUtil.getSqlStr(roleIds.size());
                    String deptPlaceholders = CommonUtil.getSqlStr(departmentIds.size());
                    res = baseDao.
                            findBySql("select distinct permission.resourceId resourceId" + " from sys_resource_permission permission" +
                                    " left join sys_resource r on permission.resourceId=r.id " + " where " +
                                    " permission.resourceType=0" + " and  " +
                                    " ( (permission.ownerType=1 and permission.ownerId in(" + rolePlaceholders + "))" +
                                    " or (permission.ownerType=2 and permission.ownerId in(" + deptPlaceholders + "))" +
                                    " or (permission.ownerType=0 and permission.ownerId=?) )" + " and r.menuTypeId=?  "
                                    , params);
                }
            } else {
                if (StringUtil.isNotEmpty(menuName)) {
                    // Here the SQL puts the direct staff clause before the department IN list, so
                    // the staff id takes slot 0 and departments start at slot 1; with 3
                    // departments the array is [staffId, d0, d1, d2, pattern, menuId].
                    String[] params = new String[departmentIds.size() + 3];
                    params[0] = staff.getId();
                    for (int i = 0; i < departmentIds.size(); i++) {
                        String departmentId = departmentIds.get(i);
                        params[i + 1] = departmentId;
                    }
                    params[params.length - 2] = '%' + menuName + '%';
                    params[params.length - 1] = menuId;
                    String deptPlaceholders = CommonUtil.getSqlStr(departmentIds.size());
                    res = baseDao.
                            findBySql("select distinct permission.resourceId resourceId" + " from sys_resource_permission permission" +
                                            " left join sys_resource r on permission.resourceId=r.id " + " where " + " " +
                                            " permission.resourceType=0" + " " +
                                            " and ((permission.ownerType=0 and permission.ownerId=?) or (permission.ownerType=2 and permission.ownerId in (" + deptPlaceholders + ")))" +
                                            " and r.name like ? and r.menuTypeId=?" + " "
                                    , params);
                } else {
                    // Without a name filter the array is the staff id, the departments and menuId;
                    // only the last slot is set after the loop because the loop already fills
                    // every slot before it.
                    String[] params = new String[departmentIds.size() + 2];
                    params[0] = staff.getId();
                    for (int i = 0; i < departmentIds.size(); i++) {
                        String departmentId = departmentIds.get(i);
                        params[i + 1] = departmentId;
                    }
                    params[params.length - 1] = menuId;
                    String deptPlaceholders = CommonUtil.getSqlStr(departmentIds.size());
                    res = baseDao.
                            findBySql("select distinct permission.resourceId resourceId" + " from sys_resource_permission permission" +
                                            " left join sys_resource r on permission.resourceId=r.id " + " where " + " " +
                                            " permission.resourceType=0" + " " +
                                            " and ((permission.ownerType=0 and permission.ownerId=?) or (permission.ownerType=2 and permission.ownerId in (" + deptPlaceholders + ")))" +
                                            " and r.menuTypeId=? " + " "
                                    , params);
                }
            }
            // Filtration rows are read for every staff with an id, whichever grant query ran; they
            // hold resource ids to hide from this staff even when a role or department grants
            // them.
            List filteredIds = baseDao.findBySql("select resourceId from sys_permission_filtration where staffId=? ", staff.getId());
            if (filteredIds != null&&filteredIds.size()>0) {
                for (String resourceId : (List<String>)filteredIds) {
                    exclude.add(resourceId);
                }
            }
        }
        // Skipped when res is null (no staff) or empty, leaving menuList empty.
        if (!CollectionUtils.isEmpty(res)) {
            List<String> allowedIds = new ArrayList<>();
            for (String r : res) {
                // An id is kept when there is no exclusion at all or when it is absent from
                // exclude; with res [m1, m2, m3] and exclude [m2], allowedIds becomes [m1, m3].
                if(exclude!=null&&exclude.size()>0){
                    if(!exclude.contains(r)){
                        allowedIds.add(r);
                    }
                }else{
                    allowedIds.add(r);
                }
            }
            // Every granted id may have been filtered out, in which case no query is issued rather
            // than one with an empty IN list.
            if (allowedIds != null && allowedIds.size() > 0) {
                // Full sys_resource rows are fetched in one query and sorted by orderCode, so the
                // order of ids in allowedIds does not affect the result order.
                String sql = "select * from sys_resource where id in(" + CommonUtil.getSqlStr(allowedIds.size()) + ") order by orderCode asc";
                menuList = baseDao.findBySql2Map(sql, allowedIds.toArray());//sys_resource
            }
        }
        return MapToEntity.listMapToEntity(menuList, Resource.class);
    }

    /***
     *
     * 功能描述:获取某个人的菜单权限(管理权限设置里的树)
     * @param staff 用户
     * @param menuId 菜单pid
     */
    @Transactional(readOnly = true)
    public List<Resource> getPermissionMenuResourceByMenuId(Staff staff, String menuId) {
        // Unlike getMenuResourceByStaff, this tree lookup ignores the extra departments in
        // sys_department_permission and the staff's filtration rows, so it lists every menu that
        // the staff's roles, department chain or own grants reach.
        List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
        List<String> res = null;
        if (staff != null && StringUtil.isNotEmpty(staff.getId())) {
            List<String> roleIds = roleService.getIdListByStaffId(staff.getId());// 根据员工获取其所有角色的id列表
            // The returned parent list is extended in place with the staff's own department and is
            // not deduplicated, so the department IN list holds exactly these ids.
            List<String> departmentIds = departmentService.getParentIds(staff.getDepartmentId());//获取部门的所有上级部门
            departmentIds.add(staff.getDepartmentId());
            if (!CollectionUtils.isEmpty(roleIds)) {
                // A non-empty menuId selects the children of that menu (r.pid=?); an empty one
                // selects top-level menus whose pid is null, and that branch binds one value
                // fewer.
                if (StringUtil.isNotEmpty(menuId)) {
                    // Layout is roles, departments, staff id, menuId; for 1 role and 2 departments
                    // the array is [role, d0, d1, staffId, menuId].
                    String[] params = new String[roleIds.size() + departmentIds.size() + 2];
                    for (int i = 0; i < roleIds.size(); i++) {
                        String roleId = roleIds.get(i);
                        params[i] = roleId;
                    }
                    for (int i = roleIds.size(); i < (departmentIds.size() + roleIds.size()); i++) {
                        params[i] = departmentIds.get(i - roleIds.size());
                    }
                    params[params.length - 2] = staff.getId();
                    params[params.length - 1] = menuId;
                    String rolePlaceholders = CommonUtil.getSqlStr(roleIds.size());
                    String deptPlaceholders = CommonUtil.getSqlStr(departmentIds.size());
                    res = baseDao.
                            findBySql("select distinct permission.resourceId resourceId"
                                            + " from sys_resource_permission permission"
                                            + " left join sys_resource r on permission.resourceId=r.id "
                                            + " where " + " " + " permission.resourceType=0" + " and " +
                                            " ( (permission.ownerType=1 and permission.ownerId in ("
                                            + rolePlaceholders
                                            + "))"
                                            + " or (permission.ownerType=2 and permission.ownerId in("
                                            + deptPlaceholders
                                            + "))"
                                            + " or (permission.ownerType=0 and permission.ownerId=?) )"
                                            + " and r.pid=? " + " "
                                    , params);
                } else {
                    // Top-level variant: there is no menuId slot, so the staff id takes the last
                    // position.
                    String[] params = new String[roleIds.size() + departmentIds.size() + 1];
                    for (int i = 0; i < roleIds.size(); i++) {
                        String roleId = roleIds.get(i);
                        params[i] = roleId;
                    }
                    for (int i = roleIds.size(); i < (departmentIds.size() + roleIds.size()); i++) {
                        params[i] = departmentIds.get(i - roleIds.size());
                    }
                    params[params.length - 1] = staff.getId();
                    String rolePlaceholders = CommonUtil.getSqlStr(roleIds.size());
                    String deptPlaceholders = CommonUtil.getSqlStr(departmentIds.size());
                    res = baseDao.
                            findBySql("select distinct permission.resourceId resourceId"
                                            + " from sys_resource_permission permission"
                                            + " left join sys_resource r on permission.resourceId=r.id "
                                            + " where " + " " + " permission.resourceType=0" + " and " +
                                            " ( (permission.ownerType=1 and permission.ownerId in("
                                            + rolePlaceholders
                                            + "))"
                                            + " or (permission.ownerType=2 and permission.ownerId in("
                                            + deptPlaceholders
                                            + "))"
                                            + " or (permission.ownerType=0 and permission.ownerId=?) )"
                                            + " and r.pid is null " + " "
                                    , params);
                }
            } else {
                if (StringUtil.isNotEmpty(menuId)) {
                    // Without roles the direct staff clause comes first in the SQL, so the staff
                    // id is slot 0, departments follow and menuId is last.
                    String[] params = new String[departmentIds.size() + 2];
                    params[0] = staff.getId();
                    for (int i = 0; i < departmentIds.size(); i++) {
                        String departmentId = departmentIds.get(i);
                        params[i + 1] = departmentId;
                    }
                    params[params.length - 1] = menuId;
                    String deptPlaceholders = CommonUtil.getSqlStr(departmentIds.size());
                    res = baseDao.
                            findBySql("select distinct permission.resourceId resourceId" + " from sys_resource_permission permission" +
                                            " left join sys_resource r on permission.resourceId=r.id " + " where " + " " +
                                            " permission.resourceType=0" + " " +
                                            " and ((permission.ownerType=0 and permission.ownerId=?) or (permission.ownerType=2 and permission.ownerId in (" + deptPlaceholders + ")))" +
                                            " and r.pid=? " + " "
                                    , params);
                } else {
                    // Only the staff id and departments are bound here because the top-level
                    // filter r.pid is null takes no parameter.
                    String[] params = new String[departmentIds.size() + 1];
                    params[0] = staff.getId();
                    for (int i = 0; i < departmentIds.size(); i++) {
                        String departmentId = departmentIds.get(i);
                        params[i + 1] = departmentId;
                    }
                    String deptPlaceholders = CommonUtil.getSqlStr(departmentIds.size());
                    res = baseDao.
                            findBySql("select distinct permission.resourceId resourceId" + " from sys_resource_permission permission" +
                                            " left join sys_resource r on permission.resourceId=r.id " + " where " + " " +
                                            " permission.resourceType=0" + " " +
                                            " and ((permission.ownerType=0 and permission.ownerId=?) or (permission.ownerType=2 and permission.ownerId in (" + deptPlaceholders + ")))" +
                                            " and r.pid is null " + " "
                                    , params);
                }
            }

        }
        // The distinct resource ids from whichever branch ran are loaded as sys_resource rows
        // ordered by orderCode.
        if (!CollectionUtils.isEmpty(res)) {
            String sql = "select * from sys_resource where id in(" + CommonUtil.getSqlStr(res.size()) + ") order by orderCode asc";
            menuList = baseDao.findBySql2Map(true,sql, res.toArray());//sys_resource
        }
        // 返回的元素为资源记录的map
        return (List) menuList;
    }

    /***
     *
     * 功能描述:获得owner这个用户具有菜单权限
     * @param ownerId 用户id
     * @param menuId 菜单类型id
     */

    @Transactional(readOnly = true)
    public List<Resource> getMenuResourceByOwner(String ownerId,int ownerType,  String menuId) {
        // Only grants stored directly for this one owner are read; the roles or departments the
        // owner belongs to are not expanded, unlike in getMenuResourceByStaff.
        List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
        // An empty ownerId skips the query and yields an empty list.
        if (StringUtil.isNotEmpty(ownerId)) {
            String sql = "select r.* from sys_resource_permission permission" + " " +
                    "left join sys_resource r on permission.resourceId=r.id" + " " +
                    "where  " + " " +
                    "permission.resourceType=0" + " " +
                    "and permission.ownerType=? and permission.ownerId=?" + " " +
                    "and r.menuTypeId=? " + " order by r.orderCode asc";
            // Bind order follows the SQL: ownerType, ownerId, then menuId for r.menuTypeId.
            menuList = baseDao.findBySql2Map(sql, ownerType, ownerId, menuId);
        }
        return MapToEntity.listMapToEntity(menuList, Resource.class);
    }

    /***
     *
     * 功能描述:用户所有权限(包括菜单。按钮，资源权限)
     * @param ownerId 用户id
     * @param resourceType 资源类型
     */
    @Transactional(readOnly = true)
    public List<ResourcePermission> getPermissionByOwner(String ownerId, int ownerType, int resourceType) {
        // Returns the grants of whichever resourceType is passed, 0 for menus or 1 for resources
        // as the save methods write them, for exactly one owner and without any role or department
        // expansion.
        List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
        if (StringUtil.isNotEmpty(ownerId)) {
            // The left join keeps a grant even when its resource row is missing, and rows are
            // sorted by the resource's orderCode.
            String sql = "select * from sys_resource_permission permission" + " " +
                    "left join sys_resource r on permission.resourceId=r.id" + " " +
                    "where permission.resourceType=? and permission.ownerType=? and permission.ownerId=?" + " " +
                    "order by r.orderCode asc";
            menuList = baseDao.findBySql2Map(sql, resourceType, ownerType, ownerId);
        }
        return MapToEntity.listMapToEntity(menuList, ResourcePermission.class);
    }

    /***
     *
     * 功能描述:获得某个用户在某菜单上的权限拥有者(用户组、部门、用户)
     * @param menuId 菜单id
     * @param staff 用户
     */

    @Transactional(readOnly = true)
    public List<Map<String, Object>> getOwnerByMenuResourceId(String menuId, Staff staff) {
        // Collects one display node for each owner through which the staff holds resource menuId:
        // role nodes first, then department nodes, then the staff node. Each node carries
        // ownerType, id, name and an icon path.
        List<Map<String, Object>> parentNode = new ArrayList<>();
        // A missing staff, staff id or menuId returns the empty list without querying.
        if (staff != null && StringUtil.isNotEmpty(staff.getId()) && StringUtil.isNotEmpty(menuId)) {
            // Joins the staff's role memberships in sys_staffrole to role grants on menuId, then
            // to sys_role for the name; bind order is staff id, then menuId.
            String roleSql = "SELECT v.ownertype, v.roleid, sr.name FROM sys_role sr INNER JOIN (" + " " +
                    "SELECT srr.roleid roleid, rp.ownertype ownertype" + " " +
                    "FROM sys_resource_permission rp " + " " +
                    "INNER JOIN sys_staffrole srr ON rp.ownerId = srr.roleId " + " " +
                    "WHERE rp.ownerType = 1 AND srr.staffId = ? AND rp.resourceId =? " + ") v on sr.id = v.roleId";
            List<Map<String, Object>> roles = baseDao.findBySql2Map(true,roleSql, staff.getId(), menuId);
            if (!CollectionUtils.isEmpty(roles)) {
                for (Map<String, Object> m : roles) {
                    Map<String, Object> map = new HashMap<>();
                    // Each value is concatenated with an empty string, so the node holds text, and
                    // a null column becomes the text null.
                    map.put("ownerType", m.get("ownertype") + "");
                    map.put("id", m.get("roleid") + "");
                    map.put("name", m.get("name") + "");
                    // CurrentInfo.getRequest() is called once per node to prefix the icon path
                    // with the application's context path.
                    map.put("icon", CurrentInfo.getRequest().getContextPath()
                            + "/base/plugins/zTree_v3/metroStyle/img/group.png");
                    parentNode.add(map);
                }
            }
            // The department owners checked are the staff's parent departments plus its own
            // department, without the extra access departments that getMenuResourceByStaff uses.
            List<String> ds = departmentService.getParentIds(staff.getDepartmentId());//获取部门的所有上级部门
            ds.add(staff.getDepartmentId());
            // menuId is appended after the department ids so that one array serves both the IN
            // list and the trailing resourceId ?, which is why the IN list gets ds.size() - 1
            // placeholders; with parents [R] and department D, ds is [R, D, menu], and R and D
            // fill the IN list while menu binds rp.resourceId.
            ds.add(menuId);
            String deptSql = "SELECT v.ownertype, dept.id, dept.name FROM sys_department dept INNER JOIN ("
                    + " "
                    + "SELECT rp.ownerType, rp.ownerId FROM sys_resource_permission rp  WHERE rp.ownerType = 2  and rp.ownerId IN("
                    + CommonUtil.getSqlStr(ds.size() - 1) + ") and rp.resourceId = ? "
                    + ") v ON v.ownerId = dept.id";
            List<Map<String, Object>> depts = baseDao.findBySql2Map(true,deptSql, ds.toArray());
            if (!CollectionUtils.isEmpty(depts)) {
                for (Map<String, Object> d : depts) {
                    Map<String, Object> dept = new HashMap<>();
                    dept.put("ownerType", d.get("ownertype") + "");
                    dept.put("id", d.get("id") + "");
                    dept.put("name", d.get("name") + "");
                    dept.put("icon", CurrentInfo.getRequest().getContextPath()
                            + "/base/plugins/zTree_v3/metroStyle/img/division.png");
                    parentNode.add(dept);
                }
            }
            // Direct staff grants: ownerType 0 rows whose ownerId is this staff and whose resource
            // is menuId, with the name taken from sys_staff.
            String staffSql = "SELECT rp.ownertype, rp.ownerid, s.name FROM sys_resource_permission rp INNER JOIN sys_staff s ON rp.ownerId = s.id"
                    + " "
                    + "WHERE rp.ownerType = 0 AND s.id = ? AND rp.resourceId = ?";
            List<Map<String, Object>> users = baseDao.findBySql2Map(true,staffSql, staff.getId(), menuId);
            if (!CollectionUtils.isEmpty(users)) {
                for (Map<String, Object> m : users) {
                    Map<String, Object> user = new HashMap<>();
                    user.put("ownerType", m.get("ownertype") + "");
                    user.put("id", m.get("ownerid") + "");
                    user.put("name", m.get("name") + "");
                    user.put("icon", CurrentInfo.getRequest().getContextPath()
                            + "/base/plugins/zTree_v3/metroStyle/img/user.png");
                    parentNode.add(user);
                }
            }
        }
        return parentNode;
    }

    /***
     *
     * 功能描述:根据资源id获得有此资源权限的员工
     * @param menuId
     * @param queryKey
     */
    @Transactional(readOnly = true)
    public List<Staff> getStaffByResourceId(String menuId, String queryKey) {
        // A menuId with no sys_resource row returns an empty list before any permission is read.
        Resource menu = baseDao.get(Resource.class, menuId);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (menu != null) {
            // All grants on the resource are read, whatever their resourceType.
            String sql = "select * from sys_resource_permission where resourceId=?";
            List<Map<String, Object>> list = baseDao.findBySql2Map(sql, menuId);
            List<ResourcePermission> permissions = MapToEntity.listMapToEntity(list, ResourcePermission.class);
            if (!CollectionUtils.isEmpty(permissions)) {
                // Staff ids gathered from every grant; several owners can add the same id, and
                // these duplicates are left for the final query to collapse.
                List<String> idv = new ArrayList<String>();
                for (ResourcePermission m : permissions) {
                    // ownerType 0 names a staff member directly, 1 a role whose member ids come
                    // from roleService, and 2 a department whose staff are read from it and all
                    // its child departments; any other ownerType adds nothing.
                    if (m.getOwnerType() == 0) {
                        idv.add(m.getOwnerId());
                    } else if (m.getOwnerType() == 1) {
                        idv.addAll(roleService.getStaffIdList(m.getOwnerId()));
                    } else if (m.getOwnerType() == 2) {
                        System.out.println(m.getOwnerId());
                        // The child ids are extended with the granted department itself so that
                        // staff sitting directly in it are included.
                        List<String> childDeptIds = departmentService.getAllChildIds(m.getOwnerId());
                        childDeptIds.add(m.getOwnerId());
                        // Binds the department ids into the IN list and also leaves out one fixed
                        // staff id written into the SQL text.
                        List<String> staffIds = baseDao.findBySql("select id from sys_staff where departmentId in ("+ CommonUtil.getSqlStr(childDeptIds.size())+") and id!='"+ "402881f7347e754501347e9d325c0003"+"'", childDeptIds.toArray());
                        idv.addAll(staffIds);
                    }
                }
                // Owners that hold no staff leave nothing to read.
                if (idv.isEmpty()) {
                    return new ArrayList<Staff>();
                }
                // The LIKE pattern is appended to idv after the ids, so the IN list gets
                // idv.size() - 1 placeholders and the pattern binds the trailing name like ?; with
                // ids [a, b, b] and queryKey li, the array is [a, b, b, %li%].
                if (StringUtil.isNotEmpty(queryKey)) {
                    idv.add('%' + queryKey + '%');
                    String staffSql = "select * from sys_staff where id in(select distinct id from sys_staff where id in("
                            + CommonUtil.getSqlStr(idv.size() - 1) + ") and name like ?)";
                    result = baseDao.findBySql2Map(staffSql, idv.toArray());
                } else {
                    // The inner distinct select plus the outer IN returns each staff row once,
                    // even when idv lists an id several times.
                    String staffSql = "select * from sys_staff where id in(select distinct id from sys_staff where id in("
                            + CommonUtil.getSqlStr(idv.size()) + "))";
                    result = baseDao.findBySql2Map(staffSql, idv.toArray());
                }
            }
        }
        return MapToEntity.listMapToEntity(result, Staff.class);
    }

    /***
     *
     * 功能描述:根据用户与菜单id删除菜单权限
     * @param ownerId     用户id
     * @param ownerType   用户类型
     * @param resourceIds 资源id
     * @return:void
     */
    @Transactional
    public void deletePermissionByOwnerAndResource(String ownerId, int ownerType, String[] resourceIds) {
        // A null or empty array deletes nothing and logs nothing.
        if (resourceIds != null && resourceIds.length > 0) {
            for (String resourceId : resourceIds) {
                // Ids with no resource behind them are skipped, so neither a delete nor a log
                // entry happens for them.
                Resource resource = resourceService.getById(resourceId);
                if (resource != null) {
                    // No resourceType condition is applied, so both menu and resource grants for
                    // this owner and resource are removed; the whole loop runs in one transaction.
                    baseDao.execNoResultSql("delete from sys_resource_permission where ownerId=? and ownerType=? and  resourceId=? ", ownerId, ownerType, resourceId);
                    // Logged after the delete; the log method looks the resource up again and
                    // writes nothing if it is gone.
                    resourcePermissionDeleteLog(ownerId, ownerType, resourceId);
                }
            }
        }
    }

    /***
     *
     * 功能描述:保存菜单权限到某个用户
     * @param ownerId     用户id
     * @param ownerType   用户类型
     * @param resourceIds 资源id
     * @return:void
     */
    @Transactional
    public void saveMenuPermission(String ownerId, int ownerType, String[] resourceIds) {
        // Replace semantics: every menu grant (resourceType 0) of this owner is removed first, so
        // the ids passed in become the owner's complete menu set, while resource grants of type 1
        // stay untouched.
        baseDao.execNoResultSql("delete from sys_resource_permission where ownerId=? and ownerType=? and resourceType=0 ", ownerId, ownerType);
        // The current staff is dereferenced for the log text, so with no staff the call throws a
        // runtime exception, which under @Transactional rolls back the delete above.
        Staff staff = AuthInfoUtil.getStaff();
        String log = staff.getName() + "(" + staff.getId() + ")删除了" + getOwnerDes(ownerId, ownerType) + "的所有菜单权限";
        LoggerBox.BUSINESS_LOGGER.record("1", log);
        // A null or empty array leaves the owner with no menu grants at all.
        if (resourceIds != null && resourceIds.length > 0) {
            for (String resourceId : resourceIds) {
                // Each id is inserted as given, without checking that a resource exists for it.
                ResourcePermission re = new ResourcePermission();
                re.setOwnerId(ownerId);
                re.setOwnerType(ownerType);
                re.setResourceType(0);
                re.setResourceId(resourceId);
                baseDao.insert(re);
                resourcePermissionSaveLog(ownerId, ownerType, resourceId);
            }
        }
        // AuthToRedis receives the array as passed, after the inserts, including when it is null
        // or empty.
        AuthToRedis.updateAuth(resourceIds);
    }

    /***
     *
     * 功能描述:保存资源权限到某个用户
     * @param ownerId     用户id
     * @param ownerType   用户类型
     * @param resourceIds 资源id
     * @return:void
     */
    @Transactional
    public void saveResourcePermission(String ownerId, int ownerType, String[] resourceIds) {
        // Adds grants without removing existing ones, unlike saveMenuPermission.
        if (resourceIds != null && resourceIds.length > 0) {
            for (String resourceId : resourceIds) {
                // Ids with no sys_resource row are skipped.
                Resource resource = baseDao.get(Resource.class, resourceId);
                if (resource != null) {
                    // Existing-grant check for this owner and resource; it only matches when the
                    // grant has resourceType 1 and the joined resource has type 1.
                    List<Map<String, Object>> re = baseDao.
                            findBySql2Map("select * from sys_resource_permission permission" + " " +
                                            "left join sys_resource r on  permission.resourceId=r.id" + " " +
                                            "where r.type=1 and permission.resourceType=1 and permission.ownerType=? and permission.ownerId=? and permission.resourceId=?" + " "
                                    , ownerType, ownerId, resourceId);
                    // Only a grant not found by that check is inserted, so repeating the call with
                    // the same ids adds no row the check already matches.
                    if (CollectionUtils.isEmpty(re)) {
                        ResourcePermission r = new ResourcePermission();
                        r.setOwnerId(ownerId);
                        r.setOwnerType(ownerType);
                        r.setResourceType(1);
                        r.setResourceId(resource.getId());
                        baseDao.insert(r);
                        resourcePermissionSaveLog(ownerId, ownerType, resource.getId());
                    }
                }
            }
        }
    }

    /***
     *
     * 功能描述:将资源权限放入map中
     * @param permissions
     */
    public Set<Map<String, Object>> setPermissionToMap(List<ResourcePermission> permissions) {
        // A HashSet of maps drops entries whose owner, resource and type values are all equal, and
        // keeps no stable order.
        Set<Map<String, Object>> result = new HashSet<Map<String, Object>>();
        if (!CollectionUtils.isEmpty(permissions)) {
            for (ResourcePermission r : permissions) {
                // Starts from the owner label, ownType and ownId, then adds the resource fields;
                // getName and getPath are called on the loaded row, so each resourceId must
                // resolve to a resource that has a path.
                Map<String, Object> m = putOwnerInMap(r);
                m.put("id", r.getResourceId());
                Resource resource = baseDao.get(Resource.class, r.getResourceId());
                m.put("name", resource.getName());
                String path = resource.getPath();
                // Only one leading slash is removed: /api/user becomes api/user, and a path
                // without a leading slash is kept as is.
                if (path.indexOf('/') == 0) {
                    path = path.substring(1);
                }
                m.put("path", path);
                m.put("requestType", resource.getRequestType());
                // type holds the grant's resourceType, not the resource's own type column.
                m.put("type", r.getResourceType());
                result.add(m);
            }
        }
        return result;
    }

    /***
     *
     * 功能描述:资源权限记录删除日志
     * @param resource 资源
     * @return:void
     */
    @Transactional
    public void resourcePermissionDeleteLog(Resource resource) {
        // A null resource writes nothing; the delete logs use record code 1, while the save and
        // filtration logs use 0.
        Staff cuser = AuthInfoUtil.getStaff();
        if (null != resource) {
            String log = cuser.getName() + "(" + cuser.getId() + ")" + "删除了" + resource.getName() + "(" +
                    resource.getId() + ")【" + "菜单" + "】的所有资源权限记录";
            LoggerBox.BUSINESS_LOGGER.record("1", log);
        }
    }

    /***
     *
     * 功能描述:资源权限记录删除日志
     * @param resource r资源
     * @return:void
     */
    @Transactional
    public void restResourcePermissionDeleteLog(RestResource resource) {
        // Same as the Resource variant, but it tags the entry with 资源 instead of 菜单.
        Staff cuser = AuthInfoUtil.getStaff();
        if (null != resource) {
            String log = cuser.getName() + "(" + cuser.getId() + ")" + "删除了" + resource.getName() + "(" + resource.getId() + ")" +
                    "【" + "资源" + "】" + "的所有资源权限记录";
            LoggerBox.BUSINESS_LOGGER.record("1", log);
        }
    }

    /***
     *
     * 功能描述:单条资源权限删除日志
     * @param ownerId
     * @param ownerType
     * @param resourceId
     * @return:void
     */
    @Transactional
    public void resourcePermissionDeleteLog(String ownerId, int ownerType, String resourceId) {
        // Loads the resource by id, so calling it after the permission row is deleted still logs
        // as long as the resource itself exists; the owner text comes from getOwnerDes.
        Staff cuser = AuthInfoUtil.getStaff();
        Resource resource = baseDao.get(Resource.class, resourceId);
        if (null != resource) {
            String log = cuser.getName() + "(" + cuser.getId() + ")删除了" + getOwnerDes(ownerId, ownerType)
                    + "的" + resource.getName() + "(" + resource.getId() + ")【" + "菜单" + "】权限";
            LoggerBox.BUSINESS_LOGGER.record("1", log);
        }
    }

    /***
     *
     * 功能描述:权限保存日志
     * @param ownerId
     * @param ownerType
     * @param resourceId
     * @return:void
     */
    public void resourcePermissionSaveLog(String ownerId, int ownerType, String resourceId) {
        // Has no @Transactional of its own and runs inside the caller's transaction when invoked
        // from the save methods; it writes with record code 0.
        Staff cuser = AuthInfoUtil.getStaff();
        Resource resource = baseDao.get(Resource.class, resourceId);
        if (null != resource) {
            String log = cuser.getName() + "(" + cuser.getId() + ")新增了" + getOwnerDes(ownerId, ownerType)
                    + "的" + resource.getName() + "(" + resource.getId() + ")【" + "菜单" + "】权限";
            LoggerBox.BUSINESS_LOGGER.record("0", log);
        }
    }

    /***
     *
     * 功能描述:获得权限拥有者描述
     * @param ownerId
     *            拥有者id
     * @param ownerType
     *            拥有者类型
     * @return:java.lang.String
     */
    public String getOwnerDes(String ownerId, int ownerType) {
        // Any ownerType other than 0, 1 or 2 returns the empty string.
        String des = "";
        switch (ownerType) {
            case 0:
                // Each case loads the owner and reads its name, so the owner row must exist; for a
                // role named Admin with id r1 the result is 【用户组】Admin(r1).
                Staff staff = baseDao.get(Staff.class, ownerId);
                des = "【用户】" + staff.getName() + "(" + staff.getId() + ")";
                break;
            case 1:
                Role role = baseDao.get(Role.class, ownerId);
                des = "【用户组】" + role.getName() + "(" + role.getId() + ")";
                break;
            case 2:
                Department department = baseDao.get(Department.class, ownerId);
                des = "【部门】" + department.getName() + "(" + department.getId() + ")";
                break;
        }
        return des;
    }

    /***
     *
     * 功能描述:将权限拥有者信息放入map中
     * @param r 资源权限
     */
    protected Map<String, Object> putOwnerInMap(ResourcePermission r) {
        // The owner key is set only for ownerType 0, 1 or 2, using the service for that owner
        // kind; ownType and ownId are added in every case.
        Map<String, Object> map = new HashMap<>();
        switch (r.getOwnerType()) {
            case 0:
                map.put("owner", staffService.get(r.getOwnerId()).getName() + "(用户)");
                break;
            case 1:
                map.put("owner", roleService.get(r.getOwnerId()).getName() + "(用户组)");
                break;
            case 2:
                map.put("owner", departmentService.get(r.getOwnerId()).getName() + "(部门)");
                break;
        }
        map.put("ownType", r.getOwnerType());
        map.put("ownId", r.getOwnerId());
        return map;
    }

    /**
     * 功能描述:过滤某个用户的某个菜单下的权限
     * 参数:[permission]
     * 返回:void
     */
    @Transactional
    public void filtrationMenuPermission(FiltrationResourcePermission permission) {
        // All earlier filtration rows of this staff are deleted first, so the comma list becomes
        // the staff's full exclusion set.
        baseDao.execNoResultSql("delete from sys_permission_filtration where staffId=?  ", permission.getStaffId());
        Staff staff = AuthInfoUtil.getStaff();
        String log = staff.getName() + "(" + staff.getId() + ")删除了" + getOwnerDes(permission.getStaffId(), 0) + "的所有菜单权限过滤";
        LoggerBox.BUSINESS_LOGGER.record("1", log);
        String resourceIds = permission.getResourceId();
        // Splitting a,,b yields a, an empty entry and b; empty entries are skipped below, so only
        // a and b are stored.
        String[] arr = resourceIds.split(",");
        if (arr != null && arr.length > 0) {
            for (String resourceId : arr) {
                // An empty id, as in "" when every filter is cleared, stores no row.
                if (StringUtil.isEmpty(resourceId)) {
                    continue;
                }
                FiltrationResourcePermission re = new FiltrationResourcePermission();
                re.setResourceId(resourceId);
                re.setStaffId(permission.getStaffId());
                baseDao.insert(re);
                resourcePermissionFiltrationLog(permission.getStaffId(), resourceId);
            }
        }
        // AuthToRedis gets the split array as is, with empty entries included.
        AuthToRedis.excludeAuth(arr);
    }

    /**
     * 功能描述:查询某个用户过滤某个菜单的权限
     * 参数:[staffId, parentId]
     * 返回:java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    @Transactional
    public List<Map<String, Object>> getFiltrationMenuPermission(String staffId, String parentId) {
        // parentId is compared with r.menuTypeId, so it selects filtered resources of one menu
        // type; a filtration row whose resource is missing has null r columns and fails that
        // condition.
        List<Map<String, Object>> list = baseDao.findBySql2Map("select r.* from sys_permission_filtration f left join sys_resource r on f.resourceId=r.id  where f.staffId=? and r.menuTypeId=? ", staffId, parentId);
        List<Resource> resources = MapToEntity.listMapToEntity(list, Resource.class);
        // The rows go to Resource through MapToEntity and back to maps through
        // resourceService.setResourceToMap, with its flag set to true.
        return resourceService.setResourceToMap(resources, true);
    }

    /**
     * 功能描述:过滤资源权限记录日志
     * 参数:[staffId, resourceId]
     * 返回:void
     */
    @Transactional
    public void resourcePermissionFiltrationLog(String staffId, String resourceId) {
        // The filtered owner is always described as a staff member (ownerType 0), and record code
        // 0 is used as for saves.
        Staff staff = AuthInfoUtil.getStaff();
        Resource resource = baseDao.get(Resource.class, resourceId);
        if (null != resource) {
            String log = staff.getName() + "(" + staff.getId() + ")过滤了" + getOwnerDes(staffId, 0)
                    + "的" + resource.getName() + "(" + resource.getId() + ")【" + "菜单" + "】权限";
            LoggerBox.BUSINESS_LOGGER.record("0", log);
        }
    }

}
