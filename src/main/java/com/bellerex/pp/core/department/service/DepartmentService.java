/*
 * Keeps a department tree in sys_department, where each row stores its parentId, a comma-joined
 * parentIds path listing ancestors nearest first, a "->"-joined parentNames path listing them root
 * first, and a levelNum equal to the number of ids in parentIds. Read methods page, walk and
 * search this tree by matching patterns against parentIds or by following parentId links, and feed
 * zTree-style node maps to a front end. post builds the paths from the parent's stored paths and
 * adds a state row and an append row. put re-derives them from the new parent and, on a rename,
 * rewrites descendants' parentNames and the staff table's copied name. del soft-deletes inside a
 * transaction that it marks rollback-only when a department is still in use.
 */
package com.bellerex.pp.core.department.service;

import cn.hutool.poi.excel.ExcelWriter;

import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.mybatis.util.AuthInfoUtil;
import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.department.domain.DepartmentState;
import com.bellerex.pp.core.department.domain.DeptAppend;
import com.bellerex.pp.core.department.mapper.DepartmentMapper;
import com.bellerex.pp.core.department.mapper.DepartmentStateMapper;
import com.bellerex.pp.core.department.mapper.DeptAppendMapper;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.permission.DepartmentPermissionService;
import com.bellerex.pp.permission.service.AuthToRedis;
import com.bellerex.pp.view.Tree;
import com.bellerex.util.file.ExcelOperator;
import com.bellerex.util.lang.Hanzi2Pinyin;
import com.bellerex.util.lang.StringUtil;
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

import javax.annotation.Resource;

import org.apache.commons.lang.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 部门service类
 *
 */
@Service
public class DepartmentService extends BaseService<DepartmentMapper, Department> implements DepartmentDubboService {
    /**
     * Used only by post, which inserts one DepartmentState row for every new department.
     */
    @Autowired
    private DepartmentStateMapper departmentStateMapper;
    /**
     * Used by post to insert the append row that each new department gets.
     */
    @Autowired
    private DeptAppendMapper deptAppendMapper;
    /**
     * Default ordering handed to CTProcesser.rewriteOrderStr by get(Page, String) and exportExcel.
     */
    private String initialOrderStr = " c.orderCode desc ";
    /**
     * Gives the departments a non-super-admin staff member may see; read by getAccessDeptsByUser.
     */
    @Resource
    public DepartmentPermissionService accessDeptService;
    /**
     * 显示部门列表(默认按orderCode倒序排序)
     *
     * @param page
     * @param deptId 为空时取当前登录员工所在部门
     * @return
     */
    @Transactional(readOnly = true)
    public Page get(Page page, String deptId) {
        // The logged-in staff is read on every call, but it is used only when deptId is blank.
        Staff staff = AuthInfoUtil.getStaff();
        if(StringUtil.isBlank(deptId)){
            deptId = staff.getDepartmentId();
        }
        // Parameters are bound by position, so their order must follow the placeholders: first
        // those of the initial condition, then those the search wrapper adds.
        List params = new ArrayList<>();
        String initialWhereStr;
        if(StringUtil.isNotEmpty(deptId)){
            // For deptId "7" the four patterns match parentIds such as "3,7,1", "7,1", "3,7" and
            // "7", that is, 7 as a whole segment anywhere in the path. The result is every
            // descendant of the department; by the way post builds parentIds, the department
            // itself is not included.
            params.add("%,"+deptId+",%");
            params.add(deptId+",%");
            params.add("%,"+deptId);
            params.add(deptId);
            params.add(0);
            initialWhereStr = " (c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=?) and c.deleted=? ";
        }else{
            // With no deptId and a staff member without a department, every department that is not
            // deleted is listed.
            initialWhereStr = " c.deleted=? ";
            params.add(0);
        }
        //处理查询条件
        WhereStatementWrapper whereStatement = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr, new Object[]{});
        // The returned statement replaces searchCondition and is appended directly after the join
        // in both queries below.
        page.searchCondition = whereStatement.getStatement();
        for (Object sqlParam : whereStatement.getParams()) {
            params.add(sqlParam);
        }

