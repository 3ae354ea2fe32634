/*
 * Resolves and edits the permission rows in sys_resource_permission that tie a resource to an
 * owner, where ownerType 0 is a staff member, 1 a role and 2 a department. The read paths gather
 * the staff's role ids and department ids, then build SQL in which the number of IN placeholders
 * matches the values packed into a parameter array in placeholder order. The menu listing also
 * drops the per-staff rows in sys_permission_filtration. Each write path reads the current rows,
 * deletes, inserts, writes business log lines through LoggerBox, and passes the touched resource
 * ids to AuthToRedis.
 */
package com.bellerex.pp.permission.service;

import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.mybatis.util.AuthInfoUtil;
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
import com.bellerex.pp.permission.mapper.ResourcePermissionMapper;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.CurrentInfo;
import com.bellerex.util.utils.MapToEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 资源权限Service
 */
@Service("resourcePermissionService")
public class ResourcePermissionService extends BaseService<ResourcePermissionMapper,ResourcePermission> {

    /**
     * Supplies the role ids of a staff member, the staff ids of a role, and role names for log and
     * page text.
     */
    @Autowired
    private RoleService roleService;
    @Autowired
    private StaffService staffService;
    /**
     * Supplies parent ids for the read paths, child ids for listStaffsByResource, and department
     * names.
     */
    @Autowired
    private DepartmentService departmentService;
    /**
     * Resource lookups by id; several methods skip an id whose resource is not found.
     */
    @Autowired
    private ResourceService resourceService;
    @Autowired
    private RestResourceService restResourceService;
    /**
     * Only saveResourceFiltration writes through this service; the read paths query
     * sys_permission_filtration directly.
     */
    @Autowired
    private FiltrationResourcePermissionService filtrationResourcePermissionService;//资源过滤Service

