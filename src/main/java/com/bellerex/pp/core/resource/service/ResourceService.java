/*
 * Manages tree-shaped resource records in sys_resource, where pid links a child to its parent and
 * the root level uses pid '0', along with each resource's linked rows in sys_rest_resource. Writes
 * keep those linked rows and the PermissionCache in step. post saves the resource, then its rest
 * rows, then refreshes the cache. update revokes the cache entry, replaces the rest rows, then
 * refreshes. del clears permission, client-permission and rest rows before removing the resource
 * itself. Read methods query by pid, name or menu type and pass the resulting Resource lists
 * through setResourceToMap to build tree-node maps.
 */
package com.bellerex.pp.core.resource.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.mybatis.util.AuthInfoUtil;
import com.bellerex.pp.core.resource.domain.Resource;
import com.bellerex.pp.core.resource.domain.ResourceMenuType;
import com.bellerex.pp.core.resource.domain.RestResource;
import com.bellerex.pp.core.resource.mapper.ResourceMapper;
import com.bellerex.pp.core.resource.mapper.ResourceMenuTypeMapper;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.permission.PermissionCache;
import com.bellerex.pp.permission.service.ResourcePermissionService;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.CurrentInfo;
import com.bellerex.util.utils.MapToEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * getById, save, updateById, removeById and the SQL helpers used throughout are inherited from
 * BaseService and are not defined in this class.
 */
@Service
public class ResourceService extends BaseService<ResourceMapper, Resource> {
    @Autowired
    private ResourcePermissionService permissionService;
    @Autowired
    private RestResourceService restResourceService;
    @Autowired
    private ResourceMenuTypeMapper resourceMenuTypeMapper;

    @Transactional(readOnly = true)
    public Resource get(String id) {
        // Stays null when the id is empty or no row exists, and del relies on that null to report
        // a missing resource.
        Resource curd = null;
        if (StringUtil.isNotEmpty(id)) {
            curd = getById(id);
            //加载关联资源
            if (curd != null) {
                // Rest rows are attached only after the resource row is found, so a missing
                // resource costs a single query.
                List<RestResource> restResources = MapToEntity.listMapToEntity(findBySql2Map("select * from sys_rest_resource where resourceId =?", new Object[]{id}), RestResource.class);
                curd.setRestResource(restResources);
            }
        }
        return curd;
    }

    @Transactional(readOnly = true)
    public Resource getMenuResourceById(String id) {
        // Only rows of type 0 match, so an existing id of another type also yields null. The
        // filter is on the key, so only the first row is used.
        List<Resource> curds = MapToEntity.listMapToEntity(findBySql2Map("select * from sys_resource where id=? and type=0 order by orderCode asc", new Object[]{id}), Resource.class);
        if (curds != null && curds.size() > 0) {
            List<RestResource> restResources = MapToEntity.listMapToEntity(findBySql2Map("select * from sys_rest_resource where resourceId=?", new Object[]{curds.get(0).getId()}), RestResource.class);
            curds.get(0).setRestResource(restResources);
            return curds.get(0);
        } else {
            return null;
        }
    }

    /**
     * 获取指定parentId的所有子资源
     *
     * @param pid
     * @return
     */
    @Transactional(readOnly = true)
    public List<Resource> getChildren(String pid) {
        List<Map<String, Object>> maps = null;
        // An empty or null pid means the root level, which is stored as pid '0'.
        if (StringUtil.isNotEmpty(pid)) {
            maps = findBySql2Map("select * from sys_resource where pid=?   order by orderCode asc", pid);
        } else {
            maps = findBySql2Map("select * from sys_resource where pid ='0'  order by orderCode asc");
        }
        return MapToEntity.listMapToEntity(maps, Resource.class);
    }

