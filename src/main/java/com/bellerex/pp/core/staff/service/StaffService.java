/*
 * Manages staff accounts stored in sys_staff and the rows tied to them: paged and tree queries
 * scoped by department, create, edit and soft delete with role links, department permissions and
 * per-department staff counts, MD5Util password hashing, and Excel export. Every write path (post,
 * put, del, putPwd, resetPassword) ends by calling updateRedisStaff. That call rebuilds a Redis
 * entry keyed "STAFF:" plus the login name, holding the staff row map enriched with roleIds,
 * append and departmentIds. initRedisStaffs fills the same keys for every row at startup when the
 * config flag is "true". The services, configItem and redisTemplate are injected and shared by all
 * methods.
 */
package com.bellerex.pp.core.staff.service;

import cn.hutool.poi.excel.ExcelWriter;

import com.bellerex.core.config.item.domain.ConfigItem;
import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.mybatis.util.AuthInfoUtil;
import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.department.service.DepartmentService;
import com.bellerex.pp.core.role.domain.Role;
import com.bellerex.pp.core.role.domain.StaffRoleRelation;
import com.bellerex.pp.core.role.service.RoleService;
import com.bellerex.pp.core.role.service.StaffRoleService;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.core.staff.domain.StaffAppend;
import com.bellerex.pp.core.staff.mapper.StaffMapper;
import com.bellerex.pp.permission.domain.DeptPermission;
import com.bellerex.pp.permission.DepartmentPermissionService;
import com.bellerex.pp.permission.service.AuthToRedis;
import com.bellerex.pp.security.service.TokenService;
import com.bellerex.pp.view.Tree;
import com.bellerex.util.file.ExcelOperator;
import com.bellerex.util.lang.DomainUtil;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.security.ISecurity;
import com.bellerex.util.security.MD5Util;
import com.bellerex.util.utils.CurrentInfo;
import com.bellerex.util.utils.MapToEntity;
import com.bellerex.util.view.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * <pre>
 * 描述：StaffService
 * </pre>
 */
@Service
public class StaffService extends BaseService<StaffMapper, Staff> implements StaffDubboService {

    /**
     * Used by post to resolve the department, by getListByDept to list child departments, and by
     * updateRedisStaff to expand ancestor department ids.
     */
    @Resource
    public DepartmentService departmentService;
    @Resource
    private RoleService roleService;
    @Resource
    private StaffRoleService staffRoleService;
    @Resource
    private DepartmentPermissionService departmentPermissionService;
    @Resource
    private StaffAppendService staffAppendService;
    /**
     * Holds the token blacklist; put adds or removes a staff id depending on the deleted flag, and
     * del always adds the removed id.
     */
    @Autowired
    private TokenService tokenService;
    /**
     * Supplies the default password for post and resetPassword, the department/staff ordering flag
     * read by lazyTree and searchTree, and the Redis startup flag read by initRedisStaffs.
     */
    @Autowired
    private ConfigItem configItem;
    /**
     * Default sort clause that exportExcel passes to rewriteOrderStr.
     */
    private String initialOrderStr = " orderCode asc ";
    /**
     * Redis store for the per-staff cache; keys are "STAFF:" plus loginname and values are the
     * enriched row maps built by initRedisStaffs and updateRedisStaff.
     */
    @Resource(name = "KryoRedisTemplate")
    private RedisTemplate<Object, Object> redisTemplate;