    /**
     * 根据用户和应用类型获取有权限的功能,并排除资源权限过滤中的资源
     *
     * @param staff 用户
     * @param resourceName 资源模糊查询
     * @param menuTypeId 应用类型ID
     * @return 资源列表
     */
    @Transactional(readOnly = true)
    public List<Resource> listResourcesByStaffAndMenuType(Staff staff, String resourceName, String menuTypeId) {
        // _list starts empty so that the final return yields an empty list when nothing
        // matches.
        List<?> _list = new ArrayList<Map<String, Object>>();
        // Stays null when staff is null or has no id, so the check before the final read skips the
        // resource query.
        List<String> resourceIds = null;
        // Filled from sys_permission_filtration only after the permission query, and used to strip
        // ids from its result.
        List<String> excludeResource=new ArrayList<>();//资源过滤掉的节点
        if (staff != null && StringUtil.isNotEmpty(staff.getId())) {
            // Role ids of the staff; an empty list selects the query branch with no role clause.
            List<String> roles = roleService.getIdListByStaffId(staff.getId());
            //主动授权的部门
            List<?> deptOfPermission=findBySql("select deptid from sys_department_permission where staffid=?",new Object[]{staff.getId()});
            //主动授权的部门下所有的部门依赖
            List<String> allDeptIds=new ArrayList<>();
            // Each granted department brings in its parent ids and then itself. For example, a
            // grant on D3 whose parents are D1 and D2 adds D1, D2, D3.
            if( deptOfPermission!=null && deptOfPermission.size()>0 ){
                // The query selects one column, so each row is cast to a String id.
                for(String deptId: (List<String>) deptOfPermission){
                    allDeptIds.addAll( departmentService.getParentIds(deptId ));
                    allDeptIds.add(deptId);
                }
            }
            allDeptIds.add(staff.getDepartmentId());
            // The staff's own department is expanded the same way as the granted ones, so
            // permissions held by any ancestor department apply.
            allDeptIds.addAll(departmentService.getParentIds(staff.getDepartmentId()));
            // distinct keeps first-seen order. Trace: a grant on D3 (parents D1, D2) with own
            // department D3 builds D1, D2, D3, D3, D1, D2, which becomes D1, D2, D3.
            List<String> depts =allDeptIds.stream().distinct().collect(Collectors.toList());//去除树结构中多余的节点
            // The query is split by whether the staff has roles, so an empty role list never
            // produces an "in ()" clause. The department list always holds at least the staff's
            // own department (added above).
            if (!CollectionUtils.isEmpty(roles)) {//有用户组的情况

                //有资源模糊查询条件
                if (StringUtil.isNotEmpty(resourceName)) {

                    // Slots follow the placeholder order in the SQL: role ids, department ids,
                    // staff id, name pattern, menuTypeId. For example, 2 roles and 3 departments
                    // give 8 slots: 0-1 roles, 2-4 departments, 5 staff, 6 pattern, 7 menuTypeId.
                    String[] params = new String[roles.size() + depts.size() + 3];
                    for (int i = 0; i < roles.size(); i++) {
                        params[i] = roles.get(i);
                    }
                    // The department ids are shifted by roles.size() so they follow the role ids
                    // with no gap.
                    for (int i = roles.size(); i < depts.size() + roles.size(); i++) {
                        params[i] = depts.get(i - roles.size());
                    }
                    params[params.length - 3] = staff.getId();
                    // The pattern wraps resourceName for a contains match. Any % or _ typed by the
                    // user keeps its LIKE meaning.
                    params[params.length - 2] = "%" + resourceName + "%";
                    params[params.length - 1] = menuTypeId;

                    // A resource qualifies if any of the three owner kinds holds a menu row
                    // (resourceType=0) for it. The conditions on r drop rows with no matching
                    // resource. The counts passed to getSqlStr equal the role and department
                    // values in params.
                    resourceIds = findBySql("select distinct permission.resourceId resourceId from sys_resource_permission permission left join sys_resource r on permission.resourceId=r.id " +
                                    "where  permission.resourceType=0 and ( (permission.ownerType=1 and permission.ownerId in (" +
                                    CommonUtil.getSqlStr(roles.size()) + ")) or (permission.ownerType=2 and permission.ownerId in(" + CommonUtil.getSqlStr(depts.size()) + ")) or (permission.ownerType=" +
                                    "0 and permission.ownerId=?) ) and r.name like ? and r.menuTypeId=?",
                            params);

                } else {//没有资源模糊查询条件


                    // Same layout as the branch above without the name pattern: the staff id sits in the
                    // second-to-last slot and menuTypeId in the last.
                    String[] params = new String[roles.size() + depts.size() + 2];
                    for (int i = 0; i < roles.size(); i++) {
                        params[i] = roles.get(i);
                    }
                    for (int i = roles.size(); i < depts.size() + roles.size(); i++) {
                        params[i] = depts.get(i - roles.size());
                    }

                    params[params.length - 2] = staff.getId();
                    params[params.length - 1] = menuTypeId;
                    // The same three-owner match as above, limited by menu type alone.
                    resourceIds = findBySql(
                            "select distinct permission.resourceId resourceId from sys_resource_permission permission left join sys_resource r on permission.resourceId=r.id " +
                                    "where permission.resourceType=0 and ( (permission.ownerType=" +
                                    "1 and permission.ownerId in(" + CommonUtil.getSqlStr(roles.size()) +
                                    ")) or (permission.ownerType=2 and permission.ownerId in(" +
                                    CommonUtil.getSqlStr(depts.size()) + ")) or (permission.ownerType=0" +
                                    " and permission.ownerId=?) ) and r.menuTypeId=?", params);
                }
            } else {//无用户组的情况

                if (StringUtil.isNotEmpty(resourceName)) {//有资源模糊查询条件

                    // Without roles, the staff clause comes first in the SQL, so the staff id
                    // takes slot 0 and the department ids start at slot 1. For example, 3
                    // departments give 6 slots: 0 staff, 1-3 departments, 4 pattern, 5 menuTypeId.
                    String[] params = new String[depts.size() + 3];
                    params[0] = staff.getId();
                    for (int i = 0; i < depts.size(); i++) {
                        params[i + 1] = depts.get(i);
                    }
                    params[params.length - 2] = "%" + resourceName + "%";
                    params[params.length - 1] = menuTypeId;
                    // Here the staff clause comes before the department list, which is why params
                    // starts with the staff id.
                    resourceIds = findBySql(
                            "select distinct permission.resourceId resourceId from sys_resource_permission permission left join sys_resource r on permission.resourceId=r.id " +
                                    "where  permission.resourceType=0  " +
                                    "and ((permission.ownerType=0 " +
                                    "and permission.ownerId=?) or (permission.ownerType=2 " +
                                    "and permission.ownerId in (" + CommonUtil.getSqlStr(depts.size()) + "))) and r.name like ? and r.menuTypeId=?", params);
                } else {//没有资源模糊查询条件


                    // The layout without a name pattern. For example, 3 departments give 5 slots:
                    // 0 staff, 1-3 departments, 4 menuTypeId.
                    String[] params = new String[depts.size() + 2];
                    params[0] = staff.getId();
                    for (int i = 0; i < depts.size(); i++) {
                        params[i + 1] = depts.get(i);
                    }
                    params[params.length - 1] = menuTypeId;

                    // Staff grants and department grants only. Role grants are not consulted in
                    // this branch.
                    resourceIds = findBySql(
                            "select distinct permission.resourceId resourceId from sys_resource_permission permission left join sys_resource r on permission.resourceId=r.id " +
                                    "where permission.resourceType=0 and ((permission.ownerType=" +
                                    "0 and permission.ownerId=?) or (permission.ownerType=2" +
                                    " and permission.ownerId in (" + CommonUtil.getSqlStr(depts.size()) + "))) and r.menuTypeId=? ",
                            params);
                }
            }
            //用户被过滤掉的资源
            List<?> excludeList=findBySql("select resourceId from sys_permission_filtration where staffId=? ",new Object[]{staff.getId()});
            // Filtration rows are read for every staff with an id, whichever query branch ran.
            if(excludeList!=null && excludeList.size()>0){
                for(String id:(List<String>) excludeList){
                    excludeResource.add(id);
                }
            }
        }

        if (!CollectionUtils.isEmpty(resourceIds)) {//如果用户有权限的功能不为空,则根据IDS查询
            //排除被过滤的资源
            List<String> tempIds=new ArrayList<>();
            // The loop keeps the order of resourceIds. Each id is tested with List.contains, so
            // every check scans the whole exclusion list.
            for (String resourceId:resourceIds){
                // With no exclusions, every id passes straight through.
                if(excludeResource!=null && excludeResource.size()>0){
                    if(!excludeResource.contains(resourceId)){
                        tempIds.add(resourceId);
                    }
                }else {
                    tempIds.add(resourceId);
                }
            }
            // If every permitted id is filtered out, tempIds is empty, no query runs, and the
            // method returns an empty list.
            if(tempIds!=null && tempIds.size()>0){
                // Rows come back ordered by orderCode, not in the order the permission query gave
                // the ids.
                _list = findBySql2Map("select * from sys_resource where id in(" + CommonUtil.getSqlStr(tempIds.size()) + ") order by orderCode asc",
                        tempIds.toArray());
            }
        }
        // Maps the row maps to Resource. Whatever path was taken, an empty _list gives an empty
        // result.
        return MapToEntity.listMapToEntity(_list, Resource.class);
    }