    /**
     * 资源菜单类型分类
     */
    @Transactional(readOnly = true)
    public List<ResourceMenuType> getMenuTypeList() {
        List<ResourceMenuType> menuTypeList = MapToEntity.listMapToEntity(findBySql2Map("select * from sys_resource_menu_type order by orderCode asc"), ResourceMenuType.class);
        // Callers get null rather than an empty list when no menu types exist, so they must
        // null-check.
        if (!CollectionUtils.isEmpty(menuTypeList)) {
            return menuTypeList;
        }
        return null;
    }

    /**
     * 获取指定parentId的所有子资源排序码orderCode的最大值
     *
     * @param pid
     * @return
     */
    @Transactional(readOnly = true)
    public int getMaxOrderCode(String pid) {
        Map<String, Object> curd = null;
        if (StringUtil.isNotEmpty(pid)) {
            curd = getUniqueResultBySql(true, "select max(orderCode) as max from sys_resource where pid =?", pid);
        } else {
            curd = getUniqueResultBySql(true, "select max(orderCode) as max from sys_resource where pid ='0'");
        }
        // MAX over no rows still returns one row whose max is null, so a parent without children
        // yields 0. The value is stringified before parsing so any numeric type from the driver
        // works; for children ordered 1, 2 and 5 the result is 5.
        if (curd.size() > 0 && curd.get("max") != null)
            return Integer.parseInt(curd.get("max") + "");
        else
            return 0;
    }

    @Transactional
    public Resource post(Resource curd) {
        // An empty pid becomes null here, and getMaxOrderCode(null) then reads the root-level
        // maximum. update stores '0' instead in the same case.
        if (StringUtil.isEmpty(curd.getPid())) {
            curd.setPid(null);
            curd.setChildrenMenu(null);
        }
        if (StringUtil.isEmpty(curd.getMenuTypeId())) {
            curd.setMenuTypeId(null);
        }
        curd.setId(null);
        // Paths are normalised to start with a slash, so "sys/user" becomes "/sys/user". Empty or
        // already-slashed paths are kept as given.
        if (StringUtil.isNotEmpty(curd.getPath()) && curd.getPath().indexOf("/") != 0) {
            curd.setPath("/" + curd.getPath());
        }
        curd.setCreateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        curd.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        // Requires a logged-in staff, whose id is recorded as both creator and last updater.
        Staff staff = AuthInfoUtil.getStaff();
        curd.setCreateStaffID(staff.getId());
        curd.setUpdateStaffID(staff.getId());
        // The new resource goes after its siblings: with a sibling maximum of 5 it gets 6, and
        // with no siblings it gets 1.
        curd.setOrderCode(getMaxOrderCode(curd.getPid()) + 1);
        this.save(curd);
        String id = curd.getId();
        List<RestResource> restResources = curd.getRestResource();
        if (restResources != null && restResources.size() > 0) {
            for (RestResource restResource : restResources) {
                // Incoming rest ids are discarded, so every rest row is inserted fresh under the
                // new resource id.
                restResource.setId(null);
                restResource.setResourceId(id);
                restResourceService.save(restResource);
            }
        }
        //加入到缓存中
        List<String> ps = new ArrayList<String>();
        ps.add(curd.getId());
        // The cache refresh runs only after the resource and all its rest rows have been saved.
        PermissionCache.refreshPermissions(ps);
        return curd;
    }

