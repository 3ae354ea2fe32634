/*
 * Manages the sys_department tree through the inherited baseDao. Each row has a parentId, a
 * parentIds path of ancestor ids joined by commas with the nearest first, a parentNames path
 * joined by "->" with the root first, a levelNum, and a deleted flag that marks soft deletion.
 * Readers find descendants by matching an id inside parentIds with LIKE patterns. Writers (post,
 * put, delete, sort) keep those paths, staff department names, the childDeptNum counters in
 * sys_department_state and the DeptAppend rows in step. Non-admin access goes through
 * DepartmentPermissionService.
 */
package com.bellerex.pp.core.department.service;

import cn.hutool.poi.excel.ExcelWriter;

import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.core.util.AuthInfoUtil;
import com.bellerex.core.util.CurrentInfo;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.department.domain.DepartmentState;
import com.bellerex.pp.core.department.domain.DeptAppend;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.permission.service.DepartmentPermissionService;
import com.bellerex.pp.view.Tree;
import com.bellerex.util.file.ExcelOperator;
import com.bellerex.util.lang.Hanzi2Pinyin;
import com.bellerex.util.lang.StringUtil;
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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 部门Service
 */
public class DepartmentService extends BaseService implements DepartmentDubboService {
	/**
	 * Default order clause for the paged and export queries; it uses the alias c, so any query it
	 * is appended to must alias sys_department as c.
	 */
	private String initialOrderStr=" c.orderCode desc ";//缺省排序条件
	
	/**
	 * Used by getAccessDeptsByUser to list the departments a staff member who is not the admin may
	 * see.
	 */
	@Resource public DepartmentPermissionService accessDeptService;
	

	/** 获得子部门列表 */
	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public Page get(Page page, String pid) {
		Staff currentUser= AuthInfoUtil.getStaff();
		
		List<Object> paramValues=new ArrayList<Object>();
		String initialWhereStr;//每次调用各用自己的条件，并发调用互不影响
		// A blank pid falls back to the current user's own department, so the page lists that
		// user's descendants.
		if(StringUtil.isBlank(pid)){
			pid=currentUser.getDepartmentId();
		}

		if (StringUtil.isNotEmpty(pid)) {
			// The four values match pid as a middle, first, last or only element of parentIds,
			// which selects descendants at any depth but not the department itself. For example, a
			// row with parentIds "B,A" matches pid A through "%,A".
			paramValues.add("%,"+pid+",%");
			paramValues.add(pid+",%");
			paramValues.add("%,"+pid);
			paramValues.add(pid);
			// Values are added in the same order as the placeholders in initialWhereStr, so the
			// deleted flag comes last.
			paramValues.add(0);
			initialWhereStr = " (c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=?) and c.deleted=? ";
		}else{
			initialWhereStr = " c.deleted=? ";
			paramValues.add(0);
		}
		// The caller's search condition is merged after the initial where clause, and its
		// parameters are appended after the ones above so the placeholder order still lines up.
		WhereStatementWrapper wherewrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,initialWhereStr);
		page.searchCondition = wherewrapper.getStatement();
		for (Object obj:wherewrapper.getParams()) {
			paramValues.add(obj);
		}
		// The count runs first, and the data query only runs when it finds rows; otherwise
		// page.data is left as it was passed in.
		String countSql = "select count(*) from sys_department c left join sys_department parent on c.parentId=parent.id "+page.searchCondition;
		page.total = baseDao.getCountBySql(countSql,paramValues.toArray());

