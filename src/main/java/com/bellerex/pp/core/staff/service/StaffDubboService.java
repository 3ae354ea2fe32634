/*
 * Declares staff operations for remote callers: paging by department, lookups by id or login name,
 * department lists, saving, tree loading, name search and password reset.
 */
package com.bellerex.pp.core.staff.service;

import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.view.Tree;
import com.bellerex.util.view.Page;

import java.util.List;

/**
 * 用户服务接口
 */
public interface StaffDubboService {

    Page get(Page page, String deptId);

    Staff get(String id);

    Staff getByLoginName(String loginName);

    List<String> getNameListOfStaffList(List<Staff> staffList);

    List<Staff> getStaffsByDeptId(String deptId);

    List<Staff> getListByDept(String deptId, boolean flag);

    Staff post(Staff staff);

    /**
     * Unlike the role trees, these nodes come back as Tree objects.
     */
    List<Tree> lazyTree(String id, String deptState, Staff currentStaff, String deptLoadType, String levelNum);

    List<Staff> searchStaff(String name);

    void resetPassword(String id);

    List<Staff> getStaffByDept(String deptId);
}