    /**
     * 根据用户和父资源ID获取有权限的子资源
     *
     * @param parentId 父级资源ID
     * @param staff    用户
     * @return 资源列表
     */
    @Transactional(readOnly = true)
    public List<Resource> listResourcesByStaffAndPid(Staff staff, String parentId) {
        // Returned unchanged when staff is missing or nothing is permitted.
        List<Resource> result = new ArrayList<Resource>();
        List<String> resourceIds = null;
        if (staff != null && StringUtil.isNotEmpty(staff.getId())) {
            List<String> roles = roleService.getIdListByStaffId(staff.getId());
            // Only the staff's own department and its parents count here. Granted departments from
            // sys_department_permission and filtration rows are not applied in this method.
            List<String> depts = departmentService.getParentIds(staff.getDepartmentId());
            depts.add(staff.getDepartmentId());

            if (!CollectionUtils.isEmpty(roles)) {//有用户组的情况

                //有父级资源查询条件
                if (StringUtil.isNotEmpty(parentId)) {

                    // Layout: role ids, department ids, staff id, parentId. For example, 2 roles
                    // and 2 departments give 6 slots: 0-1 roles, 2-3 departments, 4 staff, 5
                    // parentId.
                    String[] params = new String[roles.size() + depts.size() + 2];
                    for (int i = 0; i < roles.size(); i++) {
                        params[i] = roles.get(i);
                    }
                    for (int i = roles.size(); i < depts.size() + roles.size(); i++) {
                        params[i] = depts.get(i - roles.size());
                    }
                    params[params.length - 2] = staff.getId();
                    params[params.length - 1] = parentId;
                    // Children of parentId on which any of the staff's roles, departments or the
                    // staff itself holds a menu row.
                    resourceIds = findBySql(
                            "select distinct permission.resourceId resourceId from sys_resource_permission permission left join sys_resource r on permission.resourceId=r.id "
                                    + "where  permission.resourceType=0"
                                    + " and ( (permission.ownerType=1"
                                    + " and permission.ownerId in ("
                                    + CommonUtil.getSqlStr(roles.size())
                                    + ")) or (permission.ownerType=2"
                                    + " and permission.ownerId in("
                                    + CommonUtil.getSqlStr(depts.size())
                                    + ")) or (permission.ownerType=0"
                                    + " and permission.ownerId=?) ) and r.pid=? ",
                            params);

                } else {//没有父级资源查询条件


                    // Without parentId, only top-level resources (r.pid ='0') are returned, and
                    // the staff id binds the last placeholder.
                    String[] params = new String[roles.size() + depts.size() + 1];
                    for (int i = 0; i < roles.size(); i++) {
                        params[i] = roles.get(i);
                    }
                    for (int i = roles.size(); i < depts.size() + roles.size(); i++) {
                        params[i] = depts.get(i - roles.size());
                    }
                    params[params.length - 1] = staff.getId();
                    // The literal '0' in r.pid ='0' picks the root level, so no extra parameter is
                    // bound.
                    resourceIds = findBySql(
                            "select distinct permission.resourceId resourceId from sys_resource_permission permission left join sys_resource r on permission.resourceId=r.id "
                                    + "where permission.resourceType=0"
                                    + " and ( (permission.ownerType=1"
                                    + " and permission.ownerId in("
                                    + CommonUtil.getSqlStr(roles.size())
                                    + ")) or (permission.ownerType=2"
                                    + " and permission.ownerId in("
                                    + CommonUtil.getSqlStr(depts.size())
                                    + ")) or (permission.ownerType=0"
                                    + " and permission.ownerId=?) ) and r.pid ='0' ",
                            params);
                }
            } else {//无用户组的情况
                //有父级资源查询条件
                if (StringUtil.isNotEmpty(parentId)) {

                    // Without roles, the staff id binds the first placeholder, then the
                    // departments, then parentId. For example, 2 departments give 4 slots.
                    String[] params = new String[depts.size() + 2];
                    params[0] = staff.getId();
                    for (int i = 0; i < depts.size(); i++) {
                        params[i + 1] = depts.get(i);
                    }
                    params[params.length - 1] = parentId;
                    resourceIds = findBySql(
                            "select distinct permission.resourceId resourceId from sys_resource_permission permission left join sys_resource r on permission.resourceId=r.id "
                                    + "where  permission.resourceType=0"
                                    + "  "
                                    + "and ((permission.ownerType=0"
                                    + " "
                                    + "and permission.ownerId=?) or (permission.ownerType=2"
                                    + " "
                                    + "and permission.ownerId in ("
                                    + CommonUtil.getSqlStr(depts.size())
                                    + "))) and r.pid=? ",
                            params);
                } else {//没有父资源的查询条件

                    // Only the staff id and department ids are bound, because the root-level
                    // filter is a literal.
                    String[] params = new String[depts.size() + 1];
                    params[0] = staff.getId();
                    for (int i = 0; i < depts.size(); i++) {
                        params[i + 1] = depts.get(i);
                    }
                    resourceIds = findBySql(
                            "select distinct permission.resourceId resourceId from sys_resource_permission permission left join sys_resource r on permission.resourceId=r.id "
                                    + "where permission.resourceType=0"
                                    + " and ((permission.ownerType=0"
                                    + " and permission.ownerId=?) or (permission.ownerType=2"
                                    + " and permission.ownerId in ("
                                    + CommonUtil.getSqlStr(depts.size()) + "))) and r.pid ='0' "
                            , params);
                }
            }
        }
        if (!CollectionUtils.isEmpty(resourceIds)) {//如果用户有权限的功能不为空,则根据IDS查询
            // ResourceService maps the rows straight to entities, ordered by orderCode.
            result = resourceService.findBySql2Entity("select * from sys_resource where id in("
                            + CommonUtil.getSqlStr(resourceIds.size())
                            + ") order by orderCode asc",
                    resourceIds.toArray());
        }
        return result;
    }