    /**
     * <p>删除资源信息，前提是没有子级资源</p>
     *
     * @return 0-删除成功，1-待删除资源不存在或存在子级，2-id参数为空
     */
    @Transactional
    public int del(String id) {
        if (StringUtil.isNotEmpty(id)) {
            Resource curd = get(id);
            // Any child row blocks deletion and returns 1, the same code used for a missing
            // resource, so callers cannot tell the two apart.
            int childrenSize = getCountBySql("select count(1) from sys_resource where pid=?", id);
            if (curd != null && childrenSize == 0) {
                //资源被删除时剔除所有权限人
                List<String> ps = new ArrayList<String>();
                ps.add(curd.getId());
                // Cache entries for the resource are revoked before any of its rows are deleted.
                PermissionCache.revokePermissions(ps);
                //解除权限-资源关联角色信息
                execNoResultSql("delete from sys_permission_filtration  where resourceId=?", curd.getId());
                int permissionSize = execNoResultSql("delete from sys_resource_permission  where resourceId=?", curd.getId());
                // The permission-deletion log is written only when at least one permission row was
                // actually removed.
                if (permissionSize > 0) {
                    permissionService.logDeleteAllMenuPermissions(curd);
                }
                //清除客户端相关权限信息
                int size = execNoResultSql("delete from sys_oauth_client_permission where resourceId=? ", curd.getId());
                // A logged-in staff is needed only when client permissions were removed, because
                // only then is the business log line built.
                if (size > 0) {
                    Staff lu = AuthInfoUtil.getStaff();
                    String logMsg = lu.getName() + "(" + lu.getId() + ")删除了" + curd.getName() + "(" + curd.getId() + ")" + "的所有相关客户端权限";
                    LoggerBox.BUSINESS_LOGGER.record("1", logMsg);
                }
                List<RestResource> restResources = MapToEntity.listMapToEntity(findBySql2Map("select * from sys_rest_resource where resourceId=?", new Object[]{curd.getId()}), RestResource.class);
                if (restResources != null && restResources.size() > 0) {
                    for (RestResource restResource : restResources) {
                        restResourceService.removeById(restResource.getId());
                    }
                }
                this.removeById(curd.getId());
                return 0;
            } else {
                return 1;
            }
        } else {
            return 2;//id=""
        }
    }

    @SuppressWarnings("unused")
    @Transactional
    public Resource update(Resource curd) {
        // Only the fields copied below are changed on the stored row. An empty menuTypeId is stored
        // as null and an empty pid as the root pid '0'.
        Resource targetResource = this.getById(curd.getId());
        targetResource.setName(curd.getName());
        targetResource.setDescription(curd.getDescription());
        //资源菜单类型
        if (StringUtil.isEmpty(curd.getMenuTypeId()))
            targetResource.setMenuTypeId(null);
        else
            targetResource.setMenuTypeId(curd.getMenuTypeId());
        if (StringUtil.isEmpty(curd.getPid()))
            targetResource.setPid("0");
        else
            targetResource.setPid(curd.getPid());
        // Uses the same leading-slash rule as post; an empty path is stored exactly as given.
        if (StringUtil.isNotEmpty(curd.getPath()) && !curd.getPath().startsWith("/")) {
            targetResource.setPath("/" + curd.getPath());
        } else
            targetResource.setPath(curd.getPath());
        // An empty request type is stored as null rather than as an empty string.
        if (StringUtil.isNotEmpty(curd.getRequestType())) {
            targetResource.setRequestType(curd.getRequestType());
        } else
            targetResource.setRequestType(null);
        targetResource.setIcon(curd.getIcon());
        targetResource.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        targetResource.setUpdateStaffID(AuthInfoUtil.getStaff().getId());
        targetResource.setServicePath(curd.getServicePath());
        targetResource.setServiceName(curd.getServiceName());
        targetResource.setComponent(curd.getComponent());
        targetResource.setType(curd.getType());
        targetResource.setShFShow(curd.isShFShow());
        targetResource.setLayout(curd.getLayout());
        this.updateById(targetResource);
        List<String> ps = new ArrayList<String>();
        ps.add(targetResource.getId());
        PermissionCache.revokePermissions(ps);
        // Existing rest rows are all deleted and the incoming ones inserted, so the set is
        // replaced, not merged. A null or empty incoming list leaves the resource with no rest
        // rows.
        List<RestResource> curds = MapToEntity.listMapToEntity(findBySql2Map("select * from sys_rest_resource where resourceId=?", new Object[]{targetResource.getId()}), RestResource.class);
        if (curds != null && curds.size() > 0) {
            for (RestResource tempRestResource : curds) {
                restResourceService.removeById(tempRestResource.getId());
            }
        }
        List<RestResource> restResources = curd.getRestResource();
        if (restResources != null && restResources.size() > 0) {
            for (RestResource restResource : restResources) {
                restResource.setId(null);
                restResource.setResourceId(targetResource.getId());
                restResourceService.save(restResource);
            }
        }
        //增加到权限缓存
        PermissionCache.refreshPermissions(ps);
        return targetResource;
    }

