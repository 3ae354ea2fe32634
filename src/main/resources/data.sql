-- Seed rows, kept on every start (insert ignore): the top-level department and the system
-- administrator the code hard-codes. The password is the MD5 of the default password 123456.

insert ignore into sys_department (id, name, type, parentId, parentIds, parentNames, levelNum, deleted, orderCode)
values ('00000000000000000000000000000001', '总部', '0', null, '', '', 0, 0, 1);

insert ignore into sys_department_state (departmentId, childDeptNum, childStaffNum, childRoleNum)
values ('00000000000000000000000000000001', 0, 1, 0);

insert ignore into sys_depappend (departmentId)
values ('00000000000000000000000000000001');

insert ignore into sys_staff (id, loginName, name, password, departmentId, departmentName, deleted, orderCode)
values ('402881f7347e754501347e9d325c0003', 'admin', '系统管理员', 'e10adc3949ba59abbe56e057f20f883e',
        '00000000000000000000000000000001', '总部', 0, 0);