    /**
     * 根据应用类型获取某源权限拥有人有权限的功能
     *
     * @param menuTypeId 应用类型ID
     * @param ownerType  拥有者类型
     * @param ownerId    拥有者ID
     * @return 资源列表
     */
    @Transactional(readOnly = true)
    public List<Resource> listResourcesByOwnerAndMenuType(String ownerId, int ownerType, String menuTypeId) {
        // Stays empty when ownerId is empty, so no query runs.
        List<?> _list = new ArrayList<Map<String, Object>>();
        if (StringUtil.isNotEmpty(ownerId)) {
            // Matches a single owner exactly. No roles or parent departments are expanded and no
            // filtration rows are applied. The argument order ownerType, ownerId, menuTypeId
            // follows the placeholders.
            _list = findBySql2Map("select r.* from sys_resource_permission permission left join sys_resource r on permission.resourceId=r.id " +
                    "where  permission.resourceType=0 and permission.ownerType=? and permission.ownerId=?" +
                    " and r.menuTypeId=? order by r.orderCode asc", ownerType, ownerId, menuTypeId);
        }
        return MapToEntity.listMapToEntity(_list, Resource.class);
    }

    /**
     * 根据拥有者类型和拥有者获取权限
     *
     * @param ownerType  拥有者类型
     * @param ownerId    拥有者ID
     * @param resourceType  资源类型0-菜单；1-功能
     * @return ResourcePermission权限实体
     */
    @Transactional(readOnly = true)
    public List<ResourcePermission> listResourcePermissionsByOwner(String ownerId, int ownerType, int resourceType) {
        List<?> _list = new ArrayList<Map<String, Object>>();
        if (StringUtil.isNotEmpty(ownerId)) {
            // The join to sys_resource exists only to order the rows by r.orderCode. The arguments
            // bind resourceType, ownerType and ownerId in that order.
            _list = findBySql2Map("select * from sys_resource_permission permission left join sys_resource r on permission.resourceId=r.id " +
                    "where permission.resourceType=? and permission.ownerType=? and permission.ownerId=? order by r.orderCode asc", resourceType, ownerType, ownerId);
        }
        return MapToEntity.listMapToEntity(_list, ResourcePermission.class);
    }

