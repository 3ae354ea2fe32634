/*
 * Exercises ResourceService against the database through jdbc and against a Redis hash that maps
 * each REST endpoint to the owners allowed to call it. Before each test a small menu tree is
 * posted under two menu types: root with users and roles below it, addUser below users, and a
 * separate top-level portal. users and addUser carry REST endpoints. Tests call posting, loading,
 * deleting, updating, sorting and the several tree builders, then read the tables or the hash
 * directly to see what the service wrote. Grants made through ResourcePermissionService feed both
 * the owner hash and the permission trees.
 */
package com.bellerex.pp.core.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.alibaba.fastjson.JSON;
import com.bellerex.pp.PpTestBase;
import com.bellerex.pp.core.resource.domain.Resource;
import com.bellerex.pp.core.resource.domain.ResourceMenuType;
import com.bellerex.pp.core.resource.domain.RestResource;
import com.bellerex.pp.core.resource.mapper.ResourceMenuTypeMapper;
import com.bellerex.pp.core.resource.service.ResourceService;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.permission.domain.FiltrationResourcePermission;
import com.bellerex.pp.permission.service.ResourcePermissionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ResourceServiceTest extends PpTestBase {
    /**
     * Hash field is "[METHOD]/servicePath/path". The value is a JSON array of owner keys such as
     * "STAFF_" plus a staff id, or "[]" when nobody is granted.
     */
    private static final String OWNERS = "AUTH:RESOURCE_OWNERS_MAP";

    @Autowired
    private ResourceService resourceService;
    @Autowired
    private ResourceMenuTypeMapper resourceMenuTypeMapper;
    @Autowired
    private ResourcePermissionService resourcePermissionService;

    private String app;
    private String web;
    private Resource root;
    private Resource users;
    private Resource addUser;
    private Resource roles;
    private Resource portal;

    @BeforeEach
    void menuTypesAndResources() {
        app = menuType(2);
        web = menuType(1);
        root = resource("系统管理", "0", app, 0, null, true);
        users = resource("用户管理", root.getId(), app, 0, "user", true, rest("GET", "api", "/user"));
        addUser = resource("新增用户", users.getId(), app, 1, null, false, rest("POST", "api", "/user"));
        roles = resource("角色管理", root.getId(), web, 0, null, false);
        portal = resource("门户", "0", web, 0, null, false);
    }

    /**
     * The returned id is the one the mapper insert filled into the object, so the insert must
     * generate and write back the key.
     */
    private String menuType(int orderCode) {
        ResourceMenuType menuType = new ResourceMenuType();
        menuType.setOrderCode(orderCode);
        resourceMenuTypeMapper.insert(menuType);
        return menuType.getId();
    }

    /**
     * A pid of "0" places the resource at the top level. Some tests pass empty pid and menuTypeId
     * to check how the service normalises them. The returned object is what post gives back, and
     * tests read its id and orderCode.
     */
    private Resource resource(String name, String pid, String menuTypeId, int type, String path, boolean shown, RestResource... rests) {
        Resource resource = new Resource();
        resource.setName(name);
        resource.setPid(pid);
        resource.setMenuTypeId(menuTypeId);
        resource.setType(type);
        resource.setPath(path);
        resource.setShFShow(shown);
        resource.setRestResource(new ArrayList<>(Arrays.asList(rests)));
        return resourceService.post(resource);
    }

    private static RestResource rest(String requestType, String servicePath, String path) {
        RestResource rest = new RestResource();
        rest.setRequestType(requestType);
        rest.setServicePath(servicePath);
        rest.setPath(path);
        return rest;
    }

    private Map<String, Object> row(Resource resource) {
        // Raw column map, so values appear exactly as stored, for example null for an emptied
        // menuTypeId.
        return jdbc.queryForMap("select * from sys_resource where id=?", resource.getId());
    }

    private List<String> restRows(Resource resource) {
        // Joins method, servicePath and path without separators, so GET, api, /user reads
        // "GETapi/user".
        return jdbc.queryForList("select concat(requestType,servicePath,path) from sys_rest_resource where resourceId=?", String.class, resource.getId());
    }

    private void grantToAdmin(Resource... resources) {
        // Grants the resources to the administrator with owner type 0. After such a grant, the
        // endpoints of those resources list "STAFF_" plus the admin id in the owner hash.
        resourcePermissionService.saveOwnerResourcePermissions(ADMIN_ID, 0,
                Arrays.stream(resources).map(Resource::getId).toArray(String[]::new));
    }

    private static Map<String, Object> node(List<Map<String, Object>> nodes, Resource resource) {
        // Returns null when no node has the resource's id, so isNotNull asserts that the resource
        // is present.
        return nodes.stream().filter(node -> resource.getId().equals(node.get("id"))).findFirst().orElse(null);
    }

    @Test
    void postStoresOneLeadingSlashOrdersAfterSiblingsAndCachesItsRestKeys() {
        Resource loose = resource("游离", "", "", 0, "/free", false, rest("PUT", "api", "/free"));

        assertThat(row(users)).containsEntry("path", "/user").containsEntry("orderCode", 1).containsEntry("createStaffID", ADMIN_ID);
        assertThat(row(roles)).containsEntry("orderCode", 2).containsEntry("pid", root.getId());
        assertThat(row(loose)).containsEntry("pid", "0").containsEntry("menuTypeId", null).containsEntry("path", "/free")
                .containsEntry("orderCode", portal.getOrderCode() + 1);
        assertThat(portal.getOrderCode()).isEqualTo(root.getOrderCode() + 1);
        assertThat(restRows(users)).containsExactly("GETapi/user");
        assertThat(redis.opsForHash().entries(OWNERS)).containsEntry("[GET]/api/user", "[]").containsEntry("[PUT]/api/free", "[]");
    }

    @Test
    void getLoadsRestRowsAndTheMenuLookupMatchesMenusOnly() {
        assertThat(resourceService.get(users.getId()).getRestResource()).extracting(RestResource::getPath).containsExactly("/user");
        assertThat(resourceService.get("")).isNull();
        Resource menu = resourceService.getMenuResourceById(users.getId());
        assertThat(menu.getName()).isEqualTo("用户管理");
        assertThat(menu.getRestResource()).extracting(RestResource::getRequestType).containsExactly("GET");
        assertThat(resourceService.getMenuResourceById(addUser.getId())).isNull();
        assertThat(resourceService.getMenuResourceById("none")).isNull();
    }

    @Test
    void childrenAndMenuTypesFollowTheirOrder() {
        assertThat(resourceService.getChildren(root.getId())).extracting(Resource::getId).containsExactly(users.getId(), roles.getId());
        assertThat(resourceService.getChildren("")).extracting(Resource::getId).containsSubsequence(root.getId(), portal.getId());
        assertThat(resourceService.getMenuTypeList()).extracting(ResourceMenuType::getId).containsSubsequence(web, app);
        jdbc.update("delete from sys_resource_menu_type");
        assertThat(resourceService.getMenuTypeList()).isNull();
    }

    @Test
    void delRefusesParentsAndEmptyIdsAndRemovesEverythingOfALeaf() {
        grantToAdmin(addUser, users);
        resourcePermissionService.saveResourceFiltration(filtration(addUser));
        jdbc.update("insert into sys_oauth_client_permission (id, resourceId) values ('client-grant', ?)", addUser.getId());
        assertThat(redis.opsForHash().get(OWNERS, "[POST]/api/user")).isEqualTo("[\"STAFF_" + ADMIN_ID + "\"]");

        // Return codes: users (has a child) gives 1, an empty id gives 2, and the unknown "none"
        // gives 1. Root keeps both children afterwards, so none of these calls removed anything.
        assertThat(resourceService.del(users.getId())).isOne();
        assertThat(resourceService.del("")).isEqualTo(2);
        assertThat(resourceService.del("none")).isOne();
        assertThat(resourceService.getChildren(root.getId())).hasSize(2);

        // Deleting the leaf returns 0 and removes its REST rows, its grant, its filtration and
        // client rows and its hash field. The admin's grant on users is left untouched.
        assertThat(resourceService.del(addUser.getId())).isZero();
        assertThat(resourceService.getChildren(users.getId())).isEmpty();
        assertThat(restRows(addUser)).isEmpty();
        assertThat(jdbc.queryForList("select resourceId from sys_resource_permission where ownerId=?", String.class, ADMIN_ID))
                .containsExactly(users.getId());
        assertThat(jdbc.queryForObject("select count(*) from sys_permission_filtration where resourceId=?", Integer.class, addUser.getId())
                + jdbc.queryForObject("select count(*) from sys_oauth_client_permission where resourceId=?", Integer.class, addUser.getId()))
                .isZero();
        assertThat(redis.opsForHash().hasKey(OWNERS, "[POST]/api/user")).isFalse();
    }

    private static FiltrationResourcePermission filtration(Resource resource) {
        FiltrationResourcePermission filtration = new FiltrationResourcePermission();
        filtration.setStaffId(ADMIN_ID);
        filtration.setResourceId(resource.getId());
        return filtration;
    }

    @Test
    void updateCopiesTheFormReplacesRestRowsAndRebuildsTheirOwners() {
        grantToAdmin(users);
        Resource form = new Resource();
        form.setId(users.getId());
        form.setName("用户列表");
        form.setPid("");
        form.setMenuTypeId("");
        form.setPath("users");
        form.setType(0);
        form.setRestResource(Arrays.asList(rest("GET", "api", "/users"), rest("DELETE", "api", "/users")));
        resourceService.update(form);

        assertThat(row(users)).containsEntry("name", "用户列表").containsEntry("pid", "0").containsEntry("menuTypeId", null)
                .containsEntry("path", "/users").containsEntry("createStaffID", ADMIN_ID).containsEntry("orderCode", 1);
        assertThat(restRows(users)).containsExactlyInAnyOrder("GETapi/users", "DELETEapi/users");
        assertThat(redis.opsForHash().entries(OWNERS)).doesNotContainKey("[GET]/api/user")
                .containsEntry("[GET]/api/users", "[\"STAFF_" + ADMIN_ID + "\"]").containsEntry("[DELETE]/api/users", "[\"STAFF_" + ADMIN_ID + "\"]");
    }

    @Test
    void sortNumbersTheGivenIdsFromZero() {
        resourceService.sort(new String[]{roles.getId(), "none", users.getId()});
        assertThat(resourceService.getChildren(root.getId())).extracting(Resource::getId, Resource::getOrderCode)
                .containsExactly(tuple(roles.getId(), 0), tuple(users.getId(), 2));
    }

    @Test
    void lazyTreeByParentByNameAndByMenuType() {
        Resource loose = resource("游离", "", "", 0, null, false);
        List<Map<String, Object>> roots = resourceService.lazyTree(null, null, null);
        assertThat(node(roots, loose)).isNotNull();
        Map<String, Object> top = node(roots, root);
        assertThat(top).containsEntry("isParent", true).containsEntry("open", false).containsEntry("parentResource", null).containsEntry("path", "");
        assertThat(((ResourceMenuType) top.get("menuType")).getId()).isEqualTo(app);
        List<Map<String, Object>> children = resourceService.lazyTree(root.getId(), null, null);
        assertThat(children).extracting("id", "path", "isParent").containsExactly(tuple(users.getId(), "user", true), tuple(roles.getId(), "", false));
        assertThat(((Resource) children.get(0).get("parentResource")).getId()).isEqualTo(root.getId());
        assertThat(children.get(1)).doesNotContainKey("open");

        assertThat(resourceService.lazyTree(null, "用户", null)).extracting(node -> node.get("id"), node -> node.get("open"))
                .containsExactlyInAnyOrder(tuple(root.getId(), true), tuple(users.getId(), true), tuple(addUser.getId(), null));
        assertThat(resourceService.lazyTree(null, null, web)).extracting("id").containsExactly(portal.getId());
        assertThat(resourceService.lazyTree(root.getId(), null, web)).extracting("id").containsExactly(roles.getId());
        assertThat(resourceService.lazyTree(null, "新增", app)).extracting(node -> node.get("id"), node -> node.get("open"))
                .containsExactlyInAnyOrder(tuple(users.getId(), true), tuple(addUser.getId(), null));
    }

    @Test
    void permissionTreeShowsTheAdministratorEverythingAndAStaffItsGrants() {
        Staff admin = staffService.getById(ADMIN_ID);
        assertThat(resourceService.permissionTree(admin, null, null)).extracting("id").containsExactlyInAnyOrder(root.getId(), users.getId());
        assertThat(resourceService.permissionTree(admin, "管理", null)).extracting("id").containsExactlyInAnyOrder(root.getId(), users.getId(), roles.getId());
        assertThat(resourceService.permissionTree(admin, "管理", app)).extracting("id").containsExactlyInAnyOrder(root.getId(), users.getId());
        assertThat(resourceService.permissionTree(admin, null, web)).extracting("id").containsExactlyInAnyOrder(roles.getId(), portal.getId());

        Staff staff = staff(ROOT_DEPT_ID, "granted", "granted");
        resourcePermissionService.saveOwnerResourcePermissions(staff.getId(), 0, new String[]{users.getId()});
        assertThat(resourceService.permissionTree(staff, null, app)).extracting("id", "open").containsExactly(tuple(users.getId(), false));
        ((MockHttpServletRequest) ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest()).addParameter("open", "true");
        assertThat(resourceService.permissionTree(staff, null, app)).extracting("id", "open").containsExactly(tuple(users.getId(), true));
        assertThat(resourceService.permissionTree(staff, null, web)).isEmpty();
    }

    @Test
    void permissionLazyTreeListsTheAdministratorsMenusAndAStaffsGrantsAsJson() {
        Staff admin = staffService.getById(ADMIN_ID);
        assertThat(JSON.parseArray(resourceService.permissionLazyTree(admin, null), Resource.class)).extracting(Resource::getId)
                .containsSubsequence(root.getId(), portal.getId());
        assertThat(JSON.parseArray(resourceService.permissionLazyTree(admin, root.getId()))).extracting("id", "isParent", "path")
                .containsExactly(tuple(users.getId(), true, "user"), tuple(roles.getId(), false, ""));
        assertThat(resourceService.permissionLazyTree(admin, users.getId())).isEmpty();

        Staff staff = staff(ROOT_DEPT_ID, "granted", "granted");
        Resource loose = resource("游离", "", "", 0, null, false);
        resourcePermissionService.saveOwnerResourcePermissions(staff.getId(), 0, new String[]{roles.getId(), addUser.getId(), loose.getId()});
        assertThat(JSON.parseArray(resourceService.permissionLazyTree(staff, root.getId()), Resource.class)).extracting(Resource::getName)
                .containsExactly("角色管理");
        assertThat(JSON.parseArray(resourceService.permissionLazyTree(staff, null), Resource.class)).extracting(Resource::getName)
                .containsExactly("游离");
        assertThat(resourceService.permissionLazyTree(staff, portal.getId())).isEmpty();
    }

    @Test
    void getAllParentWalksUpToTheRoot() {
        assertThat(resourceService.getAllParent(addUser, new ArrayList<>())).extracting("id", "open", "nodetype")
                .containsExactly(tuple(addUser.getId(), true, "menu"), tuple(users.getId(), true, "menu"), tuple(root.getId(), true, "menu"));
    }

    @Test
    void treeNestsChildrenOfTheMenuType() {
        Resource top = resourceService.tree(null, null).stream().filter(resource -> resource.getId().equals(root.getId())).findFirst().get();
        assertThat(top.getIsParent()).isTrue();
        assertThat(top.getChildrenMenu()).extracting(Resource::getId).containsExactly(users.getId(), roles.getId());
        assertThat(top.getChildrenMenu().get(0).getChildrenMenu()).extracting(Resource::getId).containsExactly(addUser.getId());

        List<Resource> apps = resourceService.tree(null, app);
        assertThat(apps).extracting(Resource::getId).containsExactly(root.getId());
        assertThat(apps.get(0).getChildrenMenu()).extracting(Resource::getId).containsExactly(users.getId());
        assertThat(resourceService.tree(root.getId(), web)).extracting(Resource::getId, Resource::getIsParent).containsExactly(tuple(roles.getId(), null));
    }
}
