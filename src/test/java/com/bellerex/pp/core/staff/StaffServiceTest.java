/*
 * Calls StaffService directly against a fixture in which zhang is a direct member of research and
 * li belongs to its frontEnd subdepartment. The tests cover lookup by login name, mobile or email,
 * the administrator, name lists, direct and subdepartment membership, name search, credential
 * checks and paged search by role name within a department subtree.
 */
package com.bellerex.pp.core.staff;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.pp.PpTestBase;
import com.bellerex.pp.core.role.domain.Role;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.util.view.Page;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StaffServiceTest extends PpTestBase {

    private String research;
    private String zhang;
    private String li;

    @BeforeEach
    void departmentsWithStaff() {
        research = department(ROOT_DEPT_ID, "研发部").getId();
        zhang = staff(research, "zhangsan", "张三").getId();
        li = staff(department(research, "前端组").getId(), "lisi", "李四").getId();
    }

    @Test
    void byLoginNameMobileOrEmailOfUndeletedStaff() {
        // getByLoginName matches any of login name, mobile or email, but only for staff not marked
        // deleted.
        jdbc.update("update sys_staff set mobile='13800000000', email='zhang@example.com' where id=?", zhang);
        for (String key : List.of("zhangsan", "13800000000", "zhang@example.com")) {
            assertThat(staffService.getByLoginName(key).getId()).isEqualTo(zhang);
        }
        jdbc.update("update sys_staff set deleted=1 where id=?", zhang);
        assertThat(staffService.getByLoginName("zhangsan")).isNull();
    }

    @Test
    void administrator() {
        assertThat(staffService.getAdministrator()).extracting(Staff::getId, Staff::getLoginName).containsExactly(ADMIN_ID, "admin");
    }

    @Test
    void namesOfAStaffListOrNullForAnEmptyListOrAMissingStaff() {
        Staff first = staffService.get(zhang);
        assertThat(staffService.getNameListOfStaffList(List.of(first, staffService.get(li)))).containsExactly("张三", "李四");
        // The result is null rather than an empty list, both for an empty input and when any
        // element is null.
        assertThat(staffService.getNameListOfStaffList(List.of())).isNull();
        assertThat(staffService.getNameListOfStaffList(Arrays.asList(first, null))).isNull();
    }

    @Test
    void staffOfADepartmentDirectlyOrOfItsSubDepartments() {
        // A deleted direct member of research must not be returned.
        jdbc.update("update sys_staff set deleted=1 where id=?", staff(research, "wangwu", "王五").getId());
        assertThat(staffService.getStaffsByDeptId(research)).extracting(Staff::getId).containsExactly(zhang);
        // The root department has no direct members of its own, so the result is empty.
        assertThat(staffService.getStaffsByDeptId(ROOT_DEPT_ID)).isEmpty();
        // false returns direct members only; true returns members of subdepartments only, without
        // research's own staff.
        assertThat(staffService.getListByDept(research, false)).extracting(Staff::getId).containsExactly(zhang);
        assertThat(staffService.getListByDept(research, true)).extracting(Staff::getId).containsExactly(li);
    }

    @Test
    void searchByNameWithTheCallersWildcardsLeavesOutTheAdministrator() {
        // The caller supplies the % wildcards; the administrator is left out, so 管理员 finds
        // nothing.
        assertThat(staffService.searchStaff("%三%")).extracting(Staff::getId).containsExactly(zhang);
        assertThat(staffService.searchStaff("%管理员%")).isEmpty();
    }

    @Test
    void credentialCheckByLoginNameOrMobileAndPassword() {
        Staff staff = new Staff();
        staff.setLoginName("wangwu");
        staff.setMobile("13900000000");
        staff.setPassword("secret1");
        staff.setDepartmentId(research);
        // The staff is posted with a plain password, which get(login, password) then checks
        // against either the login name or the mobile.
        String wang = staffService.post(staff).getId();
        assertThat(staffService.get("wangwu", "secret1").getId()).isEqualTo(wang);
        assertThat(staffService.get("13900000000", "secret1").getId()).isEqualTo(wang);
        // The default password no longer matches once another one was set.
        assertThat(staffService.get("wangwu", "123456")).isNull();
    }

    @Test
    void pageSearchByRoleNameKeepsTheDepartmentSubtree() {
        String elsewhere = staff(department(ROOT_DEPT_ID, "市场部").getId(), "wangwu", "王五").getId();
        // elsewhere sits outside research, so only zhang may appear in the result even if the role
        // name matches for both.
        role(research, "经理", zhang, elsewhere);
        Page page = new Page();
        page.searchCondition = "[{\"searchPro\":\"r.name\",\"operator\":\"=\",\"value\":\"经理\"}]";
        // get(page, deptId) returns a Page with total and data filled in.
        Page found = staffService.get(page, research);
        assertThat(found.total).isEqualTo(1);
        assertThat((List<Staff>) found.data).extracting(Staff::getId).containsExactly(zhang);
        assertThat(((List<Staff>) found.data).get(0).getRoles()).extracting(Role::getName).containsExactly("经理");
    }
}