		if (page.total > 0) {
			// Falls back to initialOrderStr when the page gives no order of its own.
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition,initialOrderStr);
			StringBuilder sb = new StringBuilder();
			sb.append("select c.*, parent.name parentname ");
			sb.append("from sys_department c left join sys_department parent on c.parentId=parent.id "+page.searchCondition);
			sb.append(page.orderCondition);
			String sql = sb.toString();
			page.data = baseDao.pageBySql2Map(sql, page.page, page.pageSize,paramValues.toArray());
		}
		return page;
	}

	/** 获得部门信息 */
	@Transactional(readOnly = true)
	public Department get( String id) {
		// parentName is not stored on the row; it is filled from a second lookup of the parent so
		// callers can show it.
		Department entity = baseDao.get(Department.class,id);
		if(entity.getParentId()!=null){
			String parentName = baseDao.get(Department.class,entity.getParentId()).getName();
			entity.setParentName(parentName);
		}
		return entity;
	}

	/** 获得根部门列表 */
	@SuppressWarnings("rawtypes")
	@Transactional(readOnly = true)
	public List<Department>  getRoot() {
		// A root is any undeleted row whose parentId is null or an empty string.
		String sql = "select * FROM sys_department  d WHERE (d.parentId IS NULL OR d.parentId='') and deleted=0 ";
		try{
			List deptMapList = baseDao.findBySql2Map(sql);
			// Returns null rather than an empty list, both when nothing is found and when the
			// query fails, so callers must check for null.
			if(CollectionUtils.isEmpty(deptMapList)) return null;
			return (List<Department>) MapToEntity.listMapToEntity(deptMapList, Department.class);
		}catch(Exception se){
			LoggerBox.EXCEPTION_LOGGER.record("读取根部门异常",se);
			return null;
		}
	}

	/** 根据组织机构id获得组织机构信息 */
	@Transactional(readOnly = true)
	public Department getOrganization(String id) {
		return getOrganization( get(id));
	}

	/** 根据部门信息获得组织机构信息 */
	@Transactional(readOnly = true)
	public Department getOrganization(Department dept) {
		// Walks up parentId links to the nearest department whose type is "0", including the
		// department itself. For example, C(type 1) under B(type 1) under A(type 0) returns A. It
		// returns null if the top is reached with no such type.
		Department superDept = StringUtils.isEmpty(dept.getParentId()) ? null : this.get(dept.getParentId());
		if("0".equals(dept.getType())){
			return dept;
		}else if(superDept == null){
			return null;
		}
		else if("0".equals(superDept.getType())){
			return superDept;
		}else {
			return this.getOrganization( superDept);
		}
	}

	/** 根据上级部门ID获得子部门列表 */
	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public List<Department> getChild(String parentId) {
		List list = null;
		// The value "0" stands for the top level, which is queried as parentId is null; the
		// results are ordered by orderCode descending.
		if(parentId.equals("0")){
			list=baseDao.findBySql2Map("select * from sys_department  c where c.deleted=0 and c.parentId is null order by c.orderCode desc ");
		}else{
			list=baseDao.findBySql2Map("select * from sys_department  c where c.deleted=0 and c.parentId=? order by c.orderCode desc ", parentId);
		}
		return (List<Department>) MapToEntity.listMapToEntity(list, Department.class);
	}

	/** 获得子部门列表 */
	@Transactional(readOnly = true)
	public List<Department> getChild(String id, boolean recursive) {
		List<Department> deptList = null;
		// The recursive branch matches parentIds in the same way as the paged get; the other
		// branch lists only direct children. Both order by orderCode ascending.
		if(recursive){
			String sql = "select * from sys_department as c where  (c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds = ?) and c.deleted = 0 order by orderCode";
			deptList = baseDao.findBySql2Entity(Department.class,sql,"%," + id + "%",id + ",%", "%," + id,id);
		} else{
			String sql = "select * from sys_department as c where c.parentId=? and c.deleted = 0 order by orderCode";
			deptList = baseDao.findBySql2Entity(Department.class,sql,id);
		}
		return deptList;
	}

	/** 获得所有子部门列表 */
	@Transactional(readOnly = true)
	public List<Department> getAllChild(String deptId) {
		// The four patterns test for deptId anywhere in the parentIds text. Results are sorted by
		// levelNum and then orderCode, so shallower departments come first.
		String strWhere = " c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=? ";
		List<Object> paramsValues=new ArrayList<Object>();
		paramsValues.add( "%" + deptId);
		paramsValues.add(deptId + "%");
		paramsValues.add("%" + deptId + "%");
		paramsValues.add(deptId);
		String sql = "select * from sys_department as c where c.deleted=0 and ("+strWhere+")" + " order by c.levelNum asc, c.orderCode asc  ";
		return baseDao.findBySql2Entity(Department.class,sql,paramsValues.toArray());
	}

	/** 获得子部门Id列表 */
	@Transactional(readOnly = true)
	public List<String> getAllChildIds(String deptId) {
		this.getRoot();
		List allChildIds = null;
		// A null or empty deptId returns the ids of the top-level departments instead of
		// descendants.
		if (deptId == null||StringUtil.isEmpty(deptId)) {
			allChildIds = baseDao.findBySql("select c.id from sys_department as c where c.parentId is null and c.deleted=0");//返回根部门
		} else {
			String strWhere = " c.parentIds like ? or c.parentIds like ? or c.parentIds like ? or c.parentIds=? ";
			allChildIds=baseDao.findBySql("select c.id from sys_department as c where (" + strWhere + ") and c.deleted=0", "%," + deptId + ",%", deptId + ",%", "%," + deptId, deptId);
		}
		return allChildIds;
	}

	/** 获得用户所在部门的上级部门列表(单级或递归向上到根部门) */
	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public List<Department> getParentByStaff(String userId,boolean recursive) {
		List<Department> parents = new ArrayList<Department>();
		// Only the first department found for the staff id is used; an unknown staff id gives an
		// empty list.
		List<String> deptId =(List<String>)baseDao.findBySql("select departmentId from sys_staff s where s.id=?", userId);
		List<Department> current = new ArrayList<Department>();
		for(String single:deptId){
			current.add(baseDao.get(Department.class,single));
		}
		if(CollectionUtils.isEmpty(current)) return parents;
		Department d = current.get(0);
		if (recursive) {
			parents.add(d);
			// In recursive mode the result is the staff member's own department followed by every
			// ancestor, nearest first, as getParent reads them from parentIds.
			parents.addAll( this.getParent(d.getId(), true));
		} else {
			parents.add(d);
		}
		return parents;
	}

	/** 获得上级部门列表 */
	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public List<Department> getParent(String deptId,boolean recursive) {
		List<Department> parents = new ArrayList<Department>();
		// The recursive branch follows the stored parentIds order, nearest ancestor first; the
		// single-level branch returns null, not an empty list, for a top-level department.
		Department current = this.get(deptId);
		if (recursive) {
			String pids = current.getParentIds();
			if(!StringUtils.isEmpty(pids)){
				for(String pid:pids.split(",")){
					Department parent=baseDao.get(Department.class,pid);
					parents.add(parent);
				}
			}
		} else {
			if(StringUtils.isEmpty(current.getParentId())) return null;
			parents.add(this.get(current.getParentId()));
		}
		return parents;
	}

	/** 获得上级部门Id列表 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<String> getParentIds(String deptId) {
		List<String> pids = new ArrayList<String>();
		return collectParentIds( deptId,pids);
	}

	/**
	 * Follows parentId links one row at a time and appends each parent, nearest first. For
	 * example, D under C under B gives [C, B]. It stops at an empty id, a missing row or a row
	 * with no parent.
	 */
	private List<String> collectParentIds(String deptId,List<String> pids) {
		if (StringUtils.isEmpty(deptId)) {
			return pids;
		}else {
			Department dept= baseDao.get(Department.class,deptId);
			if(dept!=null&&!StringUtils.isEmpty(dept.getParentId())) {
				pids.add(dept.getParentId());
				return collectParentIds(dept.getParentId(),pids);
			}
		}
		return pids;
	}

	/** 更新部门信息 */
	@Transactional
	public Department put(Department org) {
		// The jCh value is recomputed from the new name with Hanzi2Pinyin.
		org.setjCh(Hanzi2Pinyin.getAttributeName(org.getName()));
		// An empty parentId is turned into null so the top-level branch below applies.
		if("".equals(org.getParentId())){
			org.setParentId(null);
		}
		// Changes are copied onto the stored row rather than saving org directly, so only
		// description, name, parent path, jCh and updateTime change.
		Department dept=baseDao.get(Department.class,org.getId());
		//更新与之相关的子部门名称
		String oldName=dept.getName();
		String newName=org.getName();
		// On a rename, the descendants' parentNames and the departmentName on staff rows are
		// rewritten before the department row itself is updated.
		if(!oldName.equals(newName)){
			updateChildDeptTreeName(org.getId(),oldName,newName);
			//同时更新部门人员表里的所属部门属性
			String sql="update sys_staff set departmentName =? where departmentId=?";
			baseDao.execNoResultSql(sql,newName,org.getId());
		}
		dept.setDescription(org.getDescription());
		dept.setName(newName);


		// The parent path is rebuilt when the given parentId resolves to a department, and cleared
		// when the parentId is empty, which moves the department to the top level.
		Department parent=baseDao.get(Department.class,org.getParentId());
		if(parent!=null){
			// The new path puts the parent id in front of the parent's own path. For example,
			// parent P with parentIds "Q" and parentNames "Qn" gives parentIds "P,Q" and
			// parentNames "Qn->Pn".
			dept.setParentIds(StringUtils.isEmpty(parent.getParentIds())?org.getParentId():org.getParentId()+","+parent.getParentIds());
			dept.setParentId(parent.getId());
			if(StringUtil.isNotBlank(parent.getParentNames()))
				dept.setParentNames(parent.getParentNames()+"->"+parent.getName());
			else
				dept.setParentNames(parent.getName());
		}else if(org.getParentId()==null){
			dept.setParentId(null);
			dept.setParentIds("");
			dept.setParentNames("");
		}
		dept.setjCh(org.getjCh());
		dept.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		baseDao.update(dept);
		// The append record is updated only when one is supplied, and its departmentId is always
		// set to this department first.
		DeptAppend departmentExt = org.getAppend();
		if(departmentExt!=null){
			departmentExt.setDepartmentId(dept.getId());
			updateDepAppend(departmentExt);
		}
		return dept;
	}

	/** 更新部门扩展信息 */
	@Transactional
	public void updateDepAppend(DeptAppend departmentExt) {
		baseDao.update(departmentExt);
	}

	/** 更新与之相关的子部门名称 */
	@SuppressWarnings("rawtypes")
	@Transactional
	public void updateChildDeptTreeName(String deptId,String oldDeptName,String deptName) {
		// Only the descendants of deptId are matched, and only the path segment that stands for it
		// is replaced: parentIds lists n ancestors nearest first and parentNames lists them root
		// first, so the id at index i of parentIds is name n-1-i.
		List trees=baseDao.findBySql2Map(true,"select * from sys_department where parentIds like ? or parentIds like ? or parentIds like ? or parentIds=? ","%,"+deptId+",%",deptId+",%","%,"+deptId,deptId);
		MapToEntity mapper = new MapToEntity();
		for(Object tree :trees){
			Map map=(Map)tree;
			// Keys are read in lower case. Each path is split so that a segment can be found by
			// position.
			String[] names=(map.get("parentnames")+"").split("->");
			// The position is mirrored because the two paths run in opposite directions. For
			// example, parentIds "C,B,A" and deptId B give index 1, so i = 3-1-1 = 1, which is B's
			// name in "An->Bn->Cn".
			int i=names.length-1-Arrays.asList((map.get("parentids")+"").split(",")).indexOf(deptId);
			// A segment is replaced only when it still holds the old name, so paths that already
			// differ at that position are left as they are.
			if(i>=0&&names[i].equals(oldDeptName)){
				names[i]=deptName;
				map.put("parentnames", String.join("->",names));
				Department re = mapper.mapToEntity(map,Department.class);
				baseDao.update(re);
			}
		}
	}

	@Transactional
	public Department post(Department dept){
		String parentId = dept.getParentId();
		// orderCode becomes one more than the largest among siblings, so a sibling maximum of 5
		// gives 6, and a parent with no children gives 0+1 = 1.
		Integer maxOrder = getMaxOrderId( parentId);
		if(maxOrder==null){
			dept.setOrderCode(1);
		}else{
			dept.setOrderCode(maxOrder+1);
		}
		//id为空时设为NULL
		if(StringUtils.isEmpty(dept.getId())){
			dept.setId(null);
		}
		dept.setDeleted(0);
		dept.setParentId(dept.getParentId());
		dept.setjCh(Hanzi2Pinyin.getAttributeName(dept.getName()));

		String parentIds="";
		String parentNames="";
		// The parent row is loaded up front and only read when parentId is non-empty.
		Department parent=baseDao.get(Department.class,parentId);
		if(!StringUtils.isEmpty(parentId)){
			// If the parent has no path of its own, the new paths are just the parent id and name;
			// otherwise the parent id is prepended and the parent name appended.
			if(StringUtils.isEmpty(parent.getParentIds())||StringUtils.isEmpty(parent.getParentNames())){
				parentIds=parentId;
				parentNames=parent.getName();
			}else{
				parentIds=parentId+","+parent.getParentIds();
				parentNames=parent.getParentNames()+"->"+parent.getName();
			}
		}else{
			dept.setParentId(null);
		}

		dept.setParentIds(parentIds);//完整父部门
		dept.setParentNames(parentNames);//完整父部门名字
		// The level equals the number of ids in parentIds: 0 for a root and 1 for a child of a
		// root.
		dept.setLevelNum(String.valueOf(getLevelByIds(dept.getParentIds())));//层级
		dept.setInsertTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		dept.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		// The id returned by insert is used for the state and append rows, because dept's id may
		// have been null before the insert.
		String id = baseDao.insert(dept);

		String pId = dept.getParentId();
		if(!StringUtils.isEmpty(pId)){
			// Keeps the parent's stored child count in step with the new child.
			String sql="update sys_department_state  d set d.childDeptNum=d.childDeptNum+1 where d.departmentId=?";
			baseDao.execNoResultSql(sql,pId);
		}
		//新增部门状态记录
		
		DepartmentState state = new DepartmentState();
		// Every new department gets one DepartmentState row and one DeptAppend row; an empty
		// DeptAppend row is inserted when none is supplied.
		state.setDepartmentId(id);
		baseDao.insert(state);
		//新增部门扩展记录，没有扩展信息时插入空记录
		DeptAppend departmentExt = dept.getAppend();
		if(departmentExt!=null){
			departmentExt.setDepartmentId(id);
			baseDao.insert(departmentExt);
		}else{
			DeptAppend de =  new DeptAppend();
			de.setDepartmentId(id);
			baseDao.insert(de);
		}
		return dept;
	}

	@SuppressWarnings({"unchecked" })
	@Transactional(readOnly = true)
	public Integer getMaxOrderId(String parentid){
		Map map;
		// A null or empty parent id takes the maximum over the top-level rows.
		if (null==parentid||StringUtil.isEmpty(parentid)){
			String sql="SELECT MAX(e.orderCode) max FROM sys_department  e WHERE e.parentId is null";
			map=baseDao.getUniqueResultBySql(true,sql);
		}else {
			String sql="SELECT MAX(e.orderCode) max FROM sys_department  e WHERE e.parentId= ?";
			map=baseDao.getUniqueResultBySql(true,sql,parentid);
		}
		// The result is 0 when MAX returns null, for example when there are no siblings.
		Integer result=0;
		if(map.get("max")!=null)
			result= Integer.parseInt(map.get("max")+"");
		return result;
	}

	/**
	 * Counts the comma-separated ids: "A,B" gives 2, and null or an empty string gives 0.
	 */
	public int getLevelByIds(String str){
		if (StringUtils.isEmpty(str)) {
			return 0;
		}
		String[] idStrings = str.split(",");
		return idStrings.length;
	}

	/** 删除部门 */
	@Transactional
	public boolean delete(String[] ids) {
		// One timestamp is shared by every row deleted in this call.
		String nowDate = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
		Staff currentUser = AuthInfoUtil.getStaff();
		for (String id : ids) {
			Department dept = baseDao.get(Department.class,id);
			String staffSql="select count(*) from sys_staff where deleted=0 and departmentId=?";
			String roleSql="select count(*) from sys_role where deleted=0 and departmentId=?";
			String deptSql="select count(*) from sys_department where deleted=0 and parentId=?";
			int staffCount = baseDao.getCountBySql(staffSql,id);
			int roleCount = baseDao.getCountBySql(roleSql,id);
			int childCount = baseDao.getCountBySql(deptSql,id);
			// Any undeleted staff, role or child department referencing this id stops the whole
			// call, and the transaction is rolled back so ids handled earlier in the loop are not
			// deleted either.
			if((staffCount+roleCount+childCount)!=0){
				TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
				return false;
			}
			String deleteSql="update sys_department set updateTime=?, deleted=? where id=?";
			// This is a soft delete; the row stays in the table with deleted set to 1.
			baseDao.execNoResultSql(deleteSql,nowDate,1,id);
			String decrementSql="update sys_department_state  d set d.childDeptNum=(d.childDeptNum-1) where departmentId=?";
			// Decrements the parent's child count. The clamp after the loop resets any count that
			// drops below zero.
			baseDao.execNoResultSql(decrementSql,dept.getParentId());
			//删除部门的资源权限
			String permissionSql="delete from sys_resource_permission where ownerType=? and ownerId=?";
			baseDao.execNoResultSql(permissionSql,2,id);

			LoggerBox.BUSINESS_LOGGER.record("3",new StringBuilder().append(currentUser.getName()).append("(").append(currentUser.getId()).append(")").append("删除了").append(Department.class).append("(").append(id).append(")").toString());
		}
		// After all decrements, every childDeptNum below zero is set back to 0.
		String resetSql="update sys_department_state  d set d.childDeptNum=0 where d.childDeptNum<0";
		baseDao.execNoResultSql(resetSql);
		return true;
	}

	/**懒加载树接口*/
	@SuppressWarnings({"unused", "unchecked", "rawtypes"})
	@Transactional(readOnly = true)
	public List<Tree> lazyDeptTreeService(String rootId,Staff staff,String levelNum){
		// Admin status is decided by comparing the staff id with a fixed id, the same check used
		// in getAccessDeptsByUser.
		boolean isAdmin = staff.getId().equals("402881f7347e754501347e9d325c0003");
		List deptMapList =null;
		String sql = "";
		// For the top of the tree, the admin gets every root, while other staff get the
		// departments listed for them in sys_department_permission.
		if(rootId==null){//如果为根部门，则获取可访问的根部门
			if(isAdmin){
				sql = "SELECT dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype ,(CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0 THEN 'true' ELSE 'false' END) as isParent from sys_department dept WHERE dept.parentId is null and deleted=0 order by dept.orderCode desc";
				deptMapList = baseDao.findBySql2Map(sql);
			}else{
				sql = "SELECT  dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype,(CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0  THEN 'true' ELSE 'false' END) as isParent  from sys_department_permission per LEFT JOIN sys_department dept on per.deptId=dept.id  WHERE per.staffId=? and dept.deleted=0 order by dept.orderCode desc";
				deptMapList = (List<Department>) baseDao.findBySql2Map(sql,staff.getId());
			}
		}else{//如果非根部门，则dept.parentId=parentId
			// With a levelNum limit, only children at or below that level are returned, and
			// isParent is true only when the node's level is below the limit, so nodes at the
			// limit show as leaves.
			if(StringUtils.isEmpty(levelNum)){
				sql = "SELECT dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype ,(CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and cdept.deleted=0)>0 THEN 'true' ELSE 'false' END) as isParent from sys_department dept WHERE dept.parentId=? and dept.deleted=0 order by dept.orderCode desc";
				deptMapList = (List<Department>) baseDao.findBySql2Map(sql,rootId);
			} else {
				sql = "SELECT dept.id as id,dept.name as name,dept.parentId as pid,'base/plugins/zTree_v3/metroStyle/img/division.png' as icon ,'dept' as nodetype ,(CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id and dept.levelNum <? and cdept.deleted=0)>0 THEN 'true' ELSE 'false' END) as isParent from sys_department dept WHERE dept.parentId=? AND dept.levelNum<=? and dept.deleted=0 order by dept.orderCode desc";
				// The arguments follow the placeholder order: levelNum, rootId, levelNum.
				deptMapList = (List<Department>) baseDao.findBySql2Map(sql,levelNum,rootId,levelNum);
			}
		}
		// The column aliases id, name, pid, icon, nodetype and isParent are mapped onto Tree
		// fields.
		return MapToEntity.listMapToEntity(deptMapList,Tree.class);//将查询结果转换为树节点
	}

	/**搜索树接口*/
	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public List<Map<String,Object>> searchTreeService(Staff staff,String ptId,String  deptName){
		// For each accessible root, finds undeleted departments whose name contains deptName and
		// whose parentIds contain the root id. It then gathers the ids of every match and of all
		// its ancestors, so the returned tree shows the path from the root to each match.
		List<Department> roots = this.getAccessDeptsByUser(staff);
		List<Map<String,Object>> deptTree = new ArrayList<Map<String,Object>>();
		Set<String> set = new HashSet<String>();
		for(Department root:roots){
			List<Map<String,Object>> list = (List<Map<String,Object>>) baseDao.findBySql2Map(true,"SELECT  dept.id as id,dept.name as name,case when dept.parentId is null then '0' else dept.parentId  end as pid, dept.parentIds as pids, 'base/plugins/zTree_v3/metroStyle/img/division.png' as icon , 'dept' as nodetype , (CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id)>0 THEN 'true' ELSE 'false' END) as isParent FROM sys_department dept  where dept.name like ? and dept.parentIds like ? and dept.deleted=0 order by dept.orderCode desc ","%"+deptName+"%","%"+root.getId()+"%");
			for(Map<String, Object> node:list){
				Set<String> pathIds = new HashSet<String>(Arrays.asList((node.get("pid")+","+node.get("pids")+","+node.get("id")).split(",")));
		        set.addAll(pathIds);
			}
			// The root is added separately when its own name matches, because the parentIds filter
			// never selects the root itself.
			if(root.getName().contains(deptName)){
				set.add(root.getId());
			}
		}
		// The set removes shared ancestors, and a single second query loads every collected node.
		// Top-level nodes get pid "0".
		if(set.size()>0)deptTree.addAll((List<Map<String,Object>>)baseDao.findBySql2Map(true,"SELECT  dept.id as id,dept.name as name,case when dept.parentId is null then '0' else dept.parentId  end as pid,  'base/plugins/zTree_v3/metroStyle/img/division.png' as icon , 'dept' as nodetype , (CASE WHEN (SELECT count(*) FROM sys_department cdept WHERE cdept.parentId=dept.id)>0 THEN 'true' ELSE 'false' END) as isParent FROM sys_department dept  where dept.id in("+CommonUtil.getSqlStr(set.size())+") order by dept.orderCode desc ",set.toArray()));
		return deptTree;
	}

	/**父子节点递归接口*/
	@Transactional(readOnly = true)
	public void addDeptsNodes(Set<Department> deptSet, String deptId, String currentDeptId){
		// Adds deptId and then each ancestor up the parentId chain. It stops after adding
		// currentDeptId, or when a lookup finds no row.
		Department department = baseDao.get(Department.class,deptId);
		if(department!=null){
			deptSet.add(department);
			if(department.getId().equals(currentDeptId)) return;
			else addDeptsNodes(deptSet,department.getParentId(),currentDeptId);//逐级向上收集父部门
		}else{
			return;
		}
	}

	/**仅通过（部门）名进行模糊搜索*/
	@Transactional(readOnly = true)
	@SuppressWarnings("rawtypes")
	public List<Department> searchDept(String deptInfo){
		// deptInfo is used as the LIKE pattern as given, so the caller supplies any wildcards.
		String sql = "select * from sys_department as c where c.deleted=0 and c.name like ? order by c.orderCode asc";
		return baseDao.findBySql2Entity(Department.class,sql,deptInfo);
	}


	/** 获得用户可访问的部门 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Transactional(readOnly = true)
	public List<Department> getAccessDeptsByUser(Staff user) {


		// The admin sees all roots; other staff see only what the permission service returns for
		// their id.
		boolean isSystemAdmin = user.getId().equals("402881f7347e754501347e9d325c0003");
		List<Department> org=new ArrayList<Department>();
		if(isSystemAdmin){
			//getRoot在没有根部门或查询出错时返回null
			List<Department> roots=getRoot();
			if(roots!=null) org.addAll(roots);
		}else{
			org.addAll(accessDeptService.getAccessDeptByStaffId(user.getId()));
		}
		return org;
	}

	/**部门排序*/
	@Transactional
	public void sort(String idStrs){
		// A leading comma is removed so the first id is not empty.
		if(idStrs.indexOf(",")==0) idStrs = idStrs.substring(1);
		String[] ids = idStrs.split(",");

		// The new codes start from the smallest orderCode among the given ids.
		List minRows=baseDao.findBySql2Map(true,"select min(orderCode) min from sys_department where id in ("+CommonUtil.getSqlStr(ids.length)+")",(Object[])ids);
		Integer minOrderCode =0;
		if(minRows.size()>0) minOrderCode=Integer.parseInt(((Map)minRows.get(0)).get("min")+"");
		if(ids!=null&&ids.length >0){
			for (int i = 0; i < ids.length; i++){
				Department dept=this.get(ids[i]);
				// The first id gets the highest code, since lists sort by orderCode descending.
				// For example, ids [A,B,C] with a minimum of 4 give A=7, B=6 and C=5.
				dept.setOrderCode(minOrderCode+ids.length-i);
				dept.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
				baseDao.update(dept);
			}
		}
	}

	/** 导出excel */
	@Transactional(readOnly = true)
	@SuppressWarnings({"rawtypes", "unchecked" })
	public ExcelWriter exportExcel(Page page) {
		// Without chosen ids, the export uses the page's search condition plus deleted=0.
		WhereStatementWrapper wherewrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,"   c.deleted=0 ");
		page.searchCondition = wherewrapper.getStatement();
		Object[] paramValues= wherewrapper.getParams();

		page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition,initialOrderStr);
		// A ck_ids request parameter replaces the search condition and its parameters with an IN
		// list of the chosen ids.
		String ids = CurrentInfo.getRequest().getParameter("ck_ids");
		String[] value = StringUtil.isEmpty(ids) ? null : ids.split(",");
		StringBuilder sb = new StringBuilder();
		sb.append("select c.*, parent.name parentname ");
		sb.append("from sys_department c left join sys_department parent on c.parentId=parent.id");
		if(value!=null&&value.length>0){
			sb.append(" where c.id in (");
			// Appends "?," for each id, then swaps the last comma for ")". For example, three ids
			// give "(?,?,?) ".
			int i=1,size = value.length;
			for (String s : value) {
				sb.append("?,");
				if(i++==size){
					sb.deleteCharAt(sb.length()-1);
					sb.append(") ");
				}
			}
			paramValues = value;//设置查询条件的参数值
		}else{
			sb.append(page.searchCondition);
		}
		sb.append(page.orderCondition);
		String sql = sb.toString();
		List dataList = baseDao.findBySql2Map(true,sql,paramValues);
		// A LinkedHashMap keeps the column order; each header label maps to a result column key.
		Map map = new LinkedHashMap<String, String>();
		map.put("部门名称;;1", "name");
		map.put("父部门;;1", "parentname");
		map.put("部门路径;;1", "parentnames");
		return ExcelOperator.createExcel(dataList, map);
	}


}