    /**
     * 根据资源和用户查询拥有此资源的用户和用户部门以及角色，
     *
     * @param resourceId 资源ID
     * @param staff      用户
     * @return 资源拥有者节点
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> listResourceOwnerNodes(String resourceId, Staff staff) {
        // Builds zTree nodes, each holding ownerType, id, name and icon: first the roles, then the
        // departments, then the staff.
        List<Map<String, Object>> zTreeNodes = new ArrayList<Map<String, Object>>();
        if (staff != null && StringUtil.isNotEmpty(staff.getId()) && StringUtil.isNotEmpty(resourceId)) {
            // Roles of the staff (through sys_staffrole) that hold a permission row on this
            // resource, joined to sys_role for the name.
            List<Map> roles = findBySql2Map(true, "SELECT v.ownertype, v.roleid, sr.name FROM sys_role sr INNER JOIN ( SELECT srr.roleid roleid, rp.ownertype ownertype FROM sys_resource_permission rp INNER JOIN sys_staffrole srr ON rp.ownerId = srr.roleId WHERE rp.ownerType = 1 AND srr.staffId = ? AND rp.resourceId =? )  v ON sr.id = v.roleId", staff.getId(), resourceId);
            if (!CollectionUtils.isEmpty(roles)) {
                for (Map role : roles) {
                    Map<String, Object> node = new HashMap<String, Object>();
                    // Each value is concatenated with "" so the node holds strings, and a null
                    // column becomes the text "null".
                    node.put("ownerType", "" + role.get("ownertype"));
                    node.put("id", "" + role.get("roleid"));
                    node.put("name", "" + role.get("name"));
                    // The icon path is built from the context path of the current request,
                    // obtained through CurrentInfo.
                    node.put("icon", CurrentInfo.getRequest().getContextPath() + "/base/plugins/zTree_v3/metroStyle/img/group.png");
                    zTreeNodes.add(node);
                }
            }
            // Parents of the staff's own department. The department itself and granted departments
            // are appended below.
            List<String> depts = departmentService.getParentIds(staff.getDepartmentId());
            //主动授权的部门及其上级部门
            List<?> grantedDeptIds=findBySql("select deptid from sys_department_permission where staffid=?",new Object[]{staff.getId()});
            List<String> grantedDepts = new ArrayList<>();
            // Granted departments are expanded with their parents, as in
            // listResourcesByStaffAndMenuType, but duplicates are not removed here. Repeated ids
            // only lengthen the IN list.
            if(grantedDeptIds!=null && grantedDeptIds.size()>0){
                for(String id:(List<String>) grantedDeptIds){
                    grantedDepts.addAll(departmentService.getParentIds(id ));
                    grantedDepts.add(id);
                }
            }
            depts.addAll(grantedDepts);
            depts.add(staff.getDepartmentId());
            // resourceId goes last so one array binds the IN list and then rp.resourceId. That is
            // why the placeholder count is depts.size() - 1. Example: 2 parents, the own
            // department and the resource id make 4 values, 3 IN placeholders, and the 4th binds
            // resourceId.
            depts.add(resourceId);//追加资源ID
            // Departments from that list holding a permission on the resource, joined to
            // sys_department for the name.
            List<Map> _depts = findBySql2Map(true, "SELECT v.ownertype, dept.id, dept.name FROM sys_department dept INNER JOIN ( SELECT rp.ownerType, rp.ownerId FROM sys_resource_permission rp  WHERE " +
                    "rp.ownerType = 2" + "  and rp.ownerId IN(" + CommonUtil.getSqlStr(depts.size() - 1) + ") and rp.resourceId = ? )  v ON v.ownerId = dept.id", depts.toArray());
            if (!CollectionUtils.isEmpty(_depts)) {
                for (Map dept : _depts) {
                    Map<String, Object> node = new HashMap<String, Object>();
                    node.put("ownerType", "" + dept.get("ownertype"));
                    node.put("id", "" + dept.get("id"));
                    node.put("name", "" + dept.get("name"));
                    node.put("icon", CurrentInfo.getRequest().getContextPath() + "/base/plugins/zTree_v3/metroStyle/img/division.png");
                    zTreeNodes.add(node);
                }
            }
            // Yields a staff node only when the staff holds a direct grant (ownerType 0) on the
            // resource.
            List<Map> _staffs = findBySql2Map(true, "SELECT rp.ownertype, rp.ownerid, s.name FROM sys_resource_permission rp INNER JOIN sys_staff s ON rp.ownerId = s.id WHERE rp.ownerType = 0 AND" +
                    " s.id = ? AND rp.resourceId = ?", staff.getId(), resourceId);
            if (!CollectionUtils.isEmpty(_staffs)) {
                for (Map _staff : _staffs) {
                    Map<String, Object> node = new HashMap<String, Object>();
                    node.put("ownerType", "" + _staff.get("ownertype"));
                    node.put("id", "" + _staff.get("ownerid"));
                    node.put("name", "" + _staff.get("name"));
                    node.put("icon", CurrentInfo.getRequest().getContextPath() + "/base/plugins/zTree_v3/metroStyle/img/user.png");
                    zTreeNodes.add(node);
                }
            }
        }
        return zTreeNodes;
    }

    /**
     * 根据资源获取基于此资源有权限的用户
     *
     * @param resourceId 资源ID
     * @param staffName  用户名
     * @return 资源拥有者用户列表
     */
    @Transactional(readOnly = true)
    public List<Staff> listStaffsByResource(String resourceId, String staffName) {
        // An unknown resource id leaves _list empty and returns an empty list.
        Resource resource = resourceService.getById(resourceId);
        List<?> _list = new ArrayList<Map<String, Object>>();
        if (resource != null) {
            // All permission rows of the resource, whatever their resourceType.
            List<?> permissionMaps = findBySql2Map("select * from sys_resource_permission where resourceId=?",
                    resourceId);
            List<ResourcePermission> permissionList = MapToEntity.listMapToEntity(permissionMaps,
                    ResourcePermission.class);
            if (!CollectionUtils.isEmpty(permissionList)) {
                List<String> params = new ArrayList<String>();
                for (ResourcePermission permission : permissionList) {
                    // Each owner row is expanded to staff ids. Rows with any other ownerType add
                    // nothing.
                    if (permission.getOwnerType() == 0) {//表示用户
                        params.add(permission.getOwnerId());
                    } else if (permission.getOwnerType() == 1) {//表示用户组
                        // All staff ids belonging to the role.
                        params.addAll(roleService.getStaffIdList(permission.getOwnerId()));
                    } else if (permission.getOwnerType() == 2) {//表示部门
                        // A department grant reaches its whole subtree of child departments, the
                        // reverse of the read paths, which climb to parents.
                        List<String> depts = departmentService.getAllChildIds(permission.getOwnerId());
                        depts.add(permission.getOwnerId());//把自己也添加进去
                        // Staff whose department is in the list, minus one fixed staff id written
                        // into the SQL.
                        params.addAll(findBySql("select id from sys_staff where departmentId in ("
                                        + CommonUtil.getSqlStr(depts.size()) + ")"
                                        + " and id!='402881f7347e754501347e9d325c0003'",
                                depts.toArray()));
                    }
                }
                // Owners that hold no staff leave nothing to read.
                if (params.isEmpty()) {
                    return new ArrayList<Staff>();
                }
                if (StringUtil.isNotEmpty(staffName)) {
                    // The pattern is appended after the ids, so the IN list gets params.size() - 1
                    // placeholders. For example, 3 ids plus the pattern make 4 values and 3
                    // placeholders.
                    params.add("%" + staffName + "%");
                    // Repeated ids in params are harmless, because IN matches each staff row once.
                    _list = findBySql2Map("select * from sys_staff where id in(select distinct id from sys_staff where id in("
                            + CommonUtil.getSqlStr(params.size() - 1) + ") and name like ?)", params
                            .toArray());
                } else {
                    // The unfiltered read binds every collected id.
                    _list = findBySql2Map("select * from sys_staff where id in(select distinct id from sys_staff where id in("
                                    + CommonUtil.getSqlStr(params.size()) + "))",
                            params.toArray());
                }
            }
        }
        return MapToEntity.listMapToEntity(_list, Staff.class);
    }

