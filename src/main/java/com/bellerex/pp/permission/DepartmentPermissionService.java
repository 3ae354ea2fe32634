/*
 * Reads the departments explicitly granted to a staff through sys_department_permission and
 * returns them as Department entities.
 */
package com.bellerex.pp.permission;

import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.permission.domain.DeptPermission;
import com.bellerex.pp.permission.mapper.DeptPermissionMapper;
import com.bellerex.util.utils.MapToEntity;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 部门权限Service: the departments a staff is granted (sys_department_permission).
 */
@Service
public class DepartmentPermissionService extends BaseService<DeptPermissionMapper, DeptPermission> {

    /**
     * 用户被授权的部门(未删除)
     *
     * @param staffId 用户id
     * @return 部门列表
     */
    @Transactional(readOnly = true)
    public List<Department> listAccessDepts(String staffId) {
        // The inner join drops grants whose department row is missing, d.deleted=0 drops
        // soft-deleted departments, and rows come back with the highest orderCode first.
        return MapToEntity.listMapToEntity(findBySql2Map("select d.* from sys_department_permission p inner join sys_department d on p.deptId=d.id" +
                " where p.staffId=? and d.deleted=0 order by d.orderCode desc", staffId), Department.class);
    }
}
