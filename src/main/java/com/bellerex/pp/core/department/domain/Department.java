/*
 * Maps one row of sys_department with MyBatis-Plus and adds fields marked exist=false, which have
 * no column and are only filled by callers: child counts, tree open and parent flags, the parent's
 * name and an attached DeptAppend. The node methods and parentNode expose a department as a tree
 * node linked by id and parentId. parentIds, parentNames and levelNum hold its place in the
 * hierarchy as stored strings. Identity rests on id alone in equals and hashCode, ordering uses
 * orderCode then id, and toJSONString writes the persisted columns plus append with org.json.
 */
package com.bellerex.pp.core.department.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.annotation.Foreign;
import com.bellerex.mybatis.annotation.TableComment;
import com.bellerex.mybatis.domain.SysEntity;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONObject;
import org.json.JSONString;

@TableName("sys_department")
@TableComment("部门")
public class Department extends SysEntity<Department> implements Comparable<Department>, Serializable, JSONString {
	
	//************自定义属性**************
	@TableField(exist=false)
	private String entityDes="部门";
	@TableField(exist=false)
	private Boolean treeOpen=null;
	public Boolean getTreeOpen() {
		return treeOpen;
	}

	public void setTreeOpen(Boolean treeOpen) {
		this.treeOpen = treeOpen;
	}
	/**
	 * When non-null this overrides the child-count test in parentNode; null lets parentNode fall
	 * back to childDeptNum.
	 */
	@TableField(exist=false)
	private Boolean isParent=null;
	public Boolean getIsParent() {
		return isParent;
	}
	
