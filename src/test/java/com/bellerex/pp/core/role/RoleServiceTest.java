/*
 * Exercises RoleService and StaffRoleService over a department chain dept, sub, grand below the
 * root, plus two staff members of dept, all created fresh before each test. Roles are made through
 * the role helper with their member staff ids. Tests then read sys_role, sys_roleappend,
 * sys_staffrole, sys_department_state and sys_resource_permission directly to check what the
 * services wrote. softDelete sets deleted=1 in place, bypassing the services, so tests can show
 * that readers skip such rows.
 */
package com.bellerex.pp.core.role;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.bellerex.pp.PpTestBase;
import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.role.domain.Role;
import com.bellerex.pp.core.role.domain.RoleAppend;
import com.bellerex.pp.core.role.service.StaffRoleService;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.util.view.Page;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RoleServiceTest extends PpTestBase {
    @Autowired
    private StaffRoleService staffRoleService;

    private Department dept;
    private Department sub;
    private Department grand;
    private Staff first;
    private Staff second;

    @BeforeEach
    void departmentsAndStaff() {
        dept = department(ROOT_DEPT_ID, "研发部");
        sub = department(dept.getId(), "前端部");
        grand = department(sub.getId(), "移动部");
        first = staff(dept.getId(), "first", "first");
        second = staff(dept.getId(), "second", "second");
    }

    private void softDelete(String table, String id) {
        jdbc.update("update " + table + " set deleted=1 where id=?", id);
    }

    /**
     * Reads the per-department role counter that post and delete maintain in sys_department_state.
     */
    private int childRoleNum(Department department) {
        return jdbc.queryForObject("select childRoleNum from sys_department_state where departmentId=?", Integer.class, department.getId());
    }

    @Test
    void postOrdersAfterEveryRoleAndKeepsAppendMembersAndDepartmentCount() {
        int max = jdbc.queryForObject("select coalesce(max(orderCode),0) from sys_role", Integer.class);
        Role lead = role(dept.getId(), "组长", first.getId(), second.getId());
        Role member = new Role();
        member.setName("组员");
        member.setDepartmentId(dept.getId());
        member.setAppend(new RoleAppend());
        roleService.post(member, null);

        assertThat(jdbc.queryForList("select concat(name,orderCode,deleted) from sys_role where departmentId=? order by orderCode",
                String.class, dept.getId())).containsExactly("组长" + (max + 1) + 0, "组员" + (max + 2) + 0);
        assertThat(jdbc.queryForList("select roleId from sys_roleappend where roleId in (?,?)", String.class, lead.getId(), member.getId()))
                .containsExactlyInAnyOrder(lead.getId(), member.getAppend().getRoleId());
        assertThat(jdbc.queryForList("select staffId from sys_staffrole where roleId=?", String.class, lead.getId()))
                .containsExactlyInAnyOrder(first.getId(), second.getId());
        assertThat(childRoleNum(dept)).isEqualTo(2);
    }

    @Test
    void rolesAndStaffOfEachOtherSkipDeletedRowsInOrder() {
        Staff left = staff(dept.getId(), "left", "left");
        Role lead = role(dept.getId(), "组长", second.getId(), left.getId(), first.getId());
        Role member = role(sub.getId(), "组员", first.getId());
        Role gone = role(dept.getId(), "旧组", first.getId());
        softDelete("sys_staff", left.getId());
        softDelete("sys_role", gone.getId());

        assertThat(roleService.get(lead.getId()).getStaffs()).extracting(Staff::getLoginName).containsExactly("first", "second");
        assertThat(roleService.getStaffList(lead.getId())).extracting(Staff::getId).containsExactly(first.getId(), second.getId());
        assertThat(roleService.getStaffIdList(lead.getId())).containsExactly(first.getId(), second.getId());
        assertThat(roleService.getListByStaff(first.getId())).extracting(Role::getName).containsExactly("组长", "组员");
        assertThat(roleService.getIdListByStaffId(first.getId())).containsExactly(lead.getId(), member.getId());
        assertThat(Arrays.asList(roleService.getStaffList(""), roleService.getStaffIdList(null), roleService.getListByStaff(""),
                roleService.getIdListByStaffId(null))).containsOnlyNulls();
    }

    @Test
    void putCopiesTheFormAndReplacesTheMembers() {
        Role lead = role(dept.getId(), "组长", first.getId());
        Role form = new Role();
        form.setId(lead.getId());
        form.setName("主管");
        roleService.put(form, new String[]{second.getId()});

        assertThat(jdbc.queryForMap("select name, departmentId, orderCode from sys_role where id=?", lead.getId()))
                .containsEntry("name", "主管").containsEntry("departmentId", dept.getId()).containsEntry("orderCode", lead.getOrderCode());
        assertThat(roleService.getStaffIdList(lead.getId())).containsExactly(second.getId());
    }

    @Test
    void deleteIsRefusedWhileMembersRemainThenSoftDeletesWithCounterAndGrants() {
        Role lead = role(dept.getId(), "组长", first.getId());
        Role other = role(dept.getId(), "组员");
        for (Object[] grant : new Object[][]{{lead.getId(), 1}, {other.getId(), 1}, {lead.getId(), 0}}) {
            jdbc.update("insert into sys_resource_permission (id, ownerId, ownerType, resourceId) values (?,?,?,'menu')",
                    UUID.randomUUID().toString().substring(0, 32), grant[0], grant[1]);
        }
        // Refused while lead still has a member, and both roles stay listed. Once the members are
        // cleared, delete soft-deletes the role, lowers the counter from 2 to 1 and removes only
        // lead's type-1 grant.
        assertThat(roleService.delete(new String[]{lead.getId()})).isFalse();
        assertThat(roleService.getRolesByDeptId(dept.getId())).hasSize(2);

        staffRoleService.saveRoleStaff(lead.getId(), null);
        assertThat(roleService.delete(new String[]{lead.getId()})).isTrue();
        assertThat(jdbc.queryForObject("select deleted from sys_role where id=?", Integer.class, lead.getId())).isOne();
        assertThat(childRoleNum(dept)).isOne();
        assertThat(jdbc.queryForList("select concat(ownerType,ownerId) from sys_resource_permission where resourceId='menu'", String.class))
                .containsExactlyInAnyOrder("1" + other.getId(), "0" + lead.getId());

        // With the counter forced to 0, deleting other still succeeds and the counter stays at 0
        // instead of going to -1.
        jdbc.update("update sys_department_state set childRoleNum=0 where departmentId=?", dept.getId());
        assertThat(roleService.delete(new String[]{other.getId()})).isTrue();
        assertThat(childRoleNum(dept)).isZero();
    }

    @Test
    void pageListsUndeletedRolesOfTheDepartmentSubtreeAndAllLists() {
        Role top = role(ROOT_DEPT_ID, "总部组");
        Role lead = role(dept.getId(), "研发组");
        Role front = role(sub.getId(), "前端一组");
        Role mobile = role(grand.getId(), "移动一组");
        softDelete("sys_role", role(sub.getId(), "前端旧一组").getId());

        Page page = roleService.get(new Page(), dept.getId());
        assertThat(page.total).isEqualTo(3);
        assertThat(page.data).extracting("id").containsExactly(mobile.getId(), front.getId(), lead.getId());
        assertThat(roleService.get(new Page(), ROOT_DEPT_ID).data).extracting("id")
                .containsSubsequence(mobile.getId(), front.getId(), lead.getId(), top.getId());

        Page search = new Page();
        search.searchCondition = "[{\"searchPro\":\"r.name\",\"operator\":\"like\",\"value\":\"一组\"}]";
        search.page = 2;
        search.pageSize = 1;
        roleService.get(search, dept.getId());
        assertThat(search.total).isEqualTo(2);
        assertThat(search.data).extracting("name").containsExactly("前端一组");

        List<Role> all = roleService.getAll();
        assertThat(all).extracting(Role::getId).containsSubsequence(mobile.getId(), front.getId(), lead.getId(), top.getId())
                .hasSize(roleService.get(new Page(), "").total);
        assertThat(all).extracting(Role::getDeleted).containsOnly(0);
    }

    @Test
    void lazyTreeListsDepartmentsThenTheirRoles() {
        Staff admin = staffService.getById(ADMIN_ID);
        Role lead = role(dept.getId(), "研发组");

        assertThat(roleService.lazyTree(null, null, admin, null)).filteredOn("id", ROOT_DEPT_ID)
                .extracting("nodetype", "isParent", "nocheck").containsExactly(tuple("dept", "true", "true"));
        assertThat(roleService.lazyTree(null, null, first, null)).extracting("id", "pid").containsExactly(tuple(dept.getId(), ROOT_DEPT_ID));
        assertThat(roleService.lazyTree(null, dept.getId(), admin, null)).extracting("id", "nodetype", "isParent")
                .containsExactly(tuple(sub.getId(), "dept", "true"), tuple(lead.getId(), "role", "false"));
        assertThat(roleService.lazyTree(null, ROOT_DEPT_ID, admin, "1")).extracting("id", "isParent")
                .containsExactly(tuple(dept.getId(), "false"));
        assertThat(roleService.lazyTree(null, sub.getId(), admin, "2")).isEmpty();
        assertThat(roleService.getRoleTreeNodyByDeptId(dept.getId())).extracting("id", "pid", "nodetype")
                .containsExactly(tuple(lead.getId(), dept.getId(), "role"));
    }

    @Test
    void searchTreeOpensTheDepartmentsAboveMatchingRolesOfTheSubtree() {
        Role front = role(sub.getId(), "前端一组");
        role(ROOT_DEPT_ID, "总部一组");
        role(dept.getId(), "研发二组");

        List<Map<String, Object>> nodes = roleService.searchTree(null, dept, "一组");
        assertThat(nodes).extracting("id", "nodetype").containsExactlyInAnyOrder(tuple(ROOT_DEPT_ID, "dept"), tuple(dept.getId(), "dept"),
                tuple(sub.getId(), "dept"), tuple(front.getId(), "role"));
        assertThat(nodes).filteredOn("nodetype", "dept").extracting("open").containsOnly("true");
        assertThat(nodes.get(3)).containsEntry("id", front.getId());
        assertThat(roleService.searchTree(null, dept, "无此组")).isEmpty();
    }

    @Test
    void searchRolesAndRolesOfADepartmentSkipDeletedRoles() {
        Role lead = role(dept.getId(), "研发组");
        Role member = role(dept.getId(), "研发一组");
        role(sub.getId(), "前端一组");
        softDelete("sys_role", role(dept.getId(), "研发旧组").getId());

        assertThat(roleService.searchRoles("研发%")).extracting(Role::getId).containsExactlyInAnyOrder(lead.getId(), member.getId());
        assertThat(roleService.getRolesByDeptId(dept.getId())).extracting(Role::getId).containsExactly(lead.getId(), member.getId());
    }

    @Test
    void uniquenessNameAllowsOnlyTheRolesOwnName() {
        Role lead = role(dept.getId(), "研发组");
        Role member = role(dept.getId(), "研发一组");

        assertThat(roleService.uniquenessName("测试组", null)).isTrue();
        assertThat(roleService.uniquenessName("研发组", "")).isFalse();
        assertThat(roleService.uniquenessName("研发组", lead.getId())).isTrue();
        assertThat(roleService.uniquenessName("研发组", member.getId())).isFalse();
        assertThat(roleService.uniquenessName("测试组", member.getId())).isTrue();
    }
}