    /**
     * 排序
     */
    @Transactional
    public void sort(String[] ids) {
        // Each orderCode becomes the array position, so ["b","a"] gives b 0 and a 1. Unknown ids
        // are skipped but still use up their index.
        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                Resource resource = this.getById(ids[i]);
                if (resource != null) {
                    resource.setOrderCode(i);
                    this.updateById(resource);
                }
            }
        }
    }

    /**
     * 资源列表转成前端zTree格式的Map
     *
     * @param list
     * @param open 是否展开
     * @return
     */
    public List<Map<String, Object>> setResourceToMap(List<Resource> list, boolean open) {
        // A null or empty input yields an empty list, not null.
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        if (!CollectionUtils.isEmpty(list)) {
            for (Resource resource : list) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", resource.getId());
                map.put("pid", resource.getPid());
                map.put("srcPid", resource.getPid());
                map.put("name", resource.getName());
                String path = resource.getPath();
                if (StringUtil.isEmpty(path))
                    map.put("path", "");
                else
                    map.put("path", path.indexOf('/') == 0 ? path.substring(1) : path);
                // Runs one menu-type lookup per resource.
                map.put("menuType", resourceMenuTypeMapper.selectById(resource.getMenuTypeId()));
                map.put("requestType", resource.getRequestType());
                map.put("orderCode", resource.getOrderCode());
                map.put("c_icon", resource.getIcon());
                map.put("serviceName", resource.getServiceName());
                map.put("servicePath", resource.getServicePath());
                map.put("menuTypeId", resource.getMenuTypeId());
                map.put("type", resource.getType());
                map.put("component", resource.getComponent());
                map.put("shfshow", resource.isShFShow());
                map.put("layout", resource.getLayout());
                // 如果有子级，进行isParent设置
                if (getCountBySql("select count(1) from sys_resource where pid=?", resource.getId()) > 0) {
                    map.put("isParent", true);
                    map.put("open", open);//处理树展开
                } else {
                    map.put("isParent", false);
                }
                // Loads the parent row for each node; for root nodes the pid is '0'.
                map.put("parentResource", this.getById(resource.getPid()));
                maps.add(map);
            }

        }
        return maps;
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> lazyTree(String pid, String name, String menuTypeId) {
        List<Map<String, Object>> maps = null;
        List<Resource> curds = null;
        boolean isOpen = false;
        // Collects bind values in exactly the order the final query's placeholders expect.
        List<Object> idParams = new ArrayList<Object>();
        if (StringUtil.isNotEmpty(menuTypeId)) {
            if (StringUtil.isNotEmpty(name)) {
                // A name search first finds the matches and then records each match's id and pid,
                // deduplicated as strings, so the parents of matches also appear in the tree.
                maps = findBySql2Map(true, "SELECT * from sys_resource where  name like ? and menuTypeId =?  order by orderCode asc", new Object[]{"%" + name + "%", menuTypeId});
                for (Map<String, Object> map : maps) {
                    if (!idParams.contains("" + map.get("id"))) {
                        idParams.add("" + map.get("id"));
                    }
                    if (!idParams.contains("" + map.get("pid"))) {
                        idParams.add("" + map.get("pid"));
                    }
                }
                // The pattern and menu type go after the ids because the final query places id
                // in(...) before them, which is why the in-list uses size minus 2. Matches A (pid
                // P) and B (pid A) give [A, P, B, pattern, type]: 5 values with 3 in the list.
                idParams.add("%" + name + "%");
                idParams.add(menuTypeId);
                String inSql = "";
                // With no matches the in clause is dropped, leaving only the pattern and menu type
                // parameters.
                if (!CollectionUtils.isEmpty(maps)) {
                    inSql = "id in(" + CommonUtil.getSqlStr(idParams.size() - 2) + ") or";
                }
                // Because of the or, ids collected in the first pass are returned even when their
                // menu type differs.
                maps = findBySql2Map("SELECT * from sys_resource where " + inSql + " name like ? and menuTypeId =?   order by orderCode asc", idParams.toArray());
                isOpen = true;//资源名称检索则默认全部展开
            } else if (StringUtil.isNotEmpty(pid)) {
                maps = findBySql2Map("SELECT * from sys_resource where pid=? and menuTypeId =?  order by orderCode asc", pid, menuTypeId);
            } else {
                maps = findBySql2Map("SELECT * from sys_resource where pid ='0'  and menuTypeId =?  order by orderCode asc", menuTypeId);
            }
        } else {
            if (StringUtil.isNotEmpty(name)) {
                maps = findBySql2Map("SELECT * from sys_resource where  name like ?  order by orderCode asc", new Object[]{"%" + name + "%"});
                // Here the pattern is added first because the final query puts name like before or
                // id in(...), so the in-list size is the total minus 1.
                idParams.add("%" + name + "%");
                for (Map<String, Object> map : maps) {
                    if (!idParams.contains("" + map.get("id"))) {
                        idParams.add("" + map.get("id"));
                    }
                    if (!idParams.contains("" + map.get("pid"))) {
                        idParams.add("" + map.get("pid"));
                    }
                }
                String inSql = "";
                if (!CollectionUtils.isEmpty(maps)) {
                    inSql = "or id in(" + CommonUtil.getSqlStr(idParams.size() - 1) + ")";
                }
                maps = findBySql2Map("SELECT * from sys_resource where name like ? " + inSql + "  order by orderCode asc", idParams.toArray());
                isOpen = true;//资源名称检索则默认全部展开
            } else if (StringUtil.isNotEmpty(pid)) {
                maps = findBySql2Map("SELECT * from sys_resource where pid=?    order by orderCode asc", pid);
            } else {
                maps = findBySql2Map("SELECT * from sys_resource where pid ='0'   order by orderCode asc");
            }
        }
        curds = MapToEntity.listMapToEntity(maps, Resource.class);
        return setResourceToMap(curds, isOpen);
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> permissionTree(Staff staff, String name, String menuTypeId) {
        List<Resource> lazyCurds = null;
        // 超级管理员查看全部资源
        boolean adminFlag = "402881f7347e754501347e9d325c0003".equals(staff.getId());
        boolean isOpen = false;
        if (adminFlag) {
            List<Map<String, Object>> maps = null;
            if (StringUtil.isNotEmpty(name)) {
                if (StringUtil.isNotEmpty(menuTypeId)) {
                    maps = findBySql2Map("select * from sys_resource where  name like ? and menuTypeId=?  order by orderCode asc", new Object[]{"%" + name + "%", menuTypeId});
                } else {
                    maps = findBySql2Map("select * from sys_resource where  name like ?  order by orderCode asc", new Object[]{"%" + name + "%"});
                }
            } else {
                if (StringUtil.isNotEmpty(menuTypeId)) {
                    maps = findBySql2Map("select * from sys_resource where  menuTypeId=?  order by orderCode asc", new Object[]{menuTypeId});
                } else {
                    // Rows with shfshow 0 are excluded only when neither a name nor a menu type
                    // filter is given.
                    maps = findBySql2Map("select * from sys_resource where shfshow!=0  order by orderCode asc");
                }
            }
            lazyCurds = MapToEntity.listMapToEntity(maps, Resource.class);
        } else {
            lazyCurds = permissionService.listResourcesByStaffAndMenuType(staff, name, menuTypeId);
        }
        // Reads the open flag from the current request, so this call needs an active request
        // context.
        if ("true".equals(CurrentInfo.getRequest().getParameter("open"))) {
            //设置所有节点展开
            isOpen = true;
        }
        return setResourceToMap(lazyCurds, isOpen);
    }

    @Transactional(readOnly = true)
    public String permissionLazyTree(Staff staff, String pid) {
        List<Resource> lazyCurds;
        // 超级管理员查看全部资源
        boolean adminFlag = "402881f7347e754501347e9d325c0003".equals(staff.getId());
        if (adminFlag) {
            if (StringUtil.isEmpty(pid)) {
                // The root level returns resources of every type, while deeper levels return only
                // type 0.
                lazyCurds = MapToEntity.listMapToEntity(findBySql2Map("select * from sys_resource where  pid ='0'  order by orderCode asc"), Resource.class);
            } else {
                lazyCurds = MapToEntity.listMapToEntity(findBySql2Map("select * from sys_resource where type=0 and pid =?  order by orderCode asc", new Object[]{pid}), Resource.class);
            }
        } else {
            lazyCurds = permissionService.listResourcesByStaffAndPid(staff, pid);
        }
        // Returns an empty string, not "[]", when no resources are found.
        String output = "";
        if (!CollectionUtils.isEmpty(lazyCurds)) {
            // The node maps are serialised with fastjson and reparsed as a JSONArray to produce
            // JSON array text.
            output = JSONArray.parseArray(JSON.toJSONString(setResourceToMap(lazyCurds, false))).toString();
        }
        return output;
    }

    /**
     * <p>获取指定资源的所有父级资源树结构</p>
     *
     * @param curd
     * @param maps
     * @return
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> getAllParent(Resource curd, List<Map<String, Object>> maps) {
        // Recursion stops once getById finds no row for a pid. Maps are appended from the given
        // resource up through its ancestors, and the passed list is both filled and returned.
        if (curd == null) {
            return maps;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", curd.getId());
        map.put("name", curd.getName());
        map.put("pid", curd.getPid());
        map.put("open", true);
        map.put("nodetype", "menu");
        map.put("nocheck", true);//treenode节点渲染属性
        map.put("serviceName", curd.getServiceName());
        map.put("servicePath", curd.getServicePath());
        maps.add(map);
        return getAllParent(this.getById(curd.getPid()), maps);
    }

    /**
     * 获取指定父级下的资源树结构，可按菜单类型筛选
     *
     * @param pid
     * @param menuTypeId
     * @return
     */
    @SuppressWarnings("unused")
    @Transactional(readOnly = true)
    public List<Resource> tree(String pid, String menuTypeId) {
        // Only null becomes root '0'; an empty string is queried as it is.
        if (pid == null) {
            pid = "0";
        }
        List<Map<String, Object>> maps = null;
        if (StringUtil.isEmpty(menuTypeId)) {
            maps = findBySql2Map("select * from sys_resource where pid=?  order by orderCode asc", pid);
        } else {
            maps = findBySql2Map("select * from sys_resource where pid=? and menuTypeId=?  order by orderCode asc", pid, menuTypeId);
        }
        List<Resource> curds = MapToEntity.listMapToEntity(maps, Resource.class);
        for (Resource resource : curds) {
            // 有子级时递归设置子目录
            List<Resource> children = getChildren(resource.getId());
            if (children != null && children.size() > 0) {
                // Issues one child query per node plus one recursive call, so the recursion depth
                // follows the tree's depth.
                List<Resource> childrenMenu = this.tree(resource.getId(), menuTypeId);
                resource.setIsParent(true);
                resource.setChildrenMenu(childrenMenu);//设置子目录
            }
        }
        return curds;
    }
}
