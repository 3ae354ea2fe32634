/*
 * Integration tests of ResourcePermissionService, run against the database and Redis that
 * PpTestBase supplies as jdbc and redis. Before each test, grants() builds a fresh department
 * tree, staff, roles and menu resources, then grants them to owners of type 0 (staff), 1 (role)
 * and 2 (department). Each test calls one service method and checks its result, the rows in
 * sys_resource_permission or sys_permission_filtration, the Redis hashes AUTH:RESOURCE_OWNERS_MAP
 * and AUTH:RESOURCE_EXCLUDE_MAP, or the business log lines that OutputCaptureExtension captures.
 * The helpers at the end build ids and filtrations, read grant rows back as
 * "resourceId:resourceType", and parse the cached owner lists.
 */
package com.bellerex.pp.permission.service;

import static com.bellerex.pp.permission.service.PermissionTestData.resource;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.alibaba.fastjson.JSONArray;
import com.bellerex.pp.PpTestBase;
import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.resource.domain.Resource;
import com.bellerex.pp.core.resource.service.ResourceService;
import com.bellerex.pp.core.role.domain.Role;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.permission.domain.FiltrationResourcePermission;
import com.bellerex.pp.permission.domain.ResourcePermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class ResourcePermissionServiceTest extends PpTestBase {
    /**
     * Prefix of the icon paths expected in the owner nodes, each followed by an icon file per
     * owner type.
     */
    private static final String ICONS = "/base/plugins/zTree_v3/metroStyle/img/";
    @Autowired
    private ResourcePermissionService service;
    @Autowired
    private ResourceService resourceService;

    /**
     * grants() assigns these before every test, so the tests see no shared state through them.
     */
    private Department a, b;
    private Staff s, t;
    private Role r;
    private Resource top, m1, m2, m3, m4, m5, m6, n1, f1;

    /**
     * Departments 总部 > 甲 > 甲一 and 总部 > 乙 > 乙一; staff ss in 甲一 (also granted 乙一), tt in 甲, uu in 乙;
     * role pt_r holds ss and uu, role pt_r2 holds uu. Menu top (type T) with children m1-m6 (type M), n1 (type N)
     * and function f1. Menu grants: ss top m1 m5 n1, tt top m6, pt_r top m2, pt_r2 top, 甲 top m3, 乙 top m4;
     * function grant ss f1; m5 is filtered out for ss.
     */
    @BeforeEach
    void grants() {
        a = department(ROOT_DEPT_ID, "甲");
        Department a1 = department(a.getId(), "甲一");
        b = department(ROOT_DEPT_ID, "乙");
        Department b1 = department(b.getId(), "乙一");
        s = staff(a1.getId(), "ss", "ss");
        t = staff(a.getId(), "tt", "tt");
        Staff u = staff(b.getId(), "uu", "uu");
        // Written straight to the table, this row links ss to 乙一 beyond ss's own department, so
        // department grants on 乙 reach ss in some queries and not in others.
        jdbc.update("insert into sys_department_permission (id, staffId, deptId) values ('pt_grant', ?, ?)", s.getId(), b1.getId());
        r = role("pt_r", s, u);
        Role r2 = role("pt_r2", u);
        // top has no parent and menu type T, so it is left out of every "M" listing even though
        // each owner holds it.
        top = resource(resourceService, null, "T", "top", 0, null, null);
        m1 = resource(resourceService, top.getId(), "M", "m1", 0, "GET", "/m1");
        m2 = resource(resourceService, top.getId(), "M", "m2", 0, "GET", "/m2");
        m3 = resource(resourceService, top.getId(), "M", "m3", 0, null, null);
        m4 = resource(resourceService, top.getId(), "M", "m4", 0, null, null);
        m5 = resource(resourceService, top.getId(), "M", "m5", 0, "GET", "/m5");
        m6 = resource(resourceService, top.getId(), "M", "m6", 0, null, null);
        n1 = resource(resourceService, top.getId(), "N", "n1", 0, null, null);
        // Resource type 1 marks f1 as a function; it is granted through saveFunctionPermissions,
        // and its grant row carries type 1.
        f1 = resource(resourceService, top.getId(), "M", "f1", 1, null, null);
        // The middle argument is the owner type: 0 for staff here, 1 for the roles below and 2 for
        // the departments.
        service.saveOwnerResourcePermissions(s.getId(), 0, ids(top, m1, m5, n1));
        service.saveOwnerResourcePermissions(t.getId(), 0, ids(top, m6));
        service.saveOwnerResourcePermissions(r.getId(), 1, ids(top, m2));
        service.saveOwnerResourcePermissions(r2.getId(), 1, ids(top));
        service.saveOwnerResourcePermissions(a.getId(), 2, ids(top, m3));
        service.saveOwnerResourcePermissions(b.getId(), 2, ids(top, m4));
        service.saveFunctionPermissions(s.getId(), 0, ids(f1));
        // Filters m5 for ss, which puts "[GET]/api/m5" into the exclusion cache and hides m5 from
        // the staff's menu listing.
        filter(m5.getId());
    }

    @Test
    void menusOfAStaffByMenuTypeComeFromOwnRoleAndDepartmentGrantsLessFiltered() {
        // For ss: m1 comes from its own grant, m2 from role pt_r, m3 from 甲 above its department
        // 甲一, and m4 from 乙 above the granted 乙一. m5 is filtered, n1 has menu type N, and f1 is a
        // function grant, so none of the three is listed.
        assertThat(service.listResourcesByStaffAndMenuType(s, null, "M")).extracting(Resource::getName)
                .containsExactly("m1", "m2", "m3", "m4");
        // The second argument narrows the same set to m2 only; for tt below, "6" leaves m6.
        assertThat(service.listResourcesByStaffAndMenuType(s, "2", "M")).extracting(Resource::getName).containsExactly("m2");
        assertThat(service.listResourcesByStaffAndMenuType(t, null, "M")).extracting(Resource::getName).containsExactly("m3", "m6");
        assertThat(service.listResourcesByStaffAndMenuType(t, "6", "M")).extracting(Resource::getName).containsExactly("m6");
        // A null staff gives an empty list rather than an error.
        assertThat(service.listResourcesByStaffAndMenuType(null, null, "M")).isEmpty();
    }

    @Test
    void menusOfAStaffByParentCountOwnDepartmentsOnlyAndNoFiltration() {
        // Unlike the menu-type listing, m5 is listed here despite its filtration, and n1 is listed
        // whatever its menu type. m4 is missing because 乙 is reached only through the granted 乙一,
        // not through ss's own department.
        assertThat(service.listResourcesByStaffAndPid(s, top.getId())).extracting(Resource::getName)
                .containsExactly("m1", "m2", "m3", "m5", "n1");
        // A null parent id lists the top-level menus.
        assertThat(service.listResourcesByStaffAndPid(s, null)).extracting(Resource::getName).containsExactly("top");
        assertThat(service.listResourcesByStaffAndPid(t, top.getId())).extracting(Resource::getName).containsExactly("m3", "m6");
        assertThat(service.listResourcesByStaffAndPid(t, null)).extracting(Resource::getName).containsExactly("top");
    }

    @Test
    void menusAndPermissionsOfAnOwnerAreItsDirectGrants() {
        // Only direct staff grants count here: m5 is listed although it is filtered, while m2, m3
        // and m4, which come through the role and departments, are not.
        assertThat(service.listResourcesByOwnerAndMenuType(s.getId(), 0, "M")).extracting(Resource::getName).containsExactly("m1", "m5");
        // An empty owner id matches no grant.
        assertThat(service.listResourcesByOwnerAndMenuType("", 0, "M")).isEmpty();
        // The last argument selects the resource type, 0 for menus and 1 for functions; the role's
        // two menu rows come back top first, then m2.
        assertThat(service.listResourcePermissionsByOwner(r.getId(), 1, 0))
                .extracting(ResourcePermission::getOwnerId, ResourcePermission::getOwnerType, ResourcePermission::getResourceId, ResourcePermission::getResourceType)
                .containsExactly(tuple(r.getId(), 1, top.getId(), 0), tuple(r.getId(), 1, m2.getId(), 0));
        assertThat(service.listResourcePermissionsByOwner(s.getId(), 0, 1)).extracting(ResourcePermission::getResourceId).containsExactly(f1.getId());
    }

    @Test
    void ownerNodesOfAResourceAreTheStaffsOwnRolesDepartmentsAndItself() {
        // The owners of top that concern ss: role pt_r, which holds ss (pt_r2 holds only uu);
        // department 甲 above ss's department; 乙 above the granted 乙一; and ss itself. ownerType
        // comes back as a string.
        assertThat(service.listResourceOwnerNodes(top.getId(), s)).containsExactlyInAnyOrder(
                Map.of("ownerType", "1", "id", r.getId(), "name", "pt_r", "icon", ICONS + "group.png"),
                Map.of("ownerType", "2", "id", a.getId(), "name", "甲", "icon", ICONS + "division.png"),
                Map.of("ownerType", "2", "id", b.getId(), "name", "乙", "icon", ICONS + "division.png"),
                Map.of("ownerType", "0", "id", s.getId(), "name", "ss", "icon", ICONS + "user.png"));
    }

    @Test
    void staffHoldingAResourceDirectlyThroughRolesAndDepartmentSubtrees() {
        // m2 is held by role pt_r, whose members are ss and uu.
        assertThat(service.listStaffsByResource(m2.getId(), null)).extracting(Staff::getLoginName).containsExactlyInAnyOrder("ss", "uu");
        // m3 is held by 甲, which reaches tt in 甲 and ss in 甲一 below it.
        assertThat(service.listStaffsByResource(m3.getId(), null)).extracting(Staff::getLoginName).containsExactlyInAnyOrder("ss", "tt");
        service.saveOwnerResourcePermissions(ROOT_DEPT_ID, 2, ids(m6));
        // A grant on the root department reaches staff in every department under it, so uu joins
        // ss and tt.
        assertThat(service.listStaffsByResource(m6.getId(), null)).extracting(Staff::getLoginName).containsExactlyInAnyOrder("ss", "tt", "uu");
        // Every staff can reach top, and the second argument narrows the result to tt.
        assertThat(service.listStaffsByResource(top.getId(), "t")).extracting(Staff::getLoginName).containsExactly("tt");
        assertThat(service.listStaffsByResource("none", null)).isEmpty();
        Resource m7 = resource(resourceService, top.getId(), "M", "m7", 0, null, null);
        service.saveOwnerResourcePermissions(department(ROOT_DEPT_ID, "丙").getId(), 2, ids(m7));
        // A department with no staff gives no holders, even though it holds m7.
        assertThat(service.listStaffsByResource(m7.getId(), null)).isEmpty();
    }

    @Test
    void deletingGrantsRemovesMenuAndFunctionRowsOfTheOwnerAndLogsThem(CapturedOutput output) {
        // ids maps the null to "none", an id that matches no row, so the call still deletes m1 and
        // f1.
        service.deleteResourcePermissions(s.getId(), 0, ids(m1, f1, null));
        // One call removes menu and function rows alike; the owner's other menu grants stay.
        assertThat(grantsOf(s)).containsExactlyInAnyOrder(top.getId() + ":0", m5.getId() + ":0", n1.getId() + ":0");
        // The delete is logged with code 1 and names the operator (ADMIN_ID), the owner and the
        // resource.
        assertThat(output).contains("[1] 系统管理员(" + ADMIN_ID + ")删除了【用户】ss(" + s.getId() + ")的m1(" + m1.getId() + ")【菜单】权限");
    }

    @Test
    void savingMenuGrantsReplacesThemLogsAndRebuildsTheOwnersCache(CapturedOutput output) {
        // m1's REST row (GET, service path "api", path "/m1") gives the hash field "[GET]/api/m1",
        // and only ss holds m1 directly.
        assertThat(owners("AUTH:RESOURCE_OWNERS_MAP", "[GET]/api/m1")).containsExactly("STAFF_" + s.getId());
        // The empty id is skipped, and ss's earlier menu grants (top, m1, m5, n1) are replaced by
        // m2 and m3.
        service.saveOwnerResourcePermissions(s.getId(), 0, new String[]{m2.getId(), "", m3.getId()});
        // The function grant on f1 survives, so saving menu grants replaces only resource type 0.
        assertThat(grantsOf(s)).containsExactlyInAnyOrder(m2.getId() + ":0", m3.getId() + ":0", f1.getId() + ":1");
        // A replace logs one code-1 line for removing all menu grants, then a code-0 line for each
        // grant added.
        assertThat(output).contains("[1] 系统管理员(" + ADMIN_ID + ")删除了【用户】ss(" + s.getId() + ")的所有菜单权限",
                "[0] 系统管理员(" + ADMIN_ID + ")新增了【用户】ss(" + s.getId() + ")的m3(" + m3.getId() + ")【菜单】权限");
        // After the save the cache lists no owner for m1, while m2 gains ss beside role pt_r.
        assertThat(owners("AUTH:RESOURCE_OWNERS_MAP", "[GET]/api/m1")).isEmpty();
        assertThat(owners("AUTH:RESOURCE_OWNERS_MAP", "[GET]/api/m2")).containsExactlyInAnyOrder("STAFF_" + s.getId(), "ROLE_" + r.getId());
    }

    @Test
    void functionGrantsAreAddedOnce(CapturedOutput output) {
        // f1 appears twice here and is saved again below; the null becomes "none".
        service.saveFunctionPermissions(t.getId(), 0, ids(f1, f1, null));
        service.saveFunctionPermissions(t.getId(), 0, ids(f1));
        // tt's menu grants top and m6 stay untouched, and f1 is stored once.
        assertThat(grantsOf(t)).containsExactlyInAnyOrder(top.getId() + ":0", m6.getId() + ":0", f1.getId() + ":1");
        // The add is logged once, with 【菜单】 even though f1 is a function.
        assertThat(output).containsOnlyOnce("新增了【用户】tt(" + t.getId() + ")的f1(" + f1.getId() + ")【菜单】权限");
    }

    @Test
    void permissionMapsAndOwnerDescriptionsNameEachOwnerType() {
        // The list holds 2 + 1 + 2 + 2 = 7 rows; the role's two rows are added twice.
        List<ResourcePermission> permissions = new ArrayList<>(service.listResourcePermissionsByOwner(r.getId(), 1, 0));
        permissions.addAll(service.listResourcePermissionsByOwner(s.getId(), 0, 1));
        permissions.addAll(service.listResourcePermissionsByOwner(a.getId(), 2, 0));
        permissions.addAll(service.listResourcePermissionsByOwner(r.getId(), 1, 0));
        // 7 rows give 5 maps, so a repeated owner and resource pair yields one map.
        assertThat(service.buildPermissionMaps(permissions)).hasSize(5).contains(
                permissionMap("pt_r(用户组)", 1, r.getId(), m2, 0),
                permissionMap("ss(用户)", 0, s.getId(), f1, 1),
                permissionMap("甲(部门)", 2, a.getId(), top, 0));
        assertThat(service.describeOwner(s.getId(), 0)).isEqualTo("【用户】ss(" + s.getId() + ")");
        assertThat(service.describeOwner(r.getId(), 1)).isEqualTo("【用户组】pt_r(" + r.getId() + ")");
        assertThat(service.describeOwner(a.getId(), 2)).isEqualTo("【部门】甲(" + a.getId() + ")");
        // Owner type 3 is none of the three known types, so the description is empty.
        assertThat(service.describeOwner(a.getId(), 3)).isEmpty();
    }

    @Test
    void savingAFiltrationReplacesItRebuildsTheExclusionCacheAndListsItByMenuType(CapturedOutput output) {
        // The filtration made in grants() lists ss as excluded from m5's REST key.
        assertThat(owners("AUTH:RESOURCE_EXCLUDE_MAP", "[GET]/api/m5")).containsExactly("STAFF_" + s.getId());
        // Ids are sent as one comma-separated string, and the empty item between them is skipped.
        filter(m1.getId() + ",," + n1.getId());
        // The new filtration replaces the old one, so the m5 row is gone and only m1 and n1
        // remain.
        assertThat(jdbc.queryForList("select resourceId from sys_permission_filtration where staffId=?", String.class, s.getId()))
                .containsExactlyInAnyOrder(m1.getId(), n1.getId());
        assertThat(owners("AUTH:RESOURCE_EXCLUDE_MAP", "[GET]/api/m5")).isEmpty();
        // The exclusion cache follows the table; n1 has no REST row, so only m1 gets a key.
        assertThat(owners("AUTH:RESOURCE_EXCLUDE_MAP", "[GET]/api/m1")).containsExactly("STAFF_" + s.getId());
        assertThat(output).contains("过滤了【用户】ss(" + s.getId() + ")的n1(" + n1.getId() + ")【菜单】权限");
        // n1 has menu type N, so only m1 is listed for "M".
        List<Map<String, Object>> filtered = service.listFilteredResourceMaps(s.getId(), "M");
        assertThat(filtered).singleElement().satisfies(map -> assertThat(map).containsEntry("id", m1.getId())
                .containsEntry("pid", top.getId()).containsEntry("path", "m1").containsEntry("isParent", false));
    }

    /**
     * Creates the role under the root department with the given staff as members.
     */
    private Role role(String name, Staff... members) {
        return role(ROOT_DEPT_ID, name, Arrays.stream(members).map(Staff::getId).toArray(String[]::new));
    }

    /**
     * Always filters for ss; resourceIds may hold several ids separated by commas.
     */
    private void filter(String resourceIds) {
        FiltrationResourcePermission filtration = new FiltrationResourcePermission();
        filtration.setStaffId(s.getId());
        filtration.setResourceId(resourceIds);
        service.saveResourceFiltration(filtration);
    }

    private static String[] ids(Resource... resources) {
        // A null entry becomes "none", so tests can pass an id that matches no resource.
        return Arrays.stream(resources).map(resource -> resource == null ? "none" : resource.getId()).toArray(String[]::new);
    }

    private List<String> grantsOf(Staff owner) {
        // Each grant row reads as "resourceId:resourceType", for example "<m1 id>:0", so menu and
        // function rows can be compared together.
        return jdbc.queryForList("select concat(resourceId, ':', resourceType) from sys_resource_permission where ownerId=?",
                String.class, owner.getId());
    }

    private List<Object> owners(String map, String restKey) {
        // The hash field holds a JSON array of owner keys such as "STAFF_" + staff id or "ROLE_" +
        // role id.
        return JSONArray.parseArray((String) redis.opsForHash().get(map, restKey));
    }

    private static Map<String, Object> permissionMap(String owner, int ownType, String ownId, Resource resource, int type) {
        Map<String, Object> map = new HashMap<>();
        map.put("owner", owner);
        map.put("ownType", ownType);
        map.put("ownId", ownId);
        map.put("id", resource.getId());
        map.put("name", resource.getName());
        // The expected path is the bare name, for example "m2", while the resource's own path is
        // "/m2".
        map.put("path", resource.getName());
        // requestType is expected to be null even for m2, which has a GET REST row.
        map.put("requestType", null);
        map.put("type", type);
        return map;
    }
}