    /**
     * 删除资源功能拥有者的权限,并记录日志
     *
     * @param ownerId            拥有者ID
     * @param ownerType          拥有者类型
     * @param resourceIdsToBeDel 被删除的权限
     */
    @Transactional
    public void deleteResourcePermissions(String ownerId, int ownerType, String[] resourceIdsToBeDel) {
        // A null or empty array does nothing.
        if (resourceIdsToBeDel != null && resourceIdsToBeDel.length > 0) {
            for (String resourceId : resourceIdsToBeDel) {
                // Ids with no resource row are skipped entirely: nothing is deleted and nothing is
                // logged.
                Resource resource = resourceService.getById(resourceId);
                if (resource != null) {
                    // Deletes the owner's rows for this resource whatever their resourceType. Each
                    // deleted id gets its own log line.
                    execNoResultSql("delete from sys_resource_permission where ownerId=? and ownerType=? and  resourceId=? ", ownerId,
                            ownerType, resourceId);
                    //记录日志
                   logPermissionDeletion(ownerId, ownerType, resourceId);
                }
            }

        }
    }


    /**
     * 保存拥有者的资源权限,并记录日志
     *
     * @param ownerId          拥有者ID
     * @param ownerType        拥有者类型
     * @param resourceIdsToAdd 待添加的资源权限
     */
    @Transactional
    public void saveOwnerResourcePermissions(String ownerId, int ownerType, String[] resourceIdsToAdd) {
        //原来的权限
        Set<String> oldPermission=new HashSet<>();
        //将现有的权限记录下来以便更新权限缓存
        List<?> _map = findBySql2Map(true, "select * from sys_resource_permission where ownerId=? and ownerType=? and resourceType=0 ", ownerId, ownerType);
        // Collects the owner's current menu resource ids before they are deleted below.
        for(Object obj:_map){
            Map<String,Object> map= (Map<String, Object>) obj;
            oldPermission.add(map.get("resourceid").toString());
        }
        // The old rows must be read before this delete. Otherwise the cache rebuild at the end
        // would miss the removed ids. Only menu rows (resourceType=0) are removed; function rows
        // (resourceType=1) for the owner stay.
        execNoResultSql("delete from sys_resource_permission where ownerId=? and ownerType=? and resourceType=0" +
                " ", ownerId, ownerType);
        //记录日志
        Staff current=AuthInfoUtil.getStaff();
        // The actor comes from AuthInfoUtil. The line is written even when the owner had no rows.
        // In this class, record type "1" marks removals and "0" marks additions.
        StringBuilder log=new StringBuilder();
        log.append(current.getName()).append("(").append(current.getId()).append(")")
                .append("删除了").append(describeOwner(ownerId,ownerType)).append("的所有菜单权限");
        LoggerBox.BUSINESS_LOGGER.record("1",log.toString());
        //获取最新的权限
        Set<String> newPermission=new HashSet<>();
        // A null or empty array leaves the owner with no menu rows, and the old ids are still
        // refreshed in the cache.
        if (null != resourceIdsToAdd && resourceIdsToAdd.length > 0) {
            for (String resourceId : resourceIdsToAdd) {
                // Empty entries are skipped. A repeated id is saved and logged once for each
                // occurrence, while the set keeps it only once.
                if (StringUtils.isNotEmpty(resourceId)) {
                    newPermission.add(resourceId);
                    ResourcePermission resourcePermission = new ResourcePermission();
                    resourcePermission.setOwnerId(ownerId);
                    resourcePermission.setOwnerType(ownerType);
                    resourcePermission.setResourceType(0);
                    resourcePermission.setResourceId(resourceId);
                    save(resourcePermission);
                    //记录日志
                    logPermissionAddition(ownerId,ownerType,resourceId);
                }
            }
        }
        // The old and new resource ids are rebuilt together, so the owners cache drops what this
        // call removed and takes what it added.
        oldPermission.addAll(newPermission);
        // Example: old {A, B} and new {B, C} pass A, B and C to updateAuth, in no set order.
        AuthToRedis.updateAuth(oldPermission.toArray(new String[0]));
    }

