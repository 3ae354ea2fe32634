/*
 * Checks the Department contract: its JSON form after a save and reload through the department
 * service, its order inside a TreeSet, equality and hashing, and the parentNode flag. Departments
 * built by the private department helper get only a name and orderCode, so their ids stay null
 * unless a test sets one.
 */
package com.bellerex.pp.core.department.domain;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.pp.PpTestBase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DepartmentTest extends PpTestBase {

    @Test
    void jsonFormHoldsTheStoredFieldsAndLeavesOutNullsAndRuntimeOnes() {
        Department posted = new Department();
        posted.setName("研发部");
        posted.setType("1");
        posted.setParentId(ROOT_DEPT_ID);
        Department department = departmentService.get(departmentService.post(posted).getId());
        department.setIsParent(true);
        JSONObject json = new JSONObject(department.toJSONString());
        assertThat(json.keySet()).containsExactlyInAnyOrder("id", "deleted", "insertTime", "orderCode", "updateTime", "jCh",
                "levelNum", "name", "parentId", "parentIds", "parentNames", "type");
        assertThat(json.toMap()).containsEntry("id", department.getId()).containsEntry("name", "研发部").containsEntry("jCh", "yfb")
                .containsEntry("type", "1").containsEntry("levelNum", "1").containsEntry("parentId", ROOT_DEPT_ID)
                .containsEntry("parentIds", ROOT_DEPT_ID).containsEntry("parentNames", "总部").containsEntry("deleted", 0)
                .containsEntry("orderCode", 1).containsEntry("insertTime", department.getInsertTime());
    }

    @Test
    void departmentsOrderByOrderCodeAndEqualCodesStayApart() {
        Department b = department("b", 2);
        b.setId("b");
        Department c = department("c", 2);
        c.setId("c");
        Department a = department("a", 1);
        a.setId("a");
        TreeSet<Department> departments = new TreeSet<>(List.of(b, c, a));
        assertThat(departments).extracting(Department::getName).containsExactly("a", "b", "c");
        assertThat(b.compareTo(c)).isEqualTo(-c.compareTo(b));
        assertThat(departments.remove(b)).isTrue();
        assertThat(departments).containsExactly(a, c);
    }

    @Test
    void identityIsTheIdAlone() {
        Department stored = departmentService.getById(ROOT_DEPT_ID);
        Department renamed = departmentService.getById(ROOT_DEPT_ID);
        renamed.setName("renamed");
        Set<Department> departments = new HashSet<>(List.of(stored, renamed, department("a", 1), department("b", 2)));
        assertThat(departments).hasSize(2).contains(stored);
        assertThat(stored).isEqualTo(renamed).hasSameHashCodeAs(renamed).isNotEqualTo(department("a", 1));
    }

    @Test
    void parentNodeFlagIsTheExplicitOneElseTheChildCount() {
        Department department = department("a", 1);
        assertThat(department.parentNode()).isFalse();
        department.setChildDeptNum(3);
        assertThat(department.parentNode()).isTrue();
        department.setIsParent(false);
        assertThat(department.parentNode()).isFalse();
    }

    private static Department department(String name, int orderCode) {
        Department department = new Department();
        department.setName(name);
        department.setOrderCode(orderCode);
        return department;
    }
}
