/*
 * Tests the department service on a three-level chain built before each test: research under the
 * root, frontEnd under research and components under frontEnd. Results are checked against
 * sys_department rows, the child counters in sys_department_state, staff rows, grant rows and the
 * Redis owners map. The path columns parentIds, parentNames and levelNum, the ordering, soft
 * deletion and refusals are traced through create, rename, move and delete. Trees, searches,
 * paging and Excel export are checked both for admin and for a staff whose visible roots start at
 * its own department.
 */
package com.bellerex.pp.core.department;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;

import com.bellerex.pp.PpTestBase;
import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.department.domain.DeptAppend;
import com.bellerex.pp.core.resource.domain.Resource;
import com.bellerex.pp.core.resource.domain.RestResource;
import com.bellerex.pp.core.resource.service.ResourceService;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.permission.service.ResourcePermissionService;
import com.bellerex.pp.view.Tree;
import com.bellerex.util.view.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class DepartmentServiceTest extends PpTestBase {
    @Autowired
    private ResourceService resourceService;
    @Autowired
    private ResourcePermissionService resourcePermissionService;

    private Department research;
    private Department frontEnd;
    private Department components;

    @BeforeEach
    void buildTree() {
        research = department(ROOT_DEPT_ID, "研发中心");
        frontEnd = department(research.getId(), "前端部");
        components = department(frontEnd.getId(), "组件组");
    }

    /**
     * Each such staff has the login name deptstaff, which the paging test signs in as.
     */
    private Staff staffIn(Department department) {
        return staff(department.getId(), "deptstaff", "部门员工");
    }

    private Map<String, Object> row(String id) {
        return jdbc.queryForMap("select * from sys_department where id=?", id);
    }

    /**
     * Reads the per-department child counter that post and del keep.
     */
    private int childDeptNum(Department department) {
        return jdbc.queryForObject("select childDeptNum from sys_department_state where departmentId=?", Integer.class, department.getId());
    }

    private static List<String> ids(List<Department> departments) {
        return departments.stream().map(Department::getId).collect(Collectors.toList());
    }

    private List<Tree> lazyTree(String pid, Staff staff, String levelNum) {
        return departmentService.lazyDeptTreeService(pid, staff, levelNum);
    }

    private List<Object> searchTreeIds(Staff staff, String keyword) {
        return departmentService.searchTreeService(staff, ",", keyword).stream().map(node -> node.get("id")).collect(Collectors.toList());
    }

    /**
     * Flushes the workbook to bytes, closing the writer, and reads it back as rows of cells with
     * the header row first.
     */
    private static List<List<Object>> cells(ExcelWriter writer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.flush(out, true);
        return ExcelUtil.getReader(new ByteArrayInputStream(out.toByteArray())).read();
    }

    @Test
    void postSetsPathNamesLevelOrderStateAndAppendAndCountsTheChild() {
        Department secondFrontEnd = department(research.getId(), "前端二部");
        // Research sits one level below the root, so parentIds is just the root id and parentNames
        // is the root's name.
        assertThat(row(research.getId())).containsEntry("parentIds", ROOT_DEPT_ID).containsEntry("parentNames", "总部").containsEntry("levelNum", 1);
        // For components, parentIds lists ancestors nearest first (frontEnd, research, root),
        // while parentNames runs root first, joined by ->; levelNum 3 counts the steps from the
        // root, and orderCode 1 marks the first child.
        assertThat(row(components.getId())).containsEntry("parentId", frontEnd.getId())
                .containsEntry("parentIds", frontEnd.getId() + "," + research.getId() + "," + ROOT_DEPT_ID)
                .containsEntry("parentNames", "总部->研发中心->前端部").containsEntry("levelNum", 3)
                .containsEntry("jCh", "zjz").containsEntry("deleted", 0).containsEntry("orderCode", 1);
        // A second child of research takes the next code, 2, and research's counter rises to 2.
        assertThat(secondFrontEnd.getOrderCode()).isEqualTo(2);
        assertThat(childDeptNum(research)).isEqualTo(2);
        assertThat(childDeptNum(components)).isZero();
        // Each create writes one append row.
        assertThat(jdbc.queryForObject("select count(*) from sys_depappend where departmentId=?", Integer.class, components.getId())).isOne();

        int topOrder = jdbc.queryForObject("select max(orderCode) from sys_department where parentId is null", Integer.class);
        // An empty parentId is stored as null, with empty parentIds and level 0; such a department
        // is ordered after all existing top-level ones, at max plus 1.
        Department top = department("", "独立机构", "0");
        assertThat(row(top.getId())).containsEntry("parentId", null).containsEntry("parentIds", "")
                .containsEntry("levelNum", 0).containsEntry("orderCode", topOrder + 1);
    }

    @Test
    void getNamesTheParentAndOrganizationClimbsToTheNearestTypeZero() {
        assertThat(departmentService.get(components.getId()).getParentName()).isEqualTo("前端部");
        assertThat(departmentService.get(ROOT_DEPT_ID).getParentName()).isNull();
        Department top = department(null, "独立部门");
        // getRoot lists only departments without a parent.
        assertThat(ids(departmentService.getRoot())).contains(ROOT_DEPT_ID, top.getId()).doesNotContain(research.getId());

        Department institute = department(research.getId(), "研究院", "0");
        Department lab = department(institute.getId(), "实验室");
        // getOrganization climbs to the nearest type 0 department, the start one included:
        // components reaches the root, and lab stops at institute.
        assertThat(departmentService.getOrganization(components.getId()).getId()).isEqualTo(ROOT_DEPT_ID);
        assertThat(departmentService.getOrganization(lab.getId()).getId()).isEqualTo(institute.getId());
        assertThat(departmentService.getOrganization(institute.getId()).getId()).isEqualTo(institute.getId());
        // A type 1 department with no parent finds none and yields null.
        assertThat(departmentService.getOrganization(top.getId())).isNull();
    }

    @Test
    void childrenDescendantsAndTheirIdsLeaveDeletedDepartmentsOut() {
        Department secondFrontEnd = department(research.getId(), "前端二部");
        Department gone = department(research.getId(), "已撤销");
        assertThat(departmentService.del(new String[]{gone.getId()})).isTrue();

        // Without a flag, children come by orderCode descending, secondFrontEnd (2) before
        // frontEnd (1); the deleted one is absent.
        assertThat(ids(departmentService.getChild(research.getId()))).containsExactly(secondFrontEnd.getId(), frontEnd.getId());
        // "0" asks for the top-level departments.
        assertThat(ids(departmentService.getChild("0"))).contains(ROOT_DEPT_ID).doesNotContain(research.getId());
        // With false, the same children come in the reverse order; with true, the whole subtree
        // comes in any order.
        assertThat(ids(departmentService.getChild(research.getId(), false))).containsExactly(frontEnd.getId(), secondFrontEnd.getId());
        assertThat(ids(departmentService.getChild(research.getId(), true))).containsExactlyInAnyOrder(frontEnd.getId(), secondFrontEnd.getId(), components.getId());
        assertThat(ids(departmentService.getAllChild(research.getId()))).containsExactly(frontEnd.getId(), secondFrontEnd.getId(), components.getId());
        // The subtree ids leave out the starting department; a null start yields top-level ones.
        assertThat(departmentService.getAllChildIds(research.getId())).contains(frontEnd.getId(), secondFrontEnd.getId(), components.getId()).doesNotContain(research.getId());
        assertThat(departmentService.getAllChildIds(null)).contains(ROOT_DEPT_ID).doesNotContain(research.getId());
    }

    @Test
    void ancestorsRunNearestFirstAndAStaffStartsFromItsDepartment() {
        // Ancestors run nearest first; false keeps only the direct parent.
        assertThat(ids(departmentService.getParent(components.getId(), true))).containsExactly(frontEnd.getId(), research.getId(), ROOT_DEPT_ID);
        assertThat(ids(departmentService.getParent(components.getId(), false))).containsExactly(frontEnd.getId());
        // For the root, true gives an empty list but false gives null, so the two forms differ on
        // a department with no parent.
        assertThat(departmentService.getParent(ROOT_DEPT_ID, true)).isEmpty();
        assertThat(departmentService.getParent(ROOT_DEPT_ID, false)).isNull();
        assertThat(departmentService.getParentIds(components.getId())).containsExactly(frontEnd.getId(), research.getId(), ROOT_DEPT_ID);
        assertThat(departmentService.getParentIds(ROOT_DEPT_ID)).isEmpty();

        Staff staff = staffIn(components);
        // By staff, the list starts with the staff's own department; an unknown staff gives an
        // empty list.
        assertThat(ids(departmentService.getParentByStaff(staff.getId(), true))).containsExactly(components.getId(), frontEnd.getId(), research.getId(), ROOT_DEPT_ID);
        assertThat(ids(departmentService.getParentByStaff(staff.getId(), false))).containsExactly(components.getId());
        assertThat(departmentService.getParentByStaff("nosuchstaff", true)).isEmpty();
    }

    @Test
    void putRenamesIntoDescendantsAndStaffAndMovesUnderANewParent() {
        Staff staff = staffIn(frontEnd);
        // A second 前端部 with its own child checks that renaming frontEnd touches only its own
        // descendants, not those of a same-named department.
        Department namesake = department(department(ROOT_DEPT_ID, "前端部").getId(), "前端部一组");
        Department rename = new Department();
        rename.setId(frontEnd.getId());
        rename.setName("前端中心");
        rename.setParentId(research.getId());
        rename.setType("1");
        rename.setAppend(new DeptAppend());
        departmentService.put(rename);
        // The rename recomputes jCh from the new name and rewrites parentNames in each descendant.
        assertThat(row(frontEnd.getId())).containsEntry("name", "前端中心").containsEntry("jCh", "qdzx")
                .containsEntry("parentIds", research.getId() + "," + ROOT_DEPT_ID).containsEntry("parentNames", "总部->研发中心");
        assertThat(row(components.getId())).containsEntry("parentNames", "总部->研发中心->前端中心");
        assertThat(row(namesake.getId())).containsEntry("parentNames", "总部->前端部");
        // Staff in the renamed department get its new name copied into departmentName.
        assertThat(jdbc.queryForObject("select departmentName from sys_staff where id=?", String.class, staff.getId())).isEqualTo("前端中心");

        Department other = department(ROOT_DEPT_ID, "测试中心");
        Department move = new Department();
        move.setId(components.getId());
        move.setName("组件组");
        move.setParentId(other.getId());
        move.setType("1");
        departmentService.put(move);
        // Moving under another parent rebuilds parentIds and parentNames from the new parent's
        // chain.
        assertThat(row(components.getId())).containsEntry("parentId", other.getId())
                .containsEntry("parentIds", other.getId() + "," + ROOT_DEPT_ID).containsEntry("parentNames", "总部->测试中心");

        // An empty parentId moves it to the top, clearing parentId, parentIds and parentNames.
        move.setParentId("");
        departmentService.put(move);
        assertThat(row(components.getId())).containsEntry("parentId", null).containsEntry("parentIds", "").containsEntry("parentNames", "");
    }

    @Test
    void delIsRefusedWhileStaffRolesOrChildrenRemain() {
        Department withStaff = department(research.getId(), "有人部门");
        staffIn(withStaff);
        Department withRole = department(research.getId(), "有角色部门");
        role(withRole.getId(), "部门角色");
        // Each is refused for a different reason (a staff, a role, or the child components) and
        // keeps its name and deleted flag.
        for (Department department : List.of(withStaff, withRole, frontEnd)) {
            assertThat(departmentService.del(new String[]{department.getId()})).isFalse();
            assertThat(row(department.getId())).containsEntry("deleted", 0).containsEntry("name", department.getName());
        }
        // Research has three children, frontEnd plus the two added here, and its counter stays at
        // 3 after the refusals.
        assertThat(childDeptNum(research)).isEqualTo(3);
    }

    @Test
    void delSoftDeletesCountsDownAndDropsTheDepartmentGrantsFromTheOwnersCache() {
        RestResource rest = new RestResource();
        rest.setPath("/dept");
        rest.setRequestType("GET");
        rest.setServicePath("pp");
        Resource resource = new Resource();
        resource.setName("部门菜单");
        resource.setRestResource(List.of(rest));
        resourceService.post(resource);
        // Owner type 2 grants the menu to the department; the Redis owners map keys the grant as
        // the request type plus service path and path, and names the owner DEPT_ plus the id.
        resourcePermissionService.saveOwnerResourcePermissions(components.getId(), 2, new String[]{resource.getId()});
        assertThat(redis.opsForHash().get("AUTH:RESOURCE_OWNERS_MAP", "[GET]/pp/dept")).isEqualTo("[\"DEPT_" + components.getId() + "\"]");

        assertThat(departmentService.del(new String[]{components.getId()})).isTrue();
        // The soft delete appends ? to the name, lowers frontEnd's counter to 0, drops the grant
        // rows and leaves an empty owner list in the cache.
        assertThat(row(components.getId())).containsEntry("deleted", 1).containsEntry("name", "组件组?");
        assertThat(childDeptNum(frontEnd)).isZero();
        assertThat(jdbc.queryForObject("select count(*) from sys_resource_permission where ownerId=?", Integer.class, components.getId())).isZero();
        assertThat(redis.opsForHash().get("AUTH:RESOURCE_OWNERS_MAP", "[GET]/pp/dept")).isEqualTo("[]");
    }

    @Test
    void lazyTreeShowsAdminRootsOrGrantedRootsAndKeepsToTheLevelLimit() {
        Staff admin = staffService.getByLoginName("admin");
        // Without a pid, admin sees top-level departments, while the staff sees only its own
        // department, with research as its pid.
        assertThat(lazyTree(null, admin, null)).extracting(Tree::getId, Tree::getIsParent, Tree::getNodetype).contains(tuple(ROOT_DEPT_ID, true, "dept"));
        assertThat(lazyTree(null, staffIn(frontEnd), null)).extracting(Tree::getId, Tree::getPid, Tree::getIsParent).containsExactly(tuple(frontEnd.getId(), research.getId(), true));

        assertThat(lazyTree(research.getId(), admin, null)).extracting(Tree::getId, Tree::getIsParent).containsExactly(tuple(frontEnd.getId(), true));
        assertThat(lazyTree(research.getId(), admin, "3")).extracting(Tree::getId, Tree::getIsParent).containsExactly(tuple(frontEnd.getId(), true));
        // frontEnd is at level 2 and components at 3: with limit "2", frontEnd is shown as a leaf
        // and its children are not returned, while "3" or no limit keeps it expandable.
        assertThat(lazyTree(research.getId(), admin, "2")).extracting(Tree::getId, Tree::getIsParent).containsExactly(tuple(frontEnd.getId(), false));
        assertThat(lazyTree(frontEnd.getId(), admin, "2")).isEmpty();
    }

    @Test
    void searchTreeReturnsMatchesWithTheirAncestorsWithinTheAccessibleRoots() {
        Staff admin = staffService.getByLoginName("admin");
        // The match comes with every ancestor up to the root, whose pid is "0", so the tree can be
        // drawn from the top.
        assertThat(departmentService.searchTreeService(admin, ",", "组件")).extracting(node -> node.get("id"), node -> node.get("pid"))
                .containsExactlyInAnyOrder(tuple(ROOT_DEPT_ID, "0"), tuple(research.getId(), ROOT_DEPT_ID), tuple(frontEnd.getId(), research.getId()), tuple(components.getId(), frontEnd.getId()));
        Staff staff = staffIn(frontEnd);
        // A staff's search is confined to its own department and below, so research, which lies
        // above it, is not found.
        assertThat(searchTreeIds(staff, "前端")).containsExactly(frontEnd.getId());
        assertThat(searchTreeIds(staff, "研发")).isEmpty();
        assertThat(searchTreeIds(admin, "无此部门")).isEmpty();
    }

    @Test
    void sortGivesTheFirstIdTheHighestCode() {
        Department secondFrontEnd = department(research.getId(), "前端二部");
        Department thirdFrontEnd = department(research.getId(), "前端三部");
        // The id list starts with a comma; with these three ids, frontEnd, listed first, gets 4,
        // and getChild then returns the new order.
        departmentService.sort("," + frontEnd.getId() + "," + thirdFrontEnd.getId() + "," + secondFrontEnd.getId());
        assertThat(row(frontEnd.getId())).containsEntry("orderCode", 4);
        assertThat(ids(departmentService.getChild(research.getId()))).containsExactly(frontEnd.getId(), thirdFrontEnd.getId(), secondFrontEnd.getId());
    }

    @Test
    void exportExcelWritesThePickedIdsOrElseTheSearchCondition() {
        MockHttpServletRequest request = (MockHttpServletRequest) ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        // ck_ids on the current request picks the rows: a header, then name, parent name and path
        // for each department, in any order.
        request.setParameter("ck_ids", frontEnd.getId() + "," + components.getId());
        List<List<Object>> picked = cells(departmentService.exportExcel(new Page()));
        assertThat(picked.get(0)).containsExactly("部门名称", "父部门", "部门路径");
        assertThat(picked.subList(1, picked.size())).containsExactlyInAnyOrder(
                List.of("前端部", "研发中心", "总部->研发中心"), List.of("组件组", "前端部", "总部->研发中心->前端部"));

        request.removeParameter("ck_ids");
        Page page = new Page();
        // With no ck_ids, the page's search condition is used; here its quotes are HTML entities,
        // and only frontEnd matches.
        page.searchCondition = "[{&quot;searchPro&quot;:&quot;c.name&quot;,&quot;operator&quot;:&quot;like&quot;,&quot;value&quot;:&quot;前端&quot;}]";
        assertThat(cells(departmentService.exportExcel(page))).containsExactly(
                List.of("部门名称", "父部门", "部门路径"), List.of("前端部", "研发中心", "总部->研发中心"));
    }

    @Test
    void pageListsTheSubtreeWithParentNamesNarrowedBySearchCondition() {
        // The subtree of research leaves out research itself: frontEnd and components, each with
        // its parent's name under parentname.
        Page page = departmentService.get(new Page(), research.getId());
        assertThat(page.total).isEqualTo(2);
        assertThat((List<Map<String, Object>>) page.data).extracting(row -> row.get("name"), row -> row.get("parentname"))
                .containsExactlyInAnyOrder(tuple("前端部", "研发中心"), tuple("组件组", "前端部"));

        staffIn(research);
        signIn("deptstaff");
        Page ofSignedIn = new Page();
        ofSignedIn.pageSize = 1;
        // An empty id falls back to the signed-in staff's department, research here; total counts
        // both rows, while page size 1 returns one.
        departmentService.get(ofSignedIn, "");
        assertThat(ofSignedIn.total).isEqualTo(2);
        assertThat(ofSignedIn.data).hasSize(1);

        Page searched = new Page();
        // Filters on the parent's name, leaving only components.
        searched.searchCondition = "[{\"searchPro\":\"parent.name\",\"operator\":\"=\",\"value\":\"前端部\"}]";
        departmentService.get(searched, research.getId());
        assertThat(searched.total).isOne();
        assertThat((List<Map<String, Object>>) searched.data).extracting(row -> row.get("id")).containsExactly(components.getId());
    }

    @Test
    void searchByNameAccessibleDepartmentsAndNodesUpToAStopNode() {
        Department secondFrontEnd = department(research.getId(), "前端二部");
        // The caller supplies the % wildcards; matches come frontEnd first, then secondFrontEnd.
        assertThat(ids(departmentService.searchDept("%前端%"))).containsExactly(frontEnd.getId(), secondFrontEnd.getId());

        // Admin reaches top-level departments; a staff reaches only its own department.
        assertThat(ids(departmentService.getAccessDeptsByUser(staffService.getByLoginName("admin")))).contains(ROOT_DEPT_ID).doesNotContain(research.getId());
        assertThat(ids(departmentService.getAccessDeptsByUser(staffIn(components)))).containsExactly(components.getId());

        Set<Department> nodes = new HashSet<>();
        // Adds the start and its ancestors up to and including the stop node; a stop id not on the
        // chain makes it climb to the root.
        departmentService.addDeptsNodes(nodes, components.getId(), research.getId());
        assertThat(ids(List.copyOf(nodes))).containsExactlyInAnyOrder(components.getId(), frontEnd.getId(), research.getId());
        Set<Department> toTheTop = new HashSet<>();
        departmentService.addDeptsNodes(toTheTop, components.getId(), "nostop");
        assertThat(ids(List.copyOf(toTheTop))).containsExactlyInAnyOrder(components.getId(), frontEnd.getId(), research.getId(), ROOT_DEPT_ID);
    }
}