    /**
     * 保存拥有者的功能权限
     *
     * @param ownerId               拥有者ID
     * @param ownerType             拥有者类型
     * @param functionResourceNames 待添加的功能资源
     */
    @Transactional
    public void saveFunctionPermissions(String ownerId, int ownerType, String[] functionResourceNames) {
        // A null or empty array does nothing.
        if (functionResourceNames != null && functionResourceNames.length > 0) {
            for (String functionResourceName : functionResourceNames) {
                // The value is looked up as a resource id. Entries that match no resource are
                // skipped.
                Resource functionResource = resourceService.getById(functionResourceName);
                if (functionResource != null) {
                    // Only adds: an existing function row (resourceType=1 on a type 1 resource)
                    // for this owner and resource blocks a second insert, and nothing is ever
                    // deleted.
                    List<?> _list = findBySql2Map(
                            "select * from sys_resource_permission permission left join sys_resource r on  permission.resourceId=r.id"
                                    + " where r.type=1"
                                    + " and permission.resourceType=1"
                                    + " and permission.ownerType=? and "
                                    + "permission.ownerId=? and permission.resourceId=?", ownerType,
                            ownerId, functionResourceName);
                    if (CollectionUtils.isEmpty(_list)) {
                        ResourcePermission permission = new ResourcePermission();
                        permission.setOwnerId(ownerId);
                        permission.setOwnerType(ownerType);
                        permission.setResourceType(1);
                        // The stored id comes from the loaded resource, which was found by the
                        // same value.
                        permission.setResourceId(functionResource.getId());
                        save(permission);
                        //记录日志
                        logPermissionAddition(ownerId,ownerType,functionResource.getId());
                    }
                }
            }
        }
    }
    /**
     * 构建页面返回结果类
     * @param permissions 资源权限列表
     * @return 权限信息集合
     */
    public Set<Map<String,Object>> buildPermissionMaps(List<ResourcePermission> permissions){
        // A HashSet of maps compares by content, so two permissions producing identical maps
        // collapse into one entry.
        Set<Map<String,Object>> results=new HashSet<>();
        if(!CollectionUtils.isEmpty(permissions)){
            for(ResourcePermission permission:permissions){
                // Owner fields come from toPermissionMap, and the resource fields are added after
                // them.
                Map<String,Object> map=toPermissionMap(permission);
                map.put("id",permission.getResourceId());
                Resource resource=resourceService.getById(permission.getResourceId());
                map.put("name",resource.getName());
                String path=resource.getPath();
                // Only one leading slash is removed: "/sys/user" becomes "sys/user", while "//x"
                // becomes "/x".
                if(path.indexOf('/')==0){
                    path=path.substring(1);
                }
                map.put("path",path);
                map.put("requestType",resource.getRequestType());
                // type holds the permission's resourceType, not a field of the resource.
                map.put("type",permission.getResourceType());
                results.add(map);
            }
        }
        return results;
    }

    /**
     * 记录删除所有菜单权限的日志
     * @param resource 菜单资源
     */
    @Transactional
    public void logDeleteAllMenuPermissions(Resource resource){
        // The acting staff is read before the null check. A null resource writes nothing.
        Staff current=AuthInfoUtil.getStaff();
        if(resource!=null){
            StringBuilder log=new StringBuilder();
            log.append(current.getName()).append("(").append(current.getId()).append(")")
                    .append("删除了").append(resource.getName()).append("(").append(resource.getId()).append(")")
                    .append("【").append("菜单").append("】").append("的所有资源权限记录");
            // Record type "1", the removal code used elsewhere in this class.
            LoggerBox.BUSINESS_LOGGER.record("1",log.toString());
        }
    }

    /**
     * 记录删除所有restful资源权限的日志
     * @param resource restful资源
     */
    @Transactional
    public void logDeleteAllRestPermissions(RestResource resource){
        // Same pattern as the menu variant, labelled 资源 and built from a RestResource.
        Staff current=AuthInfoUtil.getStaff();
        if(resource!=null){
            StringBuilder log=new StringBuilder();
            log.append(current.getName()).append("(").append(current.getId()).append(")")
                    .append("删除了").append(resource.getName()).append("(").append(resource.getId()).append(")")
                    .append("【").append("资源").append("】").append("的所有资源权限记录");
            LoggerBox.BUSINESS_LOGGER.record("1",log.toString());
        }
    }

    /**
     * 记录删除权限的日志
     * @param ownerId 权限拥有者ID
     * @param ownerType 拥有者类型
     * @param resourceId 资源ID
     */
    @Transactional
    public void logPermissionDeletion(String ownerId, int ownerType, String resourceId){
        // The log line needs the resource's name, so a missing resource produces no line.
        Staff current=AuthInfoUtil.getStaff();
        Resource resource=resourceService.getById(resourceId);
        if(resource!=null){
            StringBuilder log=new StringBuilder();
            log.append(current.getName()).append("(").append(current.getId()).append(")")
                    .append("删除了").append(describeOwner(ownerId,ownerType)).append("的")
                    .append(resource.getName()).append("(").append(resource.getId()).append(")")
                    .append("【").append("菜单").append("】").append("权限");
            LoggerBox.BUSINESS_LOGGER.record("1",log.toString());
        }
    }

    /**
     * 记录增加权限的日志
     * @param ownerId 权限拥有者ID
     * @param ownerType 拥有者类型
     * @param resourceId 资源ID
     */
    public void logPermissionAddition(String ownerId, int ownerType, String resourceId){
        // Same shape as logPermissionDeletion with 新增了 and record type "0". No line is written for
        // an unknown resource.
        Staff current=AuthInfoUtil.getStaff();
        Resource resource=resourceService.getById(resourceId);
        if(resource!=null){
            StringBuilder log=new StringBuilder();
            log.append(current.getName()).append("(").append(current.getId()).append(")")
                    .append("新增了").append(describeOwner(ownerId,ownerType)).append("的")
                    .append(resource.getName()).append("(").append(resource.getId()).append(")")
                    .append("【").append("菜单").append("】").append("权限");
            LoggerBox.BUSINESS_LOGGER.record("0",log.toString());
        }
    }
    /**
     * 描述当前权限的拥有者
     * 例如：【用户】姓名(ID)
     * @param ownerId 拥有者ID
     * @param ownerType 拥有者类型
     * @return 拥有者描述
     */
    public String describeOwner(String ownerId, int ownerType){
        // An ownerType other than 0, 1 or 2 leaves the text empty.
        String owner="";
        switch (ownerType){
            case 0:
                // The name and id are read from the loaded entity with no null check, in each of
                // the three cases.
                Staff staff=staffService.getById(ownerId);
                owner="【"+"用户"+"】"+staff.getName()+"("+staff.getId()+")";
                break;
            case 1:
                Role role=roleService.getById(ownerId);
                owner="【"+"用户组"+"】"+role.getName()+"("+role.getId()+")";
                break;
            case 2:
                Department department=departmentService.getById(ownerId);
                owner="【"+"部门"+"】"+department.getName()+"("+department.getId()+")";
                break;
        }
        return  owner;
    }