        // The count and the data query share the same FROM, join and condition, so total matches
        // the rows being paged; when total is 0 no data query runs and page.data is left
        // untouched.
        page.total = getCountBySql("select count(*) from sys_department c left join sys_department parent on c.parentId=parent.id " + page.searchCondition, params.toArray());
        if (page.total > 0) {
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
            page.data = pageBySql2Map("select c.*, parent.name parentname from sys_department c left join sys_department parent on c.parentId=parent.id " + page.searchCondition + page.orderCondition, page.page, page.pageSize, params.toArray());
        }
        return page;
    }

    /**
     * 返回部门
     *
     * @param id
     * @return
     */
    @Transactional(readOnly = true)
    public Department get(String id) {
        // The department must exist, because its parentId is read straight away; parentName is
        // filled from a second lookup only when parentId is not null.
        Department dept = getById(id);
        if (dept.getParentId() != null){ //非顶级节点
            Department parent = getById(dept.getParentId());
            dept.setParentName(parent.getName());
        }
        return dept;
    }

    /**
     * 读取根部门
     */
    @Transactional(readOnly = true)
    public List<Department> getRoot() {
        try {
            // Roots are rows whose parentId is null or empty. An empty result gives null rather
            // than an empty list, and so does any exception, which is logged and not rethrown.
            List<Map<String, Object>> list = findBySql2Map("select * FROM sys_department  d WHERE (d.parentId IS NULL OR d.parentId='') and deleted=0 ", new Object[]{});
            return CollectionUtils.isEmpty(list) ? null : MapToEntity.listMapToEntity(list, Department.class);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("读取根部门异常", e);
        }
        return null;
    }

    /**
     * 根据给定部门寻找它的组织(type==0的是组织类型)
     *
     * @param id
     * @return
     */
    @Transactional(readOnly = true)
    public Department getOrganization(String id) {
        // get also fills parentName, so each step of the search below costs two lookups.
        Department e = get(id);
        return this.getOrganization(e);
    }

    /**
     * 根据给定部门寻找它的组织(type==0的是组织类型)
     *
     * @param department
     * @return
     */
    @Transactional(readOnly = true)
    public Department getOrganization(Department department) {
        // 当前部门就是组织
        if ("0".equals(department.getType())) {
            // For the chain A (type "0") above B above C, starting at C: C is not type "0" and its
            // parent B is not either, so the search recurses on B, whose parent A is returned. If
            // no ancestor has type "0", the walk reaches a top-level department and gives null.
            return department;
        }
        Department parent = StringUtils.isEmpty(department.getParentId()) ? null : this.get(department.getParentId());
        // 最顶级的部门
        if (parent == null) {
            return null;
        }
        // 上级部门是组织
        if ("0".equals(parent.getType())) {
            return parent;
        }
        // 递归寻找上层组织
        return getOrganization(parent);
    }

    /**
     * 获取子部门
     *
     * @param id
     * @return List<Department>
     */
    @Transactional(readOnly = true)
    public List<Department> getChild(String id) {
        List<Map<String, Object>> list;
        // The id "0" stands for the top level; only rows with a null parentId count there, not an
        // empty one as in getRoot. id must not be null.
        if (id.equals("0")) {
            list = findBySql2Map("select * from sys_department  c where c.deleted=0 and c.parentId is null order by c.orderCode desc ", new Object[]{});
        } else {
            list = findBySql2Map("select * from sys_department  c where c.deleted=0 and c.parentId=? order by c.orderCode desc ", new Object[]{id});
        }
        return MapToEntity.listMapToEntity(list, Department.class);
    }

    /**
     * 获取子部门
     *
     * @param id
     * @return List<Department>
     */
    @Transactional(readOnly = true)
    public List<Department> getChild(String id, boolean parentGet) {
        // parentGet selects all descendants by parentIds patterns; otherwise only direct children
        // are selected. Both sort by orderCode ascending, unlike the single-argument getChild.
        if (parentGet) {
            return findBySql2Entity("select * from sys_department as c where  (c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds = ?) and c.deleted = 0 order by orderCode", new Object[]{"%," + id + "%", id + ",%", "%," + id, id});
        }
        return findBySql2Entity("select * from sys_department as c where c.parentId=? and c.deleted = 0 order by orderCode", new Object[]{id});
    }

    /**
     * 获取所有子部门
     *
     * @param id
     * @return
     */
    @Transactional(readOnly = true)
    public List<Department> getAllChild(String id) {
        // These patterns have no comma delimiters, so they match any row whose parentIds contains
        // id as plain text. Rows are sorted by levelNum and then orderCode, so shallower levels
        // come first.
        String condition = " c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=? ";
        List param = new ArrayList<>();
        param.add("%" + id);
        param.add(id + "%");
        param.add("%" + id + "%");
        param.add(id);
        return findBySql2Entity("select * from sys_department as c where c.deleted=0 and (" + condition + ") order by c.levelNum asc, c.orderCode asc  ", param.toArray());
    }

    /**
     * 获取所有子部门ID
     *
     * @param id 如果id为null，返回顶级部门ID
     * @return
     */
    @Transactional(readOnly = true)
    public List<String> getAllChildIds(String id) {
        List<String> allChild;
        if (id == null || StringUtil.isEmpty(id)) {
            // A null or empty id returns only top-level department ids.
            allChild = findBySql("select c.id from sys_department as c where c.parentId is null and c.deleted=0", new Object[]{});
        } else {
            // The same four segment patterns as in get(Page, String): the ids of all descendants,
            // not including id itself.
            allChild = findBySql("select c.id from sys_department as c where (c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=?) and c.deleted=0 ", new Object[]{"%," + id + ",%", id + ",%", "%," + id, id});
        }
        return allChild;
    }

    /**
     * 获取员工所处的最近部门
     *
     * @param staffId
     * @param getAllParent
     * @return
     */
    @Transactional(readOnly = true)
    public List<Department> getParentByStaff(String staffId, boolean getAllParent) {
        List<Department> parentList = new ArrayList<>();
        List<String> departmentIds = findBySql("select departmentId from sys_staff s where s.id=?", new Object[]{staffId});// 获取staffDepartment(因为员工只能属于一个部门，所以只有第一个)
        List<Department> departmentList = new ArrayList<>();
        // Each id found is resolved with getById; only the first department is used below.
        for(String departmentId:departmentIds){
            departmentList.add(getById(departmentId));
        }
        if (CollectionUtils.isEmpty(departmentList)) {
            return parentList;
        }
        Department department = departmentList.get(0);
        if (getAllParent) {
            parentList.add(department);
            // With getAllParent the list is the staff's own department followed by its ancestors
            // nearest first; without it, the list holds only the staff's own department.
            parentList.addAll(this.getParent(department.getId(), true));
        } else {
            parentList.add(department);
        }
        return parentList;
    }

    /**
     * 获取父部门
     *
     * @param id
     * @param getAllParent 是否获取所有父节点
     * @return List<Department>
     */
    @Transactional(readOnly = true)
    public List<Department> getParent(String id, boolean getAllParent) {
        List<Department> parentList = new ArrayList<>();// 这里要实例化,不能抽象
        Department department = this.get(id);
        if (getAllParent) {// 获取所有父节点
            String parentIds = department.getParentIds();
            if (!StringUtils.isEmpty(parentIds)) {
                // Ancestors are resolved one getById per id, in parentIds order, so the nearest
                // parent comes first and the root last.
                String[] parentIdsArr = parentIds.split(",");
                for (String parentId : parentIdsArr) {
                    parentList.add(getById(parentId));
                }
            }
        } else {
            if (StringUtils.isEmpty(department.getParentId())) {
                // A top-level department gives null here, while the getAllParent branch gives an
                // empty list for it.
                return null;
            }
            Department parentDepartment = this.get(department.getParentId());
            parentList.add(parentDepartment);
        }
        return parentList;
    }

    /**
     * 返回父部门id,递归父部门,直到顶层
     *
     * @param id
     * @return String
     */
    @Transactional(readOnly = true)
    public List<String> getParentIds(String id) {
        List<String> parentIds = new ArrayList<>();
        return getParentIdsTool(id, parentIds);
    }

    /**
     * Follows stored parentId links rather than the parentIds text, one getById per level, and
     * adds each parent id in turn. For C under B under A, starting at C gives [B, A]. The walk
     * stops at an empty parentId or at an id that resolves to no department.
     */
    private List<String> getParentIdsTool(String id, List<String> parentIds) {
        if (!StringUtils.isEmpty(id)) {
            Department department = getById(id);
            if (department != null) {
                if (!StringUtils.isEmpty(department.getParentId())) {// 若父部门不为空,则添加，递归往上级找
                    parentIds.add(department.getParentId());
                    // The recursive call fills the same list, so its return value is not needed.
                    this.getParentIdsTool(department.getParentId(), parentIds);
                } else {// 顶级部门
                    return parentIds;
                }
            }
        }
        return parentIds;
    }

    /**
     * 根据id查询,然后修改部门(主要用于修改部门,部门主要通过post方法加入)
     * 如果修改了名字,则应该连带修改子部门
     *
     * @param department
     * @return
     */
    @Transactional
    public Department put(Department department) {
        // jCh is recomputed from the new name and copied onto the stored row further down.
        department.setjCh(Hanzi2Pinyin.getAttributeName(department.getName()));
        // An empty parentId is turned into null so that the branch below clears the stored path.
        if ("".equals(department.getParentId())) {// 父部门修改为顶级
            department.setParentId(null);
        }
        // Only selected fields are copied from the input onto the stored row; every other stored
        // column is kept as it is.
        Department storedDepartment = getById(department.getId());
        String nameBeforeUpdate = storedDepartment.getName();
        String nameAfterUpdate = department.getName();
        // On a rename, the descendants' parentNames and the name copied into
        // sys_staff.departmentName are updated in the same transaction. The stored name must not
        // be null.
        if (!nameBeforeUpdate.equals(nameAfterUpdate)) {// 修改子部门的树层级名字
            this.updateChildDeptTreeName(department.getId(), nameBeforeUpdate, nameAfterUpdate);
            this.execNoResultSql("update sys_staff set departmentName =? where departmentId=?", new Object[]{nameAfterUpdate, department.getId()});
        }
        storedDepartment.setDescription(department.getDescription());
        storedDepartment.setName(nameAfterUpdate);
        // 获取父部门的parentIds(更新parentNames,parentIds字段)
        Department fatherDepartment = getById(department.getParentId());
        // An empty parentId moves the department to the top level and clears its path. An id that
        // resolves to no department leaves parentId, parentIds and parentNames as stored.
        if (fatherDepartment != null) {
            // parentIds lists ancestors nearest first, but parentNames lists them root first. For
            // a parent 5 with parentIds "2,1" and parentNames "A->B" and name "C", the result is
            // "5,2,1" and "A->B->C"; under a top-level parent 5 it is just "5".
            storedDepartment.setParentIds(StringUtils.isEmpty(fatherDepartment.getParentIds()) ? department.getParentId() : department.getParentId() + "," + fatherDepartment.getParentIds());
            storedDepartment.setParentId(fatherDepartment.getId());
            if (StringUtil.isNotBlank(fatherDepartment.getParentNames())){
                storedDepartment.setParentNames(fatherDepartment.getParentNames() + "->" + fatherDepartment.getName());// 父部门名称级联
            } else{
                storedDepartment.setParentNames(fatherDepartment.getName());// 父部门名称级联
            }
        } else if (department.getParentId() == null) {
            storedDepartment.setParentId(null);
            storedDepartment.setParentIds("");
            storedDepartment.setParentNames("");
        }
        // type is copied as given, so a null type in the input replaces the stored one.
        storedDepartment.setjCh(department.getjCh());
        storedDepartment.setType(department.getType());
        storedDepartment.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        updateById(storedDepartment);//保存部门
        // The append row is updated only when the caller supplies one, and it is tied to this
        // department's id first.
        DeptAppend append = department.getAppend();
        if(append != null){
            append.setDepartmentId(storedDepartment.getId());
            updateDepAppend(append);
        }
        return storedDepartment;
    }

    /**
     * Passes the append row to baseDao inherited from BaseService; put calls it with departmentId
     * already set.
     */
    @Transactional
    public void updateDepAppend(DeptAppend append) {
        baseDao.update(append);
    }

    /**
     * 修改下级部门树名称
     *
     * @param id 改名的部门id
     * @param oldName
     * @param newName
     */
    @Transactional
    public void updateChildDeptTreeName(String id, String oldName, String newName) {
        // Only the descendants of department id are selected, and only the path segment that
        // stands for it is replaced: parentIds lists n ancestors nearest first and parentNames
        // lists them root first, so the id at index i of parentIds is name n-1-i.
        List<Map<String, Object>> deptlist = findBySql2Map(true, "select * from sys_department where parentIds like ? or parentIds like ? or parentIds like ? or parentIds=? ", new Object[]{"%," + id + ",%", id + ",%", "%," + id, id});
        // Descendants are the only rows selected, so id appears in each row's parentIds.
        for (Map<String, Object> m : deptlist) {
            // Map keys are read in lower case, as the column maps are read throughout this class.
            String[] names = ("" + m.get("parentnames")).split("->");
            // For parentIds "5,2,1" and parentNames "A->B->C", renaming department 2: indexOf
            // gives 1, so i = 3 - 1 - 1 = 1, and names[1] "B" is replaced. A negative i, or a name
            // there that differs from oldName, leaves the row untouched.
            int i = names.length - 1 - Arrays.asList(("" + m.get("parentids")).split(",")).indexOf(id);
            if (i >= 0 && names[i].equals(oldName)) {
                names[i] = newName;
                m.put("parentnames", String.join("->", names));
                // The whole row map is turned back into a Department, so updateById writes every
                // column with the values just read.
                Department department = MapToEntity.mapToEntity(m, Department.class);
                this.updateById(department);
            }
        }
    }

    /**
     * 添加部门
     *
     * @param department
     * @return
     */
    @Transactional
    public Department post(Department department) {
        // 获取父deptId
        String fatherId = department.getParentId();
        // The new department comes after its siblings: with orderCodes 1 to 4 under the same
        // parent it gets 5, and lists sorted by orderCode descending show it first. getMaxOrderId
        // gives 0 when the parent has no children, so the first child gets 1.
        Integer maxOrder = this.getMaxOrderId(fatherId);
        if(null == maxOrder){
            department.setOrderCode(1);
        }else{
            department.setOrderCode(maxOrder+1);
        }
        // An empty id becomes null before save; the id read back after save is then used for the
        // state and append rows.
        if (StringUtils.isEmpty(department.getId())) {
            department.setId(null);
        }
        department.setDeleted(0);
        department.setjCh(Hanzi2Pinyin.getAttributeName(department.getName()));

        String parentIds = "";
        String parentNames = "";
        // 获取父部门的parentIds(更新parentNames,parentIds字段)
        Department fatherDepartment = getById(fatherId);
        // 如果不是空的话,需要生成parentIds
        if (!StringUtils.isEmpty(fatherId)) {
            // Both paths must be present to extend them: a father 5 with parentIds "2,1",
            // parentNames "A->B" and name "C" gives "5,2,1" and "A->B->C". A father without them
            // gives "5" and "C".
            if (!StringUtils.isEmpty(fatherDepartment.getParentIds()) && !StringUtils.isEmpty(fatherDepartment.getParentNames())) {
                parentIds = fatherId + "," + fatherDepartment.getParentIds();
                parentNames = fatherDepartment.getParentNames() + "->" + fatherDepartment.getName();
            } else {
                parentIds = fatherId;
                parentNames = fatherDepartment.getName();
            }
        } else{
            department.setParentId(null);
        }
        department.setParentIds(parentIds);
        department.setParentNames(parentNames);
        // The level is the number of ancestors: "5,2,1" gives 3, and a top-level department gives
        // 0.
        int levelNum = this.getLevelByIds(department.getParentIds());
        department.setLevelNum(String.valueOf(levelNum));
        department.setInsertTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        department.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        this.save(department);
        String deptId = department.getId();
        String parentId = department.getParentId();
        // 重新设置当前父部门的子部门个数(childDeptNum)
        if (!StringUtils.isEmpty(parentId)) {
            String sql = "update sys_department_state  d set d.childDeptNum=d.childDeptNum+1 where d.departmentId=?";
            this.execNoResultSql(sql, new Object[]{parentId});
        }
        // 默认为其添加一个状态实体
        DepartmentState ds = new DepartmentState();
        ds.setDepartmentId(deptId);
        this.departmentStateMapper.insert(ds);
        //插入部门附加信息
        DeptAppend append = department.getAppend();
        if(append != null){
            append.setDepartmentId(deptId);
            this.deptAppendMapper.insert(append);
        }else{
            append = new DeptAppend();
            append.setDepartmentId(deptId);
            this.deptAppendMapper.insert(append);
        }
        return department;
    }

    /**
     * 获取同级中的最大orderid(getMax with level)
     *
     * @param parent_id
     * @return
     */
    @Transactional(readOnly = true)
    public Integer getMaxOrderId(String parent_id) {
        Map<String, Object> m;
        // Null or empty selects the top level, where only a null parentId counts.
        if (parent_id == null || StringUtil.isEmpty(parent_id)) {
            m = getUniqueResultBySql(true, "SELECT MAX(e.orderCode) max FROM sys_department  e WHERE e.parentId is null", new Object[]{});
        } else {
            m = getUniqueResultBySql(true, "SELECT MAX(e.orderCode) max FROM sys_department  e WHERE e.parentId= ?", new Object[]{parent_id});
        }
        Integer max = 0;
        // MAX gives null when no rows match, which leaves the result at 0; otherwise the value is
        // parsed from its text form.
        if (m.get("max") != null) {
            max = Integer.parseInt("" + m.get("max"));
        }
        return max;
    }

    /**
     * 查询id的用逗号拼接好的字符串parentIds,获取其层级
     *
     * @param parentIds 用逗号拼接好的字符串parentIds
     * @return 层级
     */
    public int getLevelByIds(String parentIds) {
        // Counts comma-separated ids: "5,2,1" gives 3, and null or "" gives 0.
        if (StringUtils.isEmpty(parentIds)) {
            return 0;
        }
        return parentIds.split(",").length;
    }

    /**
     * 逻辑删除部门.部门下存在员工、角色或下级部门时不允许删除.
     *
     * @param ids
     * @return boolean ==true ,表示删除成功
     */
    @Transactional
    public boolean del(String[] ids) {
        // One timestamp is shared by all departments deleted in this call.
        String updateTime = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        Staff loginStaff = AuthInfoUtil.getStaff();
        for(String id : ids){
            // Each id must name an existing department, because its name and parentId are read
            // below.
            Department department= getById(id);
            int staffCount = this.getCountBySql("select count(*) from sys_staff where deleted=0 and departmentId=?", new Object[]{id});
            int roleCount = this.getCountBySql("select count(*) from sys_role where deleted=0 and departmentId=?", new Object[]{id});
            int childCount = this.getCountBySql("select count(*) from sys_department where deleted=0 and parentId=?", new Object[]{id});
            // A department with active staff, roles or child departments stops the loop. The
            // transaction is then rolled back, so departments handled earlier in the same call
            // are not deleted either.
            if (staffCount + roleCount + childCount != 0) {//为空才能删除
                TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                return false;
            }
            // A soft delete: deleted becomes 1 and a question mark is appended to the stored name.
            this.execNoResultSql("update sys_department set updateTime=?, deleted=?,name=? where id=?", new Object[]{updateTime, 1,department.getName()+"?", id});
            // The parent's child count drops by one. A top-level department has a null parentId,
            // which matches no row in this update.
            this.execNoResultSql("update sys_department_state  d set d.childDeptNum=(d.childDeptNum-1) where departmentId=?", new Object[]{department.getParentId()});
            // Owner type 2 marks rows owned by a department. Their resource ids are collected
            // first so AuthToRedis can rebuild their owners once the rows themselves are deleted.
            List<Map<String, Object>> list = findBySql2Map(true,"select *  from sys_resource_permission where ownerType=? and ownerId=?",new Object[]{2,id});
            Set<String> permissions  =new HashSet<>();
            // The set drops duplicate resource ids and skips empty ones before they are passed to
            // AuthToRedis.
            for(Map m:list){
                if(!org.apache.commons.lang3.StringUtils.isEmpty(m.get("resourceid").toString())){
                    permissions.add(m.get("resourceid").toString());
                }
            }
            this.execNoResultSql("delete from sys_resource_permission where ownerType=? and ownerId=?", new Object[]{2,id});
            AuthToRedis.updateAuth(permissions.toArray(new String[0]));
            // Logged under business type "3" with the acting staff's name and id.
            LoggerBox.BUSINESS_LOGGER.record("3", loginStaff.getName() + "("+loginStaff.getId()+")" +"删除了"+ Department.class+"("+id+")");
        }
        // Runs once after the loop and clamps every negative childDeptNum in the table to 0.
        this.execNoResultSql("update sys_department_state  d set d.childDeptNum=0 where d.childDeptNum<0", new Object[]{});
        return true;
    }

    /**
     * 给前端异步获取部门树(zTree的lazy形式)，因为从数据库中获取只须id、name、parentId(pid)
     *
     * @param pid      要展开的父部门id，为空时返回顶层节点
     * @param staff
     * @param levelNum 层级限制（等于3时，则只准选择第三层及以上的树展开，超过树层级不允许展开）
     * @return
     */
    @Transactional(readOnly = true)
    public List<Tree> lazyDeptTreeService(String pid, Staff staff, String levelNum) {
        // A single fixed staff id marks the super administrator, as in getAccessDeptsByUser.
        boolean superAdmin = staff.getId().equals("402881f7347e754501347e9d325c0003");
        List<Map<String, Object>> trees;
        // Only a null pid selects the root level; an empty pid goes to the branches below and is
        // matched against parentId as it is. The super admin gets the top-level departments, while
        // others get the departments listed for them in sys_department_permission, at whatever
        // depth they sit.
        if (pid == null) {
            if (superAdmin) {
                trees = findBySql2Map("SELECT dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype ," +
                        "(CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0 THEN 'true' ELSE 'false' END) as isParent " +
                        "from sys_department dept WHERE dept.parentId is null and deleted=0 order by dept.orderCode desc", new Object[]{});
            } else {
                trees = findBySql2Map("SELECT  dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype," +
                        "(CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0  THEN 'true' ELSE 'false' END) as isParent " +
                        " from sys_department_permission per LEFT JOIN sys_department dept on per.deptId=dept.id  WHERE per.staffId=? and dept.deleted=0 order by dept.orderCode desc", new Object[]{staff.getId()});
            }
        } else {
            // With a level limit of 3, a child at level 3 is still listed, but its isParent is
            // 'false' because its own levelNum is not below 3, so the tree cannot expand past the
            // limit.
            if (!StringUtils.isEmpty(levelNum)) {
                trees = findBySql2Map("SELECT dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype ," +
                        "(CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and dept.levelNum <? and cdept.deleted=0)>0 THEN 'true' ELSE 'false' END) as isParent " +
                        "from sys_department dept WHERE dept.parentId=? AND dept.levelNum<=? and dept.deleted=0 order by dept.orderCode desc", new Object[]{levelNum, pid, levelNum});
            } else {
                trees = findBySql2Map("SELECT dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype ," +
                        "(CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0 THEN 'true' ELSE 'false' END) as isParent " +
                        "from sys_department dept WHERE dept.parentId=? and dept.deleted=0 order by dept.orderCode desc", new Object[]{pid});
            }
        }
        // isParent comes from the SQL as the text 'true' or 'false' and is mapped onto Tree
        // together with the other aliased columns.
        return MapToEntity.listMapToEntity(trees, Tree.class);
    }

    /**
     * 部门搜索
     *
     * @param loginStaff
     * @param separator
     * @param keyword
     * @return
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> searchTreeService(Staff loginStaff, String separator, String keyword) {
        //默认查整个部门
        List<Department> rootDepts = this.getAccessDeptsByUser(loginStaff);

        // Hits are collected as ids first, and the nodes are loaded in one query at the end.
        List<Map<String, Object>> trees = new ArrayList<Map<String, Object>>();
        //检索出的部门——集合
        Set<String> ids = new HashSet<>();
        for (Department dept : rootDepts) {
            // For each accessible root, finds non-deleted departments whose name contains the
            // keyword and whose parentIds contains the root id as text.
            List<Map<String, Object>> list = findBySql2Map(true,"SELECT  dept.id as id,dept.name as name,case when dept.parentId is null then '0' else dept.parentId " +
                    " end as pid, dept.parentIds as pids, 'base/plugins/zTree_v3/metroStyle/img/division.png' as icon , 'dept' as nodetype , (CASE WHEN (SELECT count(*) FROM " +
                    "sys_department cdept WHERE cdept.parentId=dept.id)>0 THEN 'true' ELSE 'false' END) as isParent " +
                    "FROM sys_department dept  where dept.name like ? and dept.parentIds like ? and dept.deleted=0 order by dept.orderCode desc ", new Object[]{"%" + keyword + "%", "%" + dept.getId() + "%"});
            for (Map<String, Object> m : list) {
                // Each hit adds its parent, its whole ancestor path and itself, so the tree can be
                // drawn from the root down to every hit. A hit 9 with pid 5 and pids "5,2,1" adds
                // 5, 2, 1 and 9; a top-level pid adds "0".
                String parentIds = m.get("pid") + "," + m.get("pids") + "," + m.get("id");
                ids.addAll(Arrays.asList(parentIds.split(",")));
            }
            // A root's own parentIds does not contain its id, so the query above cannot return the
            // root; it is added here when its name contains the keyword.
            if (dept.getName().contains(keyword)) {
                ids.add(dept.getId());
            }
        }
        // All collected ids are loaded with one IN list of placeholders, one per id; an empty set
        // gives an empty list with no query.
        if (ids.size() > 0) {
            List<Map<String, Object>> list = findBySql2Map(true,"SELECT  dept.id as id,dept.name as name,case when dept.parentId is null then '0' " +
                    "else dept.parentId  end as pid,  'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ," +
                    " 'dept' as nodetype , (CASE WHEN (SELECT count(*) FROM " +
                    "sys_department cdept WHERE cdept.parentId=dept.id)>0 THEN 'true' ELSE 'false' END) as isParent " +
                    "FROM sys_department dept  where dept.id in(" + CommonUtil.getSqlStr(ids.size()) + ") order by dept.orderCode desc ",ids.toArray());
            trees.addAll(list);
            return trees;
        } else {
            return trees;
        }
    }

    /**
     * Walks up from id through parentId, adding each department, until it has added stopId or
     * getById returns no department. For 9 under 5 under 2 under 1 with stopId 2, it adds 9, 5 and
     * 2; if stopId is not on the path, the walk goes on up to the top.
     */
    @Transactional(readOnly = true)
    public void addDeptsNodes(Set<Department> allNodes, String id, String stopId) {
        for (; ; ) {
            Department department = getById(id);
            if (department != null) {
                allNodes.add(department);
                if (department.getId().equals(stopId)) {//到达停止节点，停止递归
                    break;
                }
                id = department.getParentId();
            } else {
                break;
            }
        }
    }

    /**
     * name is bound as the LIKE pattern as given, so any wildcards must come from the caller;
     * results are sorted by orderCode ascending.
     */
    @Transactional(readOnly = true)
    public List<Department> searchDept(String name) {
        return this.findBySql2Entity("select * from sys_department as c where c.deleted=0 and c.name like ? order by c.orderCode asc", new Object[]{name});
    }

    /**
     * The super admin gets every top-level department as a root; any other user gets the
     * departments returned by accessDeptService. searchTreeService uses these as the roots of its
     * search.
     */
    @Transactional(readOnly = true)
    public List<Department> getAccessDeptsByUser(Staff user) {
        boolean superAdmin = user.getId().equals("402881f7347e754501347e9d325c0003");
        List<Department> rootDepts = new ArrayList<Department>();
        if (superAdmin) { //超管可查整个部门树
            // getRoot gives null when it finds nothing or fails.
            List<Department> roots = this.getRoot();
            if (roots != null) {
                rootDepts.addAll(roots);
            }
        } else {
            List<Department> depts = this.accessDeptService.listAccessDepts(user.getId());
            rootDepts.addAll(depts);
        }
        return rootDepts;
    }

    /**
     * 部门拖拽排序(ids组成的顺序排序)
     *
     * @param ids
     */
    @Transactional
    public void sort(String ids) {
        // One leading comma is stripped so that split does not produce an empty first id.
        if (ids.indexOf(",") == 0) {
            ids = ids.substring(1);
        }
        String[] idArray = ids.split(",");
        // The smallest orderCode among the listed departments is the base of the new numbering.
        List<Map<String, Object>> list = this.findBySql2Map(true, "select min(orderCode) min from sys_department where id in (" + CommonUtil.getSqlStr(idArray.length) + ")", idArray);
        Integer minOrderId = 0;
        if(list.size() > 0 ){
            minOrderId = Integer.parseInt("" + list.get(0).get("min"));
        }
        if (idArray != null && idArray.length > 0) {
            for (int i = 0; i < idArray.length; i++) {
                Department department = this.get(idArray[i]);
                // For ids "a,b,c" with a minimum of 4, the orderCodes become 7, 6 and 5. The
                // listed departments keep the same range of codes, and the first id gets the
                // highest one, so it is shown first in the descending lists.
                department.setOrderCode(minOrderId + idArray.length - i);
                department.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                this.updateById(department);
            }
        }
    }

    /**
     * Builds an Excel sheet of departments, either those ticked in the request or those matching
     * the page's search condition.
     */
    @Transactional(readOnly = true)
    public ExcelWriter exportExcel(Page page) {
        //处理查询条件
        WhereStatementWrapper whereStatement = CTProcesser.parseWhere2Wrapper(page.searchCondition, "   c.deleted=0 ", new Object[]{});
        page.searchCondition = whereStatement.getStatement();
        page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
        // When the request carries ck_ids, the chosen ids replace the search condition and its
        // parameters entirely, including the deleted filter; only the order clause is kept.
        String ids = CurrentInfo.getRequest().getParameter("ck_ids");
        String[] idArray = StringUtil.isEmpty(ids) ? null : ids.split(",");
        StringBuilder sql = new StringBuilder("select c.*, parent.name parentname from sys_department c left join sys_department parent on c.parentId=parent.id");
        List<Map<String, Object>> data;
        Object[] params = whereStatement.getParams();
        if (idArray != null && idArray.length > 0) {
            sql.append(" where c.id in (");
            for (String m : idArray) {
                sql.append("?,");
            }
            // Removes the trailing comma left after the last placeholder.
            sql.deleteCharAt(sql.length() - 1).append(") ");
            params = idArray;
        } else {
            sql.append(page.searchCondition);
        }

        data = findBySql2Map(true,sql.append(page.orderCondition).toString(), params);

        // The insertion order sets the column order; each key is the header text in the form
        // ExcelOperator reads, and each value is the lower-case column key in the row maps.
        Map<String, String> alias = new LinkedHashMap<String, String>();
        alias.put("部门名称;;1", "name");
        alias.put("父部门;;1", "parentname");
        alias.put("部门路径;;1", "parentnames");

        return ExcelOperator.createExcel(data, alias);
    }
}