	public void setLevelNum(String levelNum) {
		this.levelNum = levelNum;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getjCh() {
		return jCh;
	}

	public void setjCh(String jCh) {
		this.jCh = jCh;
	}

	public String getParentIds() {
		return parentIds;
	}

	public void setParentIds(String parentIds) {
		this.parentIds = parentIds;
	}

	public String getParentNames() {
		return parentNames;
	}

	public void setParentNames(String parentNames) {
		this.parentNames = parentNames;
	}

	@Override
	public String getUpdateTime() {
		return updateTime;
	}

	@Override
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public String getInsertTime() {
		return insertTime;
	}

	@Override
	public void setInsertTime(String insertTime) {
		this.insertTime = insertTime;
	}

	public String getParentName() {
		return parentName;	
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public Department() {
	}
	
	/**
	 * Sets only the label returned by getEntityDes; every other field keeps its default, with the
	 * child counts at 0 and open and noCheck false.
	 */
	public Department(String des) {
		this.entityDes=des;
	}
	@Override
	public String toString() {
			// A null parentId gives the no-parent text; otherwise the raw parentId value, not a
			// name, is appended.
			if(parentId==null){
				return "部门名称为："+name+"，无父部门";
			}
		return "部门名称为："+name+"，父部门名称："+parentId;
	}
	
	/**
	 * Flat dump of id, name, deleted, jCh and type; null fields print as the text null.
	 */
	public String toLocalString() {
		return "id:"+id+",name:"+name+",deleted:"+deleted+",jch:"+jCh+",type:"+type;
	}
	
	/**
	 * 获取部门树名称
	 */
	public String deptTreeName() {
		// Returns the stored parentNames path as is, with no joining or trimming, so it is null if
		// the path was never filled.
		return this.getParentNames();
	}

	/**
	 * Orders by orderCode, then by id, so only departments that are equal compare as 0 and a
	 * TreeSet keeps two departments with the same code.
	 */
	@Override
	public int compareTo(Department target) {
		int thisOrder = this.orderCode;
		int targetOrder = target.getOrderCode();
		if (thisOrder == targetOrder) {
			// Tie on orderCode: nullsFirst puts a null id before any real id and makes two null
			// ids compare as 0, e.g. codes 5 and 5 with ids "a" and "b" give a negative result.
			return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(id, target.getId());
		} else {
			// Different codes: the sign of the difference decides, e.g. 2 against 7 gives -5, so
			// the lower code sorts first.
			return thisOrder - targetOrder;
		}
	}
	
	public void setEntityDes(String entityDes) {
		this.entityDes = entityDes;
	}
	
	/**
	 * On insert MyBatis-Plus fills a null id with a generated UUID string, and equals, hashCode
	 * and compareTo all rely on this value.
	 */
	@Schema(description="主键")
	@TableId(value = "id",type=IdType.ASSIGN_UUID) 
	private String id;
	
	@Schema(description="名称")
	@TableField("name")
	private String name;

	@Schema(description="类型（0机构,1部门）")
	@TableField("type")
	private String type;

	@Schema(description="简称")
	@TableField("jCh")
	private String jCh;
	
	@Schema(description="描述")
	@TableField("description")
	private String description;

	/**
	 * Points to another sys_department row; nodePid hands it out as the tree parent.
	 */
	@Foreign(table="sys_department",entityPath="com.bellerex.pp.core.department.domain.Department")
	@Schema(description="父部门Id")
	@TableField("parentId")
	private String parentId;

	@TableField(exist=false)
	private String parentName;
	
	@TableField(exist=false)
	private DeptAppend append;

	@Schema(description="所有父部门id")
	@TableField("parentIds")
	private String parentIds;

	@Schema(description="部门路径")
	@TableField("parentNames")
	private String parentNames;

	/**
	 * Kept as a String; nothing in this class parses it as a number.
	 */
	@Schema(description="部门层次数")
	@TableField("levelNum")
	private String levelNum;
	

	/**
	 * Every department node shares this one icon path and the fixed node type dept.
	 */
	public String nodeIcon() {
		return "base/plugins/zTree_v3/metroStyle/img/division.png";
	}

	public String nodeId() {
		return this.id;
	}

	public String nodeName() {
		return this.name;
	}

	public String nodePid() {
		return this.parentId;
	}

	public String nodeType() {
		return "dept";
	}

	public boolean parentNode() {
		// An explicit isParent wins; otherwise childDeptNum above 0 decides, e.g. null with 3
		// gives true, null with 0 gives false, FALSE with 3 gives false.
		if(isParent!=null) {
			return isParent;
		}
		return this.childDeptNum>0;
	}
	/**
	 * Primitive, so it starts as false rather than null, unlike the boxed treeOpen.
	 */
	@TableField(exist=false)
	private boolean open=false;
	public boolean getOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public String getLevelNum() {
		return levelNum;
	}

	public String getRcsField() {
		return "name";
	}

	public Object getRcsKey() {
		return this.id;
	}

	public Object getRcsValue() {
		return name;
	}
	
	public void setIsParent(Boolean isParent) {
		this.isParent = isParent;
	}
	
	public int getChildDeptNum() {
		return childDeptNum;
	}

	public void setChildDeptNum(int childDeptNum) {
		this.childDeptNum = childDeptNum;
	}

	public int getChildStaffNum() {
		return childStaffNum;
	}

	public void setChildStaffNum(int childStaffNum) {
		this.childStaffNum = childStaffNum;
	}
	
	public String getEntityDes() {
		return entityDes;
	}

	/**
	 * Counters default to 0 and are not columns here; the same three counts are stored as columns
	 * of DepartmentState.
	 */
	@TableField(exist=false)
	private int childDeptNum=0;
	@TableField(exist=false)
	private int childStaffNum=0;
	@TableField(exist=false)
	private int childRoleNum=0;

	public int getChildRoleNum() {
		return childRoleNum;
	}

	public void setChildRoleNum(int childRoleNum) {
		this.childRoleNum = childRoleNum;
	}
	
	@Override
	public int hashCode() {
		// Built from id only, matching equals; a null id hashes to 0, so all unsaved departments
		// share one bucket.
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Department other = (Department) obj;
		// Two departments whose ids are both null are equal, so unsaved instances collapse into
		// one element of a HashSet.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toJSONString() {
		// org.json's put removes a key when given null, so unset fields are left out of the output
		// instead of being written as null.
		JSONObject json=new JSONObject();
		try {
			json.put("id", id);
			json.put("deleted", deleted);
			json.put("insertTime", insertTime);
			json.put("orderCode", orderCode);
			json.put("updateTime", updateTime);
			json.put("description", description);
			json.put("jCh", jCh);
			json.put("levelNum", levelNum);
			json.put("name", name);
			json.put("parentId", parentId);
			json.put("parentIds", parentIds);
			json.put("parentNames", parentNames);
			json.put("type", type);
			json.put("append", append);
		}catch (Exception e) {
			// If a put throws, the error is logged and the JSON built so far is still returned, so
			// later keys may be missing.
			LoggerBox.EXCEPTION_LOGGER.record(e.getMessage(), e);
		}
		return json.toString();
	}
	@TableField(exist=false)
	private boolean noCheck=false;
	public boolean isNoCheck() {
		return noCheck;
	}

	public void setNoCheck(boolean noCheck) {
		this.noCheck = noCheck;
	}

	public DeptAppend getAppend() {
		return append;
	}

	public void setAppend(DeptAppend append) {
		this.append = append;
	}


	
}