    /**
     * <pre>
     * get描述：获得列表
     * </pre>
     *
     * @param page   　分页条件参数
     * @param deptId 　部门id
     * @return Page 　分页结果
     */
    @Override
    @Transactional(readOnly = true)
    public Page get(Page page, String deptId) {
        //当前用户
        Staff staff = AuthInfoUtil.getStaff();
        //部门id为空且当前用户不是超级用户时，使用当前用户所在部门
        if (StringUtil.isBlank(deptId) && !staff.getId().equals("402881f7347e754501347e9d325c0003")) {
            // When the current user is the fixed id that getAdministrator loads and deptId is
            // blank, no department filter is applied, so every department's staff is listed.
            deptId = staff.getDepartmentId();
        }
        // Bind values are positional: the five department values (when present) come first, then
        // the deleted and id values, then whatever the parsed search condition adds, matching the
        // order of ? in the final SQL.
        List params = new ArrayList();
        // A local where-string, so concurrent calls on this bean do not share one.
        String initialWhereStr;
        // Checked on the raw front-end condition before parseWhere2Wrapper replaces it, so the
        // role tables are joined only when a filter on r.name is present.
        boolean hasRoleName = checkRoleName(page.searchCondition);
        //总数sql
        String countSql = "select count(*) from sys_staff s left join sys_department d on s.departmentId= d.id";
        //列表查询sql
        String pageSql = "select s.* from sys_staff s left join sys_department d on s.departmentId= d.id ";
        if (!StringUtil.isEmpty(deptId)) {
            // The four patterns match deptId inside comma-separated parentIds: in the middle, at
            // the start, at the end, or as the whole value. With deptId "A", "X,A,Y" matches
            // "%,A,%", "A,Y" matches "A,%", "X,A" matches "%,A" and "A" matches equality; the
            // fifth value catches staff placed directly in A.
            params.add("%," + deptId + ",%");
            params.add(deptId + ",%");
            params.add("%," + deptId);
            params.add(deptId);
            params.add(deptId);
            // The trailing "deleted !=?" and "s.id <> ?" placeholders receive the values added
            // after the role check, so those two adds must stay after the department values.
            initialWhereStr = "  (d.parentIds like ? or d.parentIds like ? or d.parentIds like ? or d.parentIds=? or s.departmentId=?) and s.deleted !=? and s.id <> ? and loginName!='402881f7347e754501347e9d325c0003'";
        } else {
            initialWhereStr = "  s.deleted !=? and s.id <> ? and loginName!='402881f7347e754501347e9d325c0003'";
        }
        if (hasRoleName) {
            countSql = countSql + " ,sys_staffrole sr,sys_role r ";
            pageSql = pageSql + " ,sys_staffrole sr,sys_role r ";
            // The role tables are joined with commas, so their join conditions are prepended to
            // the where string ahead of the department and deleted filters.
            initialWhereStr = "  s.id=sr.staffId and sr.roleId=r.id and " + initialWhereStr;
        }
        // Excludes rows with deleted = 1, the value del writes when it soft-deletes a staff.
        params.add(1);
        params.add("402881f7347e754501347e9d325c0003");
        // The wrapper combines the front-end condition with initialWhereStr; its own params are
        // appended after the ones already bound.
        WhereStatementWrapper wsw = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr, new Object[]{});
        //设置查询条件
        page.searchCondition = wsw.getStatement();
        for (Object obj : wsw.getParams()) {
            params.add(obj);
        }
        // The count runs first; the page query and role loading run only when total > 0, so with
        // no matches page.data is left as the caller passed it.
        page.total = this.getCountBySql(countSql + (page.searchCondition), params.toArray());
        if (page.total > 0) {
            pageSql = pageSql + page.searchCondition;
            // rewriteOrderStr gets the default ordering by staff orderCode, then department
            // orderCode, then id.
            pageSql = pageSql + CTProcesser.rewriteOrderStr(page.orderCondition, "  s.orderCode asc, d.orderCode asc,s.id asc");
            List<Map<String, Object>> maps = pageBySql2Map(pageSql, page.page, page.pageSize, params.toArray());
            List<Staff> list = MapToEntity.listMapToEntity(maps, Staff.class);
            // One extra query per staff on the page attaches that staff's roles through
            // sys_staffrole.
            for (Staff temp : list) {
                List<Map<String, Object>> roleMap = this.findBySql2Map("select r.* from sys_staffrole sr left join sys_role r on sr.roleId=r.id" +
                        " where staffId =?", new Object[]{temp.getId()});
                temp.setRoles(MapToEntity.listMapToEntity(roleMap, Role.class));
            }
            page.data = list;
        }
        return page;
    }

    /**
     * 获取用户数据（含角色）
     *
     * @param id 用户id
     * @return staff 用户
     */
    @Override
    @Transactional(readOnly = true)
    public Staff get(String id) {
        // Loads the row and attaches roles with the same sys_staffrole join that the paged list
        // uses.
        Staff staff = this.getById(id);
        List<Map<String, Object>> roleMap = this.findBySql2Map("select r.* from sys_staffrole sr left join sys_role r on sr.roleId=r.id" +
                " where staffId =?", new Object[]{staff.getId()});
        staff.setRoles(MapToEntity.listMapToEntity(roleMap, Role.class));
        return staff;
    }

    /**
     * 根据登录名、手机号或邮箱获取用户信息
     *
     * @param loginName 登录名
     * @return Staff
     */
    @Override
    @Transactional(readOnly = true)
    public Staff getByLoginName(String loginName) {
        // The single input is compared with loginName, mobile and email, and only deleted = 0 rows
        // qualify.
        return getUniqueResultBySql("select * from sys_staff where (loginName=? or mobile=? or email=?) and deleted=0",
                new Object[]{loginName, loginName, loginName});
    }

    /**
     * <pre>
     * getAdministrator描述：获取系统管理员
     * </pre>
     *
     * @return Staff 　人员
     */
    @Transactional(readOnly = true)
    public Staff getAdministrator() {
        // This fixed id is the account that the list, tree and search queries in this class filter
        // out.
        return getById("402881f7347e754501347e9d325c0003");
    }

    /**
     * 获取用户名称
     *
     * @param staffList 　用户列表
     * @return List<String> 用户名称列表
     */
    @Override
    @Transactional(readOnly = true)
    public List<String> getNameListOfStaffList(List<Staff> staffList) {
        // Returns null for an empty or null list, and also as soon as any element is null,
        // dropping names already gathered; otherwise names follow list order.
        if (CollectionUtils.isEmpty(staffList)) {
            return null;
        }
        List<String> nameList = new ArrayList<String>();
        for (Staff staff : staffList) {
            if (staff == null) {
                return null;
            }
            nameList.add(staff.getName());
        }
        return nameList;
    }

    /**
     * 根据部门id获取所有人员
     *
     * @param deptId 　部门id
     * @return 列表
     */
    @Override
    @Transactional(readOnly = true)
    public List<Staff> getStaffsByDeptId(String deptId) {
        // Direct members of the department only, non-deleted, ordered by orderCode, excluding the
        // fixed administrator id.
        String hql = "select * from sys_staff  where deleted = 0 and departmentId=? and id!=? order by orderCode asc";
        return this.findBySql2Entity(hql, new Object[]{deptId, "402881f7347e754501347e9d325c0003"});
    }

    /**
     * 根据部门id获取部门及其下级部门所有人员
     *
     * @param deptId 部门id
     * @param flag   是否包含下级部门
     * @return List<Staff> 人员列表
     */
    @Override
    @Transactional(readOnly = true)
    public List<Staff> getListByDept(String deptId, boolean flag) {
        List<Staff> resultList = new ArrayList<Staff>();
        if (flag) {
            // For each department returned by getChild, the method calls itself with flag false,
            // so each call below this point runs one direct-member query.
            List<Department> deptList = departmentService.getChild(deptId, flag);
            for (Department dept : deptList) {
                List<Staff> staffList
                        = getListByDept(dept.getId(), false);
                resultList.addAll(staffList);
            }
        } else {
            // Non-recursive case: staff directly in deptId, filtered by loginName against the
            // fixed id and by deleted = 0.
            resultList = this.findBySql2Entity("select * from sys_staff where loginName!=? and departmentId=? and deleted = 0  order by orderCode", new Object[]{"402881f7347e754501347e9d325c0003", deptId});
        }
        return resultList;
    }

    /**
     * <pre>
     * put描述：修改对象
     * </pre>
     *
     * @param staff 　用户信息
     * @return Staff 　修改后的user
     */
    @Transactional
    public Staff put(Staff staff) {
        // The stored row is read first, and the old department and login name are captured before
        // the form values are copied in. The permission refresh and the Redis key removal below
        // depend on these old values.
        Staff staffTmp = this.getById(staff.getId());
        String oldDeptId = staffTmp.getDepartmentId();
        String deptId = staff.getDepartmentId();
        String oldLoginName = staffTmp.getLoginName();
        String newLoginName = staff.getLoginName();
        //更新用户信息--名字，性别，登录名，邮件，手机，座机，修改时间。
        int orderCode = staffTmp.getOrderCode();
        // staffTmp, not the argument, is the entity that updateById persists.
        DomainUtil.setFormObjToEntityObj(staff, staffTmp);
        staffTmp.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        staffTmp.setOrderCode(orderCode);
        // Empty dutyId and sexCode are stored as null rather than empty strings.
        if (StringUtil.isEmpty(staffTmp.getDutyId())) {
            staffTmp.setDutyId(null);
        }
        if (StringUtil.isEmpty(staffTmp.getSexCode())) {
            staffTmp.setSexCode(null);
        }
        // A non-zero deleted flag blacklists the account's tokens; zero removes it from the
        // blacklist.
        if (staff.getDeleted() != 0) {
            //手机端登录，账号失效
            tokenService.putStaffToBlackList(staff.getId());
        } else {
            //手机端移除黑名单
            tokenService.removeStaffBlackList(staff.getId());
        }
        this.updateById(staffTmp);
        // The append record is taken from the merged entity; updateStaffAppend decides between
        // insert and update.
        StaffAppend staffAppend = staffTmp.getAppend();
        if (staffAppend != null) {
            staffAppend.setStaffId(staffTmp.getId());
            //更新信息
            updateStaffAppend(staffAppend);
        }
        Staff currentStaff = AuthInfoUtil.getStaff();
        LoggerBox.BUSINESS_LOGGER.record("3", currentStaff.getName() + "(" + currentStaff.getId() + ")修改了" + Staff.class + "(" + staff.getId() + ")");
        //人员部门变动时，刷新该人员对应的部门权限
        if (!oldDeptId.equals(deptId)) {
            //删改动人员对应的部门权限
            this.execNoResultSql("delete from  sys_department_permission where staffId=? and deptid =? ", new Object[]{staff.getId(), oldDeptId});
            // When the department changes, only the permission row for the old department is
            // removed and one for the new department is added; other permission rows remain.
            DeptPermission deptPermission = new DeptPermission();
            deptPermission.setDeptId(deptId);
            deptPermission.setStaffId(staff.getId());
            departmentPermissionService.save(deptPermission);
        }
        // Null or empty roleIds removes every role link (else branch); otherwise links are deleted
        // and rebuilt, skipping ids that do not resolve to a role.
        String[] roleIds = staffTmp.getRoleIds();
        //  修改用户角色
        if (roleIds != null && roleIds.length > 0) {
            execNoResultSql("delete from sys_staffrole where  staffId=?", new Object[]{staff.getId()});
            for (String id : roleIds) {
                Role toBeBinded = roleService.getById(id);
                if (toBeBinded != null) {
                    StaffRoleRelation sr = new StaffRoleRelation();
                    sr.setRoleId(toBeBinded.getId());
                    sr.setStaffId(staff.getId());
                    staffRoleService.save(sr);
                }
            }
        } else {
            this.execNoResultSql("delete from sys_staffrole where  staffId=?", new Object[]{staff.getId()});
        }
        if (!oldLoginName.equals(newLoginName)) {
            // The cache key contains the login name, so after a rename the old key is removed here
            // and updateRedisStaff writes the new one.
            redisTemplate.delete("STAFF:" + oldLoginName);

        }
        // Runs after every database write in this transaction, so the cache entry is built from
        // the updated rows.
        updateRedisStaff(staff.getId());
        // Returns the incoming argument, not the merged staffTmp that was saved.
        return staff;
    }

    /**
     * 新增用户
     *
     * @param staff 用户信息
     * @return staff 用户信息
     */
    @Transactional
    @Override
    public Staff post(Staff staff) {
        String password = "";
        // With no password supplied, the configured default is used; either way it is hashed by
        // MD5Util before saving.
        if (StringUtil.isEmpty(staff.getPassword())) {
            password = configItem.getDefaultPw();
        } else {
            password = staff.getPassword();
        }
        ISecurity iSecurity = new MD5Util();
        staff.setPassword(iSecurity.encryption(password));
        // Id is cleared so save assigns one; staffId is read back from the entity afterwards.
        staff.setId(null);
        String deptId = staff.getDepartmentId();
        // The given department id must resolve through departmentService, because its getId()
        // replaces the value on the staff.
        Department department = departmentService.get(deptId);
        staff.setDepartmentId(department.getId());
        if (StringUtil.isEmpty(staff.getSexCode())) {
            staff.setSexCode(null);
        }
        if (StringUtil.isEmpty(staff.getDutyId())) {
            staff.setDutyId(null);
        }
        staff.setInsertTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        staff.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        staff.setUpdatepwdtime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        // New staff go to the end: orderCode is the current maximum plus one, e.g. max 7 gives 8,
        // and an empty table gives 0.
        Map<String, Object> maxOrder = this.getUniqueResultBySql(true, "SELECT MAX(orderCode) max FROM sys_staff", new Object[]{});
        if (maxOrder != null && maxOrder.get("max") != null) {
            staff.setOrderCode(Integer.parseInt(maxOrder.get("max") + "") + 1);
        } else {
            staff.setOrderCode(0);
        }
        this.save(staff);
        String staffId = staff.getId();
        DeptPermission deptPermission = new DeptPermission();
        deptPermission.setDeptId(staff.getDepartmentId());
        deptPermission.setStaffId(staffId);
        departmentPermissionService.save(deptPermission);
        // Increments the department's staff counter; del decrements the same column.
        execNoResultSql("update sys_department_state set childStaffNum=childStaffNum+1 where departmentId=?",
                new Object[]{staff.getDepartmentId()});
        StaffAppend staffAppend = staff.getAppend();
        // An append row is always created, empty when none is supplied, so later updateStaffAppend
        // calls find an existing record.
        if (staffAppend == null) {
            staffAppend = new StaffAppend();
        }
        staffAppend.setStaffId(staffId);
        saveStaffAppend(staffAppend);
        //添加操作日志
        Staff currentStaff = AuthInfoUtil.getStaff();
        // When no user is logged in, the log line omits the actor.
        if (currentStaff != null) {
            LoggerBox.BUSINESS_LOGGER.record("3", currentStaff.getName() + "(" + currentStaff.getId() + ")新增了" + Staff.class + "(" + staff.getId() + ")");
        } else {
            LoggerBox.BUSINESS_LOGGER.record("3", "新增了" + Staff.class + "(" + staff.getId() + ")");
        }
        //新增用户角色
        String[] roleIds = staff.getRoleIds();
        // Role links are created after the staff is saved because they need the generated staffId;
        // unknown role ids are skipped.
        if (roleIds != null && roleIds.length > 0) {
            for (String id : roleIds) {
                Role toBeBinded = roleService.getById(id);
                if (toBeBinded != null) {
                    StaffRoleRelation sr = new StaffRoleRelation();
                    sr.setRoleId(toBeBinded.getId());
                    sr.setStaffId(staffId);
                    staffRoleService.save(sr);
                }
            }
        }
        updateRedisStaff(staffId);
        return staff;
    }

    /**
     * 保存用户设置
     *
     * @param staffAppend 用户信息
     */
    @Transactional
    public void saveStaffAppend(StaffAppend staffAppend) {
        // Plain insert; post calls it for new staff, while updateStaffAppend chooses between
        // insert and update.
        staffAppendService.save(staffAppend);
    }

    /**
     * <pre>
     * del描述：删除一个或多个用户
     * </pre>
     *
     * @param ids 　用户id数组
     * @return 包含当前登录用户时返回false
     */
    @Transactional
    public boolean del(String[] ids) {
        // Ids are processed in array order, and each one's updates run before the next id is
        // checked.
        Staff currentStaff = AuthInfoUtil.getStaff();
        for (String id : ids) {
            if (id.equals(currentStaff.getId())) {  //不允许删除当前登录用户
                // Staff deleted earlier in this call are rolled back too.
                TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                // Ids after the current user's id are not processed.
                return false;
            }
            // Uses get(id), so the staff's roles are loaded as well.
            Staff staff = this.get(id);
            String deptId = staff.getDepartmentId();
            // Soft delete renames the login name by appending "?" so the original name can be
            // reused; this query looks for an already deleted row carrying that renamed name.
            Map<String, Object> isDeleted = this.getUniqueResultBySql(true, "select loginName from sys_staff where loginName=? and deleted = 1", new Object[]{staff.getLoginName() + "?"});
            // 如果没有已经禁用的同名用户，则允许哦
            if (isDeleted.size() == 0) {
                // With no earlier deleted namesake, "bob" becomes "bob?" and mobile and email get
                // a "-" suffix.
                this.execNoResultSql("update sys_staff set deleted = 1,loginName=?,mobile=?,email=? where id = ?", new Object[]{staff.getLoginName() + "?", staff.getMobile() + "-", staff.getEmail() + "-", id});
            } else {
                // An earlier deleted "bob?" exists, so this row becomes "bob??", which keeps
                // renamed login names distinct.
                this.execNoResultSql("update sys_staff set deleted = 1,loginName=? where id = ?", new Object[]{isDeleted.get("loginname") + "?", id});
            }
            //  当前部门人员数量减一
            this.execNoResultSql("update sys_department_state set childStaffNum=childStaffNum-1 where departmentId=?", new Object[]{deptId});
            // Clamps every department counter that went negative, not only the one just
            // decremented.
            this.execNoResultSql("update sys_department_state set childStaffNum=0 where childStaffNum<0", new Object[]{});

            //删除该用户的资源权限
            List<Map<String, Object>> maps = this.findBySql2Map(true, "select *  from sys_resource_permission where ownerType=? and ownerId=?", new Object[]{0, id});
            Set<String> staffResources = new HashSet<String>();
            for (Map<String, Object> map : maps) {
                // Each matched row must have a non-null resourceid, because toString() is called
                // on it before the emptiness check.
                if (StringUtils.isNotEmpty(map.get("resourceid").toString()))
                    staffResources.add(map.get("resourceid").toString());
            }
            this.execNoResultSql("delete from sys_resource_permission where ownerType=? and ownerId=?", new Object[]{0, id});
            AuthToRedis.updateAuth(staffResources.toArray(new String[0]));
            LoggerBox.BUSINESS_LOGGER.record("3", currentStaff.getName() + "(" + currentStaff.getId() + ")删除了" + Staff.class + "(" + id + ")");
            //将被删除账号加入黑名单
            tokenService.putStaffToBlackList(id);
            // updateRedisStaff reads the renamed row, so the entry is written under the new key
            // such as "STAFF:bob?".
            updateRedisStaff(staff.getId());
            // The key under the pre-deletion login name, taken from the staff loaded before the
            // rename, is removed.
            redisTemplate.delete("STAFF:" + staff.getLoginName());
        }
        return true;
    }

    /**
     * <pre>
     * sort描述：对用户排序处理
     * </pre>
     *
     * @param ids 　要排序的用户id，逗号分隔
     */
    @Transactional
    public void sort(String ids) {
        // A single leading comma is dropped; null or empty input changes nothing.
        if(ids != null && ids.indexOf(',')==0){
            ids = ids.substring(1);
        }
        if (ids == null || "".equals(ids)) {
            return;
        }
        String array[] = ids.split(",");
        // Positions are one-based in list order: ",a,b,c" gives a=1, b=2, c=3.
        for (int i = 1; i <= array.length; i++) {
            Staff staff = this.getById(array[i - 1]);
            staff.setOrderCode(i);
            // copyStaff reloads the stored row and overlays the loaded fields, including the new
            // orderCode, before updating.
            this.updateById(copyStaff(staff));
        }
    }

    /**
     * 懒加载获取部门人员树
     *
     * @param id       部门id，为空时获取根节点
     * @param levelNum 部门层级上限，为空时不限制
     */
    @Override
    @Transactional(readOnly = true)
    public List<Tree> lazyTree(String id, String deptState, Staff currentStaff, String deptLoadType, String levelNum) {
        // Only the fixed administrator id sees every top-level department at the root.
        boolean isAdmin = "402881f7347e754501347e9d325c0003".equals(currentStaff.getId());
        List<Map<String, Object>> jsonStrList = new ArrayList<>();
        //如果id为空表示获取根节点数据，管理员获取公司节点，并返回
        if (StringUtil.isEmpty(id)) {
            //是管理员账号则获取顶层公司节点信息
            if (isAdmin) {
                // isParent is 'true' when the department has a non-deleted child department or a
                // non-deleted staff other than the administrator id; nocheck is fixed to 'true'
                // for department nodes.
                String sql = "SELECT dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype ,'true' as nocheck ,(CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0 THEN 'true' WHEN (SELECT count(*) FROM sys_staff cstaff WHERE cstaff.departmentId=dept.id and cstaff.deleted=0 and cstaff.id!='402881f7347e754501347e9d325c0003')>0 THEN 'true' ELSE 'false' END) as isParent from sys_department dept WHERE dept.parentId is null and dept.deleted=0 order by dept.orderCode desc";
                jsonStrList = this.findBySql2Map(sql, new Object[]{});
                //不是管理员则根据账号部门权限获取公司树节点信息
            } else {
                // Other users' root nodes come from their own sys_department_permission rows
                // rather than from departments with no parent.
                String sql = "SELECT  dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype,'true' as nocheck ,(CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0  THEN 'true' WHEN (SELECT count(*) FROM sys_staff cstaff WHERE cstaff.departmentId=dept.id and cstaff.deleted=0  and cstaff.id!='402881f7347e754501347e9d325c0003')>0 THEN 'true' ELSE 'false' END) as isParent  from sys_department_permission per LEFT JOIN sys_department dept on per.deptId=dept.id  WHERE per.staffId=? and dept.deleted=0 order by dept.orderCode desc";
                jsonStrList = this.findBySql2Map(sql, new Object[]{currentStaff.getId()});
            }
        } else {
            // Flag "1" puts staff nodes before child departments and "0" after; any other value
            // leaves staff nodes out.
            Integer deptStaffOrder = configItem.getDeptStaffOrder();
            //人员在前
            if ("1".equals(deptStaffOrder.toString())) {
                jsonStrList.addAll(getStaffTreeNodyByDeptId(id));
            }

            if (StringUtil.isEmpty(levelNum)) {
                // Without a level limit, every non-deleted child department of id is returned.
                List<Map<String, Object>> subjsonStrList = this.findBySql2Map("SELECT  dept.id as id,dept.name as name,dept.parentId as pid, 'base/plugins/zTree_v3/metroStyle/img/division.png' as icon , 'dept' as nodetype , 'true' as nocheck , (CASE "
                        + "\tWHEN \t"
                        + "(SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0 THEN 'true'"
                        + "\tWHEN\t"
                        + "(SELECT count(*) FROM sys_staff staff WHERE staff.departmentId=dept.id and staff.deleted=0  and staff.id!='402881f7347e754501347e9d325c0003')>0 THEN 'true'"
                        + "\tELSE 'false' \t"
                        + "END) as isParent from sys_department dept WHERE dept.parentId=? and dept.deleted=0 order by dept.orderCode desc", new Object[]{id});
                jsonStrList.addAll(subjsonStrList);
            } else {
                // With a limit, only children with levelNum <= limit are listed, and isParent can
                // be 'true' only below the limit. With "3", a child at level 3 is listed but shows
                // as a leaf.
                List<Map<String, Object>> subjsonStrList = this.findBySql2Map("SELECT  dept.id as id,dept.name as name,dept.parentId as pid, 'base/plugins/zTree_v3/metroStyle/img/division.png' as icon , 'dept' as nodetype , 'true' as nocheck , (CASE "
                        + "\tWHEN \t"
                        + "(SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and dept.levelNum <? and cdept.deleted=0 )>0 THEN 'true'"
                        + "\tWHEN\t"
                        + "(SELECT count(*) FROM sys_staff staff WHERE staff.departmentId=dept.id and dept.levelNum <? and staff.deleted=0  and staff.id!='402881f7347e754501347e9d325c0003')>0 THEN 'true'"
                        + "\tELSE 'false' \t"
                        + "END) as isParent from sys_department dept WHERE dept.parentId=? and dept.levelNum <=? and dept.deleted=0 order by dept.orderCode desc", new Object[]{levelNum, levelNum, id, levelNum});
                jsonStrList.addAll(subjsonStrList);
            }
            //部门在前
            if ("0".equals(deptStaffOrder.toString())) {
                jsonStrList.addAll(getStaffTreeNodyByDeptId(id));
            }
        }
        // The aliased columns (id, name, pid, icon, nodetype, nocheck, isParent) become the Tree
        // properties.
        return MapToEntity.listMapToEntity(jsonStrList, Tree.class);
    }


    /**
     * 根据部门id获取部门下的人员
     *
     * @param deptId 部门id
     * @return 人员树节点列表
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> getStaffTreeNodyByDeptId(String deptId) {
        // pid is the department id, so each staff leaf hangs under its department node.
        return this.findBySql2Map(
                "SELECT  id as id,name as name,departmentId as pid, 'base/plugins/zTree_v3/metroStyle/img/user.png' as icon, 'staff' as nodetype, 'false' as isParent from sys_staff WHERE departmentId=? and deleted=0 and id!='402881f7347e754501347e9d325c0003'",
                new Object[]{deptId});
    }

    /**
     * 获取用户树
     *
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> searchTree(String id, Department currentDept, String name) {
        Integer deptStaffOrder = configItem.getDeptStaffOrder();
        List<Map<String, Object>> personAndDeptList = new ArrayList<>();
        // Staff matches come first; departments are queried only when some staff matched, so no
        // match returns an empty list.
        List<Map<String, Object>> personList = searchStaffTree(id, currentDept, name);
        Set<String> parentDeptIds = new HashSet<String>();
        if (!CollectionUtils.isEmpty(personList)) {
            //人员在前
            if ("1".equals(deptStaffOrder.toString())) {
                personAndDeptList.addAll(personList);
            }
            for (Map<String, Object> map : personList) {
                // Gathers each matched staff's department and its ancestors from pids: pid "D3"
                // with pids "D1,D2" adds D1, D2 and D3.
                parentDeptIds.addAll(Arrays.asList((map.get("pid") + "," + map.get("pids")).split(",")));
            }
            List<Map<String, Object>> parentDeptList
                    = this.findBySql2Map("select  dept.id as id,dept.name as name,case when dept.parentId is null then '0' else dept.parentId  end as pid, 'base/plugins/zTree_v3/metroStyle/img/division.png' as icon , 'true' as open,'dept' as nodetype ,'true' as isParent  from sys_department dept  where id in(" + CommonUtil.getSqlStr(parentDeptIds.size()) + ")", parentDeptIds.toArray());
            personAndDeptList.addAll(parentDeptList);
            //部门在前
            if ("0".equals(deptStaffOrder.toString())) {
                personAndDeptList.addAll(personList);
            }
        }
        return personAndDeptList;
    }

    /**
     * 获取人员树
     *
     */
    public List<Map<String, Object>> searchStaffTree(String id, Department currentDept, String name) {
        List<Map<String, Object>> staffTreeList = null;
        // Scope is currentDept and every department whose parentIds contains its id; a blank name
        // returns all staff in that scope.
        if (StringUtil.isEmpty(name)) {
            staffTreeList = this.findBySql2Map("SELECT staff.id as id,staff.name as name,staff.departmentId as pid, 'base/plugins/zTree_v3/metroStyle/img/user.png' as icon, 'staff' as nodetype, 'false' as isParent, dept.parentIds as pids  from sys_staff staff LEFT JOIN sys_department dept on staff.departmentId=dept.id  WHERE  staff.deleted=0  and (dept.parentIds LIKE ? or dept.id=?)  and staff.id!='402881f7347e754501347e9d325c0003'", new Object[]{"%" + currentDept.getId() + "%", currentDept.getId()});
        } else {
            // A non-blank name is wrapped in % for a substring match on staff.name.
            staffTreeList = this.findBySql2Map("SELECT staff.id as id,staff.name as name,staff.departmentId as pid, 'base/plugins/zTree_v3/metroStyle/img/user.png' as icon, 'staff' as nodetype, 'false' as isParent, dept.parentIds as pids  from sys_staff staff LEFT JOIN sys_department dept on staff.departmentId=dept.id  WHERE staff.name LIKE ? and staff.deleted=0  and (dept.parentIds LIKE ? or dept.id=?)  and staff.id!='402881f7347e754501347e9d325c0003'", new Object[]{"%" + name + "%", "%" + currentDept.getId() + "%", currentDept.getId()});
        }
        return staffTreeList;
    }


    /**
     * 通过用户名模糊搜索用户
     */
    @Override
    @Transactional(readOnly = true)
    public List<Staff> searchStaff(String name) {
        // name is bound as given to LIKE, so the caller supplies any wildcards; results follow
        // department orderCode.
        return this.findBySql2Entity("select s.* from sys_staff s left join sys_department d on s.departmentId=d.id where s.deleted = 0 and s.name like ?  and s.id!=? order by d.orderCode asc "
                , new Object[]{name, "402881f7347e754501347e9d325c0003"});
    }

    /**
     * 保存或更新用户附加信息
     */
    @Transactional
    public void updateStaffAppend(StaffAppend staffAppend) {
        // The append record is keyed by staffId: it is inserted when none exists, otherwise
        // updated.
        StaffAppend staffAppendTmp = staffAppendService.getById(staffAppend.getStaffId());
        if (staffAppendTmp == null) {
            staffAppendService.save(staffAppend);
        } else {
            staffAppendService.updateById(staffAppend);
        }
    }

    /**
     * 检查前端查询语句中是否包含用户组字段
     *
     * @param condition 前端查询条件
     * @return 包含用户组查询时返回true
     */
    public boolean checkRoleName(String condition) {
        // Returns false for an empty condition and when parsing fails; the JSONException is
        // logged.
        boolean hasRole = false;
        try {
            // The condition arrives HTML-escaped, so it is unescaped before JSON parsing.
            condition = HtmlUtils.htmlUnescape(condition);
            if (StringUtil.isNotEmpty(condition)) {
                JSONArray jsonArray = new JSONArray(condition);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object item = jsonArray.getJSONObject(i).get("searchPro");
                    // True at the first element whose searchPro contains "r.name", e.g.
                    // [{"searchPro":"r.name"}].
                    if (item != null && item.toString().contains("r.name")) {
                        hasRole = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("检查前端查询语句中是否包含用户组查询异常", e);//记录下错误日志信息
        }
        return hasRole;
    }

    /**
     * 按传入用户的id加载实体，并复制其字段
     *
     * @param staff 用户信息
     * @return 复制后的用户实体
     */
    @Transactional(readOnly = true)
    public Staff copyStaff(Staff staff) {
        // The stored row is the base, so fields not overlaid here, such as the password, keep
        // their saved values.
        Staff newStaff = this.getById(staff.getId());
        newStaff.setLoginName(staff.getLoginName());
        newStaff.setDeleted(staff.getDeleted());
        newStaff.setDepartmentId(staff.getDepartmentId());
        // Empty dutyId and sexCode do not overwrite stored values.
        if (StringUtil.isNotEmpty(staff.getDutyId())) {
            newStaff.setDutyId(staff.getDutyId());
        }
        newStaff.setId(staff.getId());
        newStaff.setOrderCode(staff.getOrderCode());
        if (StringUtil.isNotEmpty(staff.getSexCode())) {
            newStaff.setSexCode(staff.getSexCode());
        }
        newStaff.setName(staff.getName());
        newStaff.setHead(staff.getHead());
        newStaff.setEmail(staff.getEmail());
        newStaff.setMobile(staff.getMobile());
        newStaff.setPhone(staff.getPhone());
        newStaff.setUpdateTime(staff.getUpdateTime());
        newStaff.setIsModifyPassword(staff.getIsModifyPassword());
        return newStaff;
    }

    /**
     * 校验登录名是否重复 ,重复则返回false
     *
     * @param loginName 登录名
     * @param id        用户id
     * @return 不重复时返回true
     */
    public boolean uniquenessLoginName(String loginName, String id) {
        // For an edit, keeping the same login name passes; a different name fails if any row
        // already uses it.
        if (StringUtil.isNotEmpty(id)) {
            Staff staff = this.getById(id);
            if (staff.getLoginName().equals(loginName)) {
                return true;
            } else {
                // The count includes deleted rows, whose names del has already suffixed with "?".
                int count = this.getCountBySql("select count(1) from sys_staff where loginName =?", new Object[]{loginName});
                if (count > 0) {
                    return false;
                }
            }
        } else {
            // For a new staff (no id), any existing row with this login name fails the check.
            int count = this.getCountBySql("select count(1) from sys_staff where loginName =?", new Object[]{loginName});
            if (count > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据部门id获取当前部门下以及下级部门下的所有用户
     *
     * @param id 部门id
     * @return listMap 用户信息
     */
    public List<Map<String, Object>> getAllStaffByDepartmentId(String id) {
        // Returns null for an empty id; otherwise the department, its children by parentId, and
        // departments whose parentIds contain the id.
        if (StringUtil.isNotEmpty(id)) {
            List<Map<String, Object>> childDepartMent = this.findBySql2Map(true, "select * from sys_department d where (d.parentId=? or d.parentIds like ?) and d.deleted=0 ", new Object[]{id, "%" + id + "%"});
            Set<String> departmentIds = new HashSet<>();
            departmentIds.add(id);
            for (Map dept : childDepartMent) {
                departmentIds.add(dept.get("id") + "");
            }
            // Only id and name are selected; the administrator id and deleted staff are excluded.
            return this.findBySql2Map(true, "select id,name from sys_staff where departmentId in(" + CommonUtil.getSqlStr(departmentIds.size()) + ") and deleted=0 and  id !='402881f7347e754501347e9d325c0003' ", departmentIds.toArray());
        }
        return null;
    }

    /**
     * 根据登录名和密码获取用户信息
     *
     * @param userName 登录名、手机号或邮箱
     * @param password 密码
     * @return 用户信息
     */
    @Transactional(readOnly = true)
    public Staff get(String userName, String password) {
        //兼容用户名,手机号，邮箱登陆
        ISecurity iSecurity = new MD5Util();
        // The password is hashed with MD5Util and compared with the stored hash; login name,
        // mobile or email may identify the account.
        String hsql = "select * from sys_staff s where (s.loginName=? or s.mobile=? or s.email=?) and s.password=? and deleted = 0 ";
        List<Staff> entitys = this.findBySql2Entity(hsql,
                new Object[]{userName, userName, userName, iSecurity.encryption(password)});
        // Returns null when nothing matches, otherwise the first matching row.
        if (CollectionUtils.isEmpty(entitys)) {
            return null;
        }
        return entitys.get(0);
    }

    /**
     * 修改用户密码
     *
     * @param id  用户id
     * @param pwd 密码
     */
    @Transactional
    public void putPwd(String id, String pwd) {
        // Stores the new hash, clears the must-change-password flag and stamps updatepwdtime; the
        // log names the staff whose password changed.
        Staff staff = this.getById(id);
        staff.setPassword(new MD5Util().encryption(pwd));
        staff.setIsModifyPassword(false);//清除需修改密码标记
        staff.setUpdatepwdtime(DateFormatUtils.format(
                System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        this.updateById(staff);
        LoggerBox.BUSINESS_LOGGER.record("3", staff.getName() + "(" + staff.getId() + ")修改密码");
        updateRedisStaff(staff.getId());
    }

    /**
     * 密码重置功能
     *
     * @param id 用户id
     */
    @Transactional
    @Override
    public void resetPassword(String id) {
        // Sets the configured default password and stamps updatepwdtime but leaves
        // isModifyPassword as stored; the log names the acting user.
        String pw = configItem.getDefaultPw();
        Staff staff = this.getById(id);
        staff.setPassword(new MD5Util().encryption(pw));
        staff.setUpdatepwdtime(DateFormatUtils.format(
                System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        this.updateById(staff);
        Staff currentStaff = AuthInfoUtil.getStaff();
        LoggerBox.BUSINESS_LOGGER.record("3", currentStaff.getName() + "(" + currentStaff.getId() + ")" + "重置用户密码" + Staff.class + "(" + id + ")");
        updateRedisStaff(staff.getId());
    }

    /**
     * 获取部门下用户信息
     *
     * @param deptId 部门id
     * @return 用户列表
     */
    @Override
    public List<Staff> getStaffByDept(String deptId) {
        // Returns null for a blank deptId.
        List<Staff> list = null;
        if (StringUtil.isNotBlank(deptId)) {
            // departmentName is the department name alone for a root, otherwise parentnames, "->"
            // and the name, e.g. "HQ->Sales"; only id, ordercode and name are selected from
            // sys_staff.
            String sql = "select s.id,s.ordercode,s.name,\n" +
                    "CASE \n" +
                    "\tWHEN d.parentid is null THEN\n" +
                    "\t\td.name\n" +
                    "\tELSE\n" +
                    "\t\tconcat(d.parentnames,concat('->',d.name))\n" +
                    "END departmentName\n" +
                    "from sys_staff s left join sys_department d on s.departmentid=d.id where s.departmentId =? and s.deleted =0 and  s.id !='402881f7347e754501347e9d325c0003'  order by orderCode ";
            list = this.findBySql2Entity(sql, new Object[]{deptId});
        }
        return list;
    }

    /**
     * 导出模板封装导出Excel的字段名
     * excel格式"Excel中显示的字段对应model中的名称;;Excel中字段对应的数据类型（1=string,2=date）"
     *
     * @param page 当前分页信息
     * @return ExcelWriter
     */
    @Transactional(readOnly = true)
    public ExcelWriter exportExcel(Page page) {

        // The base filter excludes deleted rows and the fixed administrator login; parsed params
        // follow it.
        WhereStatementWrapper wsw = CTProcesser.parseWhere2Wrapper(page.searchCondition,
                " loginName !='402881f7347e754501347e9d325c0003' and deleted=0 ", new Object[]{});
        page.searchCondition = wsw.getStatement();
        //追加排序字段
        page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
        // Checked ids in the request parameter ck_ids take precedence over the search condition.
        String ids = CurrentInfo.getRequest().getParameter("ck_ids");
        String[] id = StringUtil.isEmpty(ids) ? null : ids.split(",");
        StringBuilder hql = new StringBuilder("select * from sys_staff ");
        Object[] params = wsw.getParams();
        //从页面获取ids的值，然后截取其中的id值，构成新的sql进行查询
        if (id != null && id.length > 0) {
            hql.append(" where id in (");
            int len = id.length;
            for (int i = 0; i < len; i++) {
                hql.append("?,");
                // On the last pass the trailing comma is replaced by ")", so "a,b" yields " where
                // id in (?,?) ".
                if (i == len - 1) {
                    hql.deleteCharAt(hql.length() - 1).append(") ");
                }
            }
            // The ids become the bind values, so the search-condition params are not used in this
            // branch.
            params = id;
        } else {
            hql.append(page.searchCondition);
        }
        // The order clause is appended in both branches.
        List<Map<String, Object>> list = this.findBySql2Map(true, hql.append(page.orderCondition).toString(), params);
        // Keys are "header;;type" with 1 meaning string, and values are the lower-case column keys
        // of the row maps; the LinkedHashMap keeps column order.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("姓名;;1", "name");
        map.put("登录名;;1", "loginname");
        map.put("状态;;1", "deletedstate");
        map.put("部门名称;;1", "departmentname");
        return ExcelOperator.createExcel(list, map);
    }


    /**
     * Runs once after injection; with the flag "true", every sys_staff row, deleted ones included,
     * is cached.
     */
    @PostConstruct
    public void initRedisStaffs() {
        if ("true".equals(configItem.getRedis_staff_init_flag().trim())) {
            List<Map<String, Object>> staffList = findBySql2Map(true, "select * from sys_staff ", new Object[]{});
            // The stream is used only for its side effects; the collected list is discarded.
            staffList.stream().map(s -> {
                List<Object> roleList = findBySql("select roleId from sys_staffrole where staffId=?", new Object[]{s.get("id")});
                s.put("roleIds", roleList);
                List<Map<String, Object>> staffAppendList = findBySql2Map(true, "\tSELECT * from sys_staffappend where staffId=?", new Object[]{s.get("id")});
                s.put("append", staffAppendList.size() > 0 ? staffAppendList.get(0) : null);
                // departmentIds starts with the permitted departments and adds each one's
                // comma-split parentids, read directly from sys_department.
                List<String> deptIds = findBySql("select deptid from sys_department_permission where staffid=?", new Object[]{s.get("id")});
                Set<String> allDeptIds = new HashSet<>();
                if (deptIds != null && deptIds.size() > 0) {
                    for (String deptId : deptIds) {
                        allDeptIds.add(deptId);
                        List<Map<String, Object>> parentids = findBySql2Map(true, "select parentids from sys_department where id=?", new Object[]{deptId});
                        if (!CollectionUtils.isEmpty(parentids) && ObjectUtils.isNotEmpty(parentids.get(0).get("parentids"))) {
                            allDeptIds.addAll(Arrays.asList(parentids.get(0).get("parentids").toString().split(",")));
                        }
                    }
                }
                // The staff's own department and its ancestors are always included.
                allDeptIds.add(s.get("departmentid").toString());
                List<Map<String, Object>> parentids = findBySql2Map(true, "select parentids from sys_department where id=?", new Object[]{s.get("departmentid").toString()});
                if (!CollectionUtils.isEmpty(parentids) && ObjectUtils.isNotEmpty(parentids.get(0).get("parentids"))) {
                    allDeptIds.addAll(Arrays.asList(parentids.get(0).get("parentids").toString().split(",")));
                }
                s.put("departmentIds", allDeptIds);
                // Rows without a login name are not cached.
                if (s.get("loginname") != null) {
                    redisTemplate.opsForValue().set("STAFF:" + s.get("loginname"), s);
                }
                return s;
            }).collect(Collectors.toList());
        }
    }

    /**
     * Rebuilds one staff's cache entry; when no row has the id, nothing is written.
     */
    public void updateRedisStaff(String staffId) {
        List<Map<String, Object>> staffList = findBySql2Map(true, "select * from sys_staff where id=? ", new Object[]{staffId});
        staffList.stream().map(s -> {
            List<Object> roleList = findBySql("select roleId from sys_staffrole where staffId=?", new Object[]{staffId});
            s.put("roleIds", roleList);
            List<Map<String, Object>> staffAppendList = findBySql2Map(true, "\tSELECT * from sys_staffappend where staffId=?", new Object[]{staffId});
            s.put("append", staffAppendList.size() > 0 ? staffAppendList.get(0) : null);
            // Unlike initRedisStaffs, ancestor ids come from departmentService.getParentIds rather
            // than from splitting the parentids column.
            List<String> deptIds = findBySql("select deptid from sys_department_permission where staffid=?", new Object[]{staffId});
            Set<String> allDeptIds = new HashSet<>();
            if (deptIds != null && deptIds.size() > 0) {
                for (String deptId : deptIds) {
                    allDeptIds.addAll(this.departmentService.getParentIds(deptId));
                    allDeptIds.add(deptId);
                }
            }
            // The home department and its ancestors are added whether or not permission rows
            // exist.
            allDeptIds.add(s.get("departmentid").toString());
            allDeptIds.addAll(this.departmentService.getParentIds(s.get("departmentid").toString()));
            s.put("departmentIds", allDeptIds);
            // Overwrites any entry under the current login name, so callers that rename must
            // delete the old key themselves, as put and del do.
            redisTemplate.opsForValue().set("STAFF:" + s.get("loginname"), s);
            return s;
        }).collect(Collectors.toList());
    }

}