    /**
     * Builds owner, ownType and ownId. An unknown ownerType leaves out only the owner key. The
     * name is loaded with get rather than getById.
     */
    protected Map<String, Object> toPermissionMap(ResourcePermission permission) {
        Map<String, Object> map = new HashMap<String, Object>();
        switch (permission.getOwnerType()) {
            case 0: {
                map.put("owner", staffService.get(permission.getOwnerId()).getName() + "(用户)");
                break;
            }
            case 1: {
                map.put("owner", roleService.get(permission.getOwnerId()).getName() + "(用户组)");
                break;
            }
            case 2: {
                map.put("owner", departmentService.get(permission.getOwnerId()).getName() + "(部门)");
                break;
            }
        }
        map.put("ownType", permission.getOwnerType());
        map.put("ownId", permission.getOwnerId());
        return map;
    }
    /**
     * 保存资源过滤
     * @param filtrationResourcePermission 资源过滤信息
     */
    @Transactional
    public void saveResourceFiltration(FiltrationResourcePermission filtrationResourcePermission){
        // Old and new filtration ids are merged at the end so the exclusion cache covers both.
        List<String> oldResourceIds = new ArrayList<>();
        List<String> newResourceIds = new ArrayList<>();
        //记录现有的过滤资源
        List<?> _map = findBySql2Map(true, "select *  from sys_permission_filtration where staffId=?  ", filtrationResourcePermission.getStaffId());
        for (Object obj : _map) {
            Map<String, Object> map = (Map<String, Object>) obj;
            oldResourceIds.add(map.get("resourceid").toString());
        }
        // The staff's whole filtration set is replaced: every old row goes first and the submitted
        // ids are stored afresh.
        execNoResultSql("delete from sys_permission_filtration where staffId=?  ", filtrationResourcePermission.getStaffId());
        //记录日志
        Staff current = AuthInfoUtil.getStaff();
        StringBuilder log = new StringBuilder();
        log.append(current.getName()).append("(").append(current.getId()).append(")")
                .append("删除了").append(describeOwner(filtrationResourcePermission.getStaffId(), 0)).append("的所有菜单权限过滤");
        LoggerBox.BUSINESS_LOGGER.record("1", log.toString());
        // The ids arrive as one comma-separated string. Empty segments are skipped below, so
        // "a,,b" stores a and b.
        String[] filtrationScope = filtrationResourcePermission.getResourceId().split(",");
        // split never returns null, and an empty input gives one empty element that the check
        // below skips.
        if (filtrationScope != null && filtrationScope.length > 0) {
            for (String resourceId : filtrationScope) {
                if (!StringUtils.isEmpty(resourceId)) {
                    newResourceIds.add(resourceId);
                    FiltrationResourcePermission resourcePermission = new FiltrationResourcePermission();
                    resourcePermission.setResourceId(resourceId);
                    resourcePermission.setStaffId(filtrationResourcePermission.getStaffId());
                    // Each id is stored as its own row for the staff.
                    filtrationResourcePermissionService.save(resourcePermission);
                    //记录日志
                    logResourceFiltration(filtrationResourcePermission.getStaffId(), resourceId);
                }
            }
        }
        // The old and new resource ids are rebuilt together in the exclusion cache.
        oldResourceIds.addAll(newResourceIds);
        // Example: old {A} and new {B} pass A and B to excludeAuth, so the removed exclusion is
        // refreshed as well as the added one.
        AuthToRedis.excludeAuth(oldResourceIds.toArray(new String[0]));
    }
    /**
     * 展现过滤掉的菜单
     * @param staffId 用户ID
     * @param menuTypeId 应用类型ID
     */
    @Transactional
    public List<Map<String,Object>> listFilteredResourceMaps(String staffId, String menuTypeId){
        // Filtered resources of the staff limited to one menu type. The condition on r drops
        // filtration rows whose resource is missing.
        List<?> _list=findBySql2Map("select r.* from sys_permission_filtration f left join sys_resource r on f.resourceId=r.id " +
                " where f.staffId=? and r.menuTypeId=? ",new Object[]{staffId,menuTypeId});
        List<Resource> resources=MapToEntity.listMapToEntity(_list,Resource.class);
        // ResourceService turns the entities into page maps, with true passed as its second
        // argument.
        return resourceService.setResourceToMap(resources,true);
    }

    /**
     * 记录过滤权限的日志
     * @param staffId 权限拥有者ID
     * @param resourceId 资源ID
     */
    @Transactional
    public void logResourceFiltration(String staffId,String resourceId){
        // Same shape as logPermissionAddition, worded 过滤了 and always describing a staff owner.
        Staff current=AuthInfoUtil.getStaff();
        Resource resource=resourceService.getById(resourceId);
        if(resource!=null){
            StringBuilder log=new StringBuilder();
            log.append(current.getName()).append("(").append(current.getId()).append(")")
                    .append("过滤了").append(describeOwner(staffId,0)).append("的")
                    .append(resource.getName()).append("(").append(resource.getId()).append(")")
                    .append("【").append("菜单").append("】").append("权限");
            // Record type "0", the same code used for additions.
            LoggerBox.BUSINESS_LOGGER.record("0",log.toString());
        }
    }
}
