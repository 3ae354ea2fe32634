/*
 * Manages the sys_resource menu tree and the sys_rest_resource rows attached to each resource, all
 * through the inherited baseDao. The write methods (save, update, delete and sort) stamp times and
 * the current staff from AuthInfoUtil. Save, update and delete keep the REST rows in step with
 * their resource and then call AuthToRedis.updateAuth with the resource id, so that cached
 * permissions are rebuilt. The read methods return entities, or flatten resources into maps
 * through setResourceToMap for tree views; top-level queries select rows with pid '0'. The two
 * permission-tree methods read resources directly for one fixed staff id and otherwise ask
 * ResourcePermissionService.
 */
package com.bellerex.pp.core.resource.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.core.util.AuthInfoUtil;
import com.bellerex.core.util.CurrentInfo;
import com.bellerex.mybatis.redis.RedisClient;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.pp.core.resource.domain.Resource;
import com.bellerex.pp.core.resource.domain.ResourceMenuType;
import com.bellerex.pp.core.resource.domain.RestResource;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.permission.service.AuthToRedis;
import com.bellerex.pp.permission.service.ResourcePermissionService;
import com.bellerex.util.lang.StringUtil;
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
 * 资源管理
 *
 */
@Service
public class ResourceService extends BaseService {
    /**
     * Used by delete to log removed permission rows, and by the two permission trees to fetch
     * resources for any staff other than the fixed id.
     */
    @Autowired
    private ResourcePermissionService permissionService;
    @Autowired
    private RedisClient redisClient;

    /**
     * 根据资源id获取资源信息
     *
     * @param resourceId 主键id
     * @return
     */
    @Transactional(readOnly = true)
    public Resource getById(String resourceId) {
        Resource resource = null;
        // The result stays null for an empty id or a missing row. Otherwise the REST sub-resources
        // are loaded by resourceId and attached, so callers such as delete and sort get a filled
        // entity.
        if (StringUtil.isNotEmpty(resourceId)) {
            resource = baseDao.get(Resource.class, resourceId);
            if (resource != null) {
                resource.setRestResource(MapToEntity.listMapToEntity(baseDao.findBySql2Map("select * from sys_rest_resource where resourceId =?", new Object[]{resourceId}), RestResource.class));
            }
        }
        return resource;
    }

    /**
     * 获取菜单资源
     *
     * @param resourceId 主键id
     * @return
     */
    @Transactional(readOnly = true)
    public Resource getMenuResourceById(String resourceId) {
        // Only rows with type 0 match, and only the first matching row is used. Its REST rows are
        // attached before it is returned; null is returned when nothing matches.
        List<Resource> list = MapToEntity.listMapToEntity(baseDao.findBySql2Map("select * from sys_resource where id=? and type=0 order by orderCode asc", new Object[]{resourceId}), Resource.class);
        if (list != null && list.size() > 0) {
            List<RestResource> rlist = MapToEntity.listMapToEntity(baseDao.findBySql2Map("select * from sys_rest_resource where resourceId=?", new Object[]{list.get(0).getId()}), RestResource.class);
            list.get(0).setRestResource(rlist);
            return list.get(0);
        }
        return null;
    }

    /**
     * 获取下级资源
     *
     * @param pid 资源父id
     * @return
     */
    @Transactional(readOnly = true)
    public List<Resource> getChildren(String pid) {
        List<Map<String, Object>> resourceChildrenMap = null;
        // An empty pid means the top level, which is queried as pid '0' rather than by an empty
        // string.
        if (StringUtil.isNotEmpty(pid)) {
            resourceChildrenMap = baseDao.findBySql2Map("select * from sys_resource where pid=?   order by orderCode asc", new Object[]{pid});
        } else {
            resourceChildrenMap = baseDao.findBySql2Map("select * from sys_resource where pid ='0'  order by orderCode asc", new Object[]{});
        }
        return MapToEntity.listMapToEntity(resourceChildrenMap, Resource.class);
    }

    /**
     * 获取所有菜单类型
     *
     * @return
     */
    @Transactional(readOnly = true)
    public List<ResourceMenuType> getMenuTypeList() {
        List<ResourceMenuType> list = MapToEntity.listMapToEntity(baseDao.findBySql2Map("select * from sys_resource_menu_type order by orderCode asc", new Object[]{}), ResourceMenuType.class);
        // Returns null, not an empty list, when no menu types exist, so callers must check for
        // null.
        if (!CollectionUtils.isEmpty(list)) {
            //还原JSONArray
            JSONArray.parseArray(JSON.toJSONString(list));
            return list;
        }
        return null;
    }

    /**
     * 获取最大排序号
     *
     * @param pid 父id
     * @return
     */
    @Transactional(readOnly = true)
    public int getMaxOrderCode(String pid) {
        Map<String, Object> map = null;
        // As in getChildren, an empty pid counts the top level, stored as pid '0'.
        if (StringUtil.isNotEmpty(pid)) {
            map = baseDao.getUniqueResultBySql(true, "select max(orderCode) as max from sys_resource where pid =?", new Object[]{pid});
        } else {
            map = baseDao.getUniqueResultBySql(true, "select max(orderCode) as max from sys_resource where pid ='0'", new Object[]{});
        }
        // max is null when the parent has no children, and that yields 0. Otherwise the value is
        // parsed from its string form: a max of 7 returns 7, so save gives the next sibling 8.
        if (map.size() > 0 && map.get("max") != null) {
            return Integer.parseInt(map.get("max") + "");
        }
        return 0;
    }

    /**
     * 保存资源
     *
     * @param resource 资源实体
     * @return
     */
    @Transactional
    public Resource save(Resource resource) {
        // An empty pid is stored as null and any children payload is dropped. getMaxOrderCode then
        // treats the null pid as the top level '0' when numbering.
        if (StringUtil.isEmpty(resource.getPid())) {
            resource.setPid(null);
            resource.setChildrenMenu(null);
        }
        if (StringUtil.isEmpty(resource.getMenuTypeId())) {
            resource.setMenuTypeId(null);
        }
        // The id is cleared so insert creates a new row; the id that insert returns links the REST
        // rows below to it.
        resource.setId(null);
        // The path is forced to begin with a slash, so 'user/list' becomes '/user/list'. An empty
        // path is left unchanged.
        if (StringUtil.isNotEmpty(resource.getPath()) && resource.getPath().indexOf("/") != 0) {
            resource.setPath("/" + resource.getPath());
        }
        resource.setCreateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        resource.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        Staff staff = AuthInfoUtil.getStaff();
        resource.setCreateStaffID(staff.getId());
        resource.setUpdateStaffID(staff.getId());
        // New resources go to the end of their sibling list. If the siblings' highest orderCode is
        // 4, the new one gets 5; a first child gets 1.
        resource.setOrderCode(getMaxOrderCode(resource.getPid()) + 1);
        String id = baseDao.insert(resource);
        List<RestResource> rlist = resource.getRestResource();
        if (rlist != null && rlist.size() > 0) {
            // Each REST row has its id cleared and is inserted under the new resource id, so any
            // ids sent in are ignored.
            for (RestResource rest : rlist) {
                rest.setId(null);
                rest.setResourceId(id);
                baseDao.insert(rest);
            }
        }
        //重新整合这个用户的权限，放入缓存
        AuthToRedis.updateAuth(new String[]{resource.getId()});
        return resource;
    }

    /**
     * 删除资源
     *
     * @param resourceId 资源id
     * @return 0-删除成功
     * 1-该资源不存在或含有子资源
     * 2-资源id为空
     */
    @Transactional
    public int delete(String resourceId) {
        // An empty id returns 2 before any query runs.
        if (StringUtil.isNotEmpty(resourceId)) {
            //判断是否含有子资源
            Resource resource = getById(resourceId);
            // Only leaf resources are removed. count checks direct children by pid, and a missing
            // resource or any child returns 1 without changing any data.
            int count = baseDao.getCountBySql("select count(1) from sys_resource where pid=?", new Object[]{resourceId});
            if (resource != null && count == 0) {
                //删除资源权限信息
                if (baseDao.execNoResultSql("delete from sys_resource_permission  where resourceId=?", new Object[]{resource.getId()}) > 0) {
                    //有删除数据,记录日志
                    permissionService.resourcePermissionDeleteLog(resource);
                }
                //删除客户端权限信息
                if (baseDao.execNoResultSql("delete from sys_oauth_client_permission where resourceId=? ", new Object[]{resource.getId()}) > 0) {
                    //有删除数据,记录日志
                    Staff operationStaff = AuthInfoUtil.getStaff();
                    // The log text names the operating staff and the resource, each followed by
                    // its id in parentheses. It is written only when at least one
                    // client-permission row was deleted.
                    StringBuilder message = new StringBuilder();
                    message.append(operationStaff.getName() + "(" + operationStaff.getId() + ")").append("删除了" + resource.getName() + "(" + resource.getId() + ")");
                    message.append("的所有相关客户端权限");
                    LoggerBox.BUSINESS_LOGGER.record("1", message.toString());
                }
                // REST rows are reloaded and deleted one by one before the resource itself, so no
                // sys_rest_resource row is left with the removed id.
                List<RestResource> rlist = MapToEntity.listMapToEntity(baseDao.findBySql2Map("select * from sys_rest_resource where resourceId=?", new Object[]{resource.getId()}), RestResource.class);
                if (rlist != null && rlist.size() > 0) {
                    for (RestResource rr : rlist) {
                        baseDao.delete(rr);
                    }
                }
                //删除资源
                baseDao.delete(resource);
                //重新整合这个用户的权限，放入缓存
                AuthToRedis.updateAuth(new String[]{resource.getId()});
                // The cache rebuild runs only after the permission rows, REST rows and the
                // resource are all gone.
                return 0;
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }

    /**
     * 更新资源，不允许更改排序号
     *
     * @param resource
     * @return
     */
    @Transactional
    public Resource update(Resource resource) {
        // Editable fields are copied onto the stored entity r rather than saving the incoming
        // object. As a result, orderCode, createTime and createStaffID keep their stored values.
        Resource r = baseDao.get(Resource.class, resource.getId());
        r.setName(resource.getName());
        r.setDescription(resource.getDescription());
        if (StringUtil.isEmpty(resource.getMenuTypeId())) {
            r.setMenuTypeId(null);
        } else {
            r.setMenuTypeId(resource.getMenuTypeId());
        }
        // Unlike save, an empty pid is stored as '0' here, so an updated top-level resource
        // matches the pid '0' queries.
        if (StringUtil.isEmpty(resource.getPid())) {
            r.setPid("0");
        } else {
            r.setPid(resource.getPid());
        }
        // A non-empty path without a leading slash gets one; an empty or null path is copied as it
        // is.
        if (StringUtil.isNotEmpty(resource.getPath()) && !resource.getPath().startsWith("/")) {
            r.setPath("/" + resource.getPath());
        } else {
            r.setPath(resource.getPath());
        }
        // An empty request type is set to null, not to an empty string.
        if (StringUtil.isNotEmpty(resource.getRequestType())) {
            r.setRequestType(resource.getRequestType());
        } else {
            r.setRequestType(null);
        }
        r.setIcon(resource.getIcon());
        r.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        r.setUpdateStaffID(AuthInfoUtil.getStaff().getId());
        r.setServicePath(resource.getServicePath());
        r.setServiceName(resource.getServiceName());
        r.setComponent(resource.getComponent());
        r.setType(resource.getType());
        r.setShFShow(resource.isShFShow());
        baseDao.update(r);
        // REST rows are replaced as a whole: every stored row for r is deleted, then each incoming
        // row is inserted with a fresh id. A null or empty incoming list therefore leaves the
        // resource with no REST rows.
        List<RestResource> rlist = MapToEntity.listMapToEntity(baseDao.findBySql2Map("select * from sys_rest_resource where resourceId=?", new Object[]{r.getId()}), RestResource.class);
        if (rlist != null && rlist.size() > 0) {
            for (RestResource rr : rlist) {
                baseDao.delete(rr);
            }
        }
        List<RestResource> nlist = resource.getRestResource();
        if (nlist != null && nlist.size() > 0) {
            for (RestResource rest : nlist) {
                rest.setId(null);
                rest.setResourceId(r.getId());
                baseDao.insert(rest);
            }
        }
        //重新整合这个用户的权限，放入缓存
        AuthToRedis.updateAuth(new String[]{r.getId()});
        return r;
    }

    /**
     * 拖拽排序
     *
     * @param ids 拖拽排序后id
     */
    @Transactional
    public void sort(String[] ids) {
        // Each id's position in the array becomes its orderCode, starting at 0. Unknown ids are
        // skipped but still use up an index: [a, missing, b] gives a=0 and b=2.
        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                Resource resource = getById(ids[i]);
                if (resource != null) {
                    resource.setOrderCode(i);
                    baseDao.update(resource);
                }
            }
        }
    }

    /**
     * 将资源封装为map，避免传输大量无用字段值
     * isShow为含有子节点的资源的展开状态
     */
    public List<Map<String, Object>> setResourceToMap(List<Resource> list, boolean isShow) {
        // Builds one map per resource, in list order. A null or empty list yields an empty list,
        // never null.
        List<Map<String, Object>> result = new ArrayList<>();
        if (!CollectionUtils.isEmpty(list)) {
            for (Resource resource : list) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", resource.getId());
                map.put("pid", resource.getPid());
                // srcPid holds the same pid value as pid.
                map.put("srcPid", resource.getPid());
                map.put("name", resource.getName());
                String path = resource.getPath();
                if (StringUtil.isEmpty(path)) {
                    map.put("path", "");
                } else {
                    // Only one leading slash is removed, so '/user/list' becomes 'user/list'. A
                    // null or empty path becomes an empty string.
                    if (path.indexOf('/') == 0) {
                        path = path.substring(1);
                    }
                    map.put("path", path);
                }
                // Each resource costs three extra queries: this menu type lookup, plus the child
                // count and the parent lookup below.
                map.put("menuType", baseDao.get(ResourceMenuType.class, resource.getMenuTypeId()));
                map.put("requestType", resource.getRequestType());
                map.put("orderCode", resource.getOrderCode());
                map.put("c_icon", resource.getIcon());
                map.put("serviceName", resource.getServiceName());
                map.put("servicePath", resource.getServicePath());
                map.put("menuTypeId", resource.getMenuTypeId());
                map.put("type", resource.getType());
                map.put("component", resource.getComponent());
                map.put("shfshow", resource.isShFShow());
                //判断是否有子节点
                int count = baseDao.getCountBySql("select count(1) from sys_resource where pid=?", new Object[]{resource.getId()});
                // 'open' is set only on resources with at least one direct child, and takes the
                // isShow flag. Leaves get isParent false and no open key.
                if (count > 0) {
                    map.put("isParent", true);
                    map.put("open", isShow);
                } else {
                    map.put("isParent", false);
                }
                // parentResource holds the parent entity, looked up by this resource's pid.
                map.put("parentResource", baseDao.get(Resource.class, resource.getPid()));
                result.add(map);
            }
        }
        return result;
    }

    /**
     * 资源树-异步
     *
     * @param pid 父节点id
     * @param name 资源名称
     * @param menuTypeID 类型id
     * @return
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> lazyTree(String pid, String name, String menuTypeID) {
        List<Resource> list = null;
        List<Map<String, Object>> find = null;
        // Exactly one of six queries runs: a name search, the children of pid, or the top level,
        // each with or without a menu type filter. A name wins over pid. isInto becomes true only
        // for name searches, which expands parent nodes in the result.
        boolean isInto = false;
        List<Object> params = new ArrayList<Object>();
        if (StringUtil.isNotEmpty(menuTypeID)) {
            if (StringUtil.isNotEmpty(name)) {
                //根据名称模糊查询，必包含pid且包含有改变pid字段值的资源ids
                StringBuilder selectSql = new StringBuilder();
                selectSql.append("SELECT * from sys_resource where  name like ? and menuTypeId =? order by orderCode asc");
                // This first query finds the matches. Their ids and pids are then collected
                // without duplicates, so a second query can also return each match's direct
                // parent.
                find = baseDao.findBySql2Map(true, selectSql.toString(), new Object[]{"%" + name + "%", menuTypeID});
                //有数据，则级联变化
                for (Map<String, Object> map : find) {
                    if (!params.contains(map.get("id") + "")) {
                        params.add(map.get("id") + "");
                    }
                    if (!params.contains(map.get("pid") + "")) {
                        params.add(map.get("pid") + "");
                    }
                }
                // The parameter order must match the placeholders: collected ids first, then the
                // like pattern and the menu type, so getSqlStr gets the size minus 2. For example,
                // matches a (pid 0) and b (pid a) collect [a, 0, b], a count of 3.
                params.add("%" + name + "%");
                params.add(menuTypeID);
                //构建存在id对应pid和坠级与模糊查询数据、pid的map数组
                StringBuilder querySql = new StringBuilder();
                StringBuilder idSql = new StringBuilder();
                // With no matches, the id clause is left out and only the name and menu type
                // filters remain.
                if (!CollectionUtils.isEmpty(find)) {
                    idSql.append("id in(" + CommonUtil.getSqlStr(params.size() - 2) + ") or");
                }
                querySql.append("SELECT * from sys_resource where " + idSql.toString() + " name like ? and menuTypeId =?  order by orderCode asc");
                find = baseDao.findBySql2Map(querySql.toString(), params.toArray());
                isInto = true;
            } else if (StringUtil.isNotEmpty(pid)) {
                //pid不为空，则只查询该pid下的资源(同级)
                StringBuilder selectSql = new StringBuilder();
                selectSql.append("SELECT * from sys_resource where pid=? and menuTypeId =?  order by orderCode asc");
                find = baseDao.findBySql2Map(selectSql.toString(), new Object[]{pid, menuTypeID});
            } else {
                //查询顶级资源
                StringBuilder selectSql = new StringBuilder();
                selectSql.append("SELECT * from sys_resource where pid ='0'  and menuTypeId =? order by orderCode asc");
                find = baseDao.findBySql2Map(selectSql.toString(), new Object[]{menuTypeID});

            }
        } else {
            if (StringUtil.isNotEmpty(name)) {
                //根据名称模糊查询，必包含pid且包含有改变pid字段值的资源ids
                StringBuilder selectSql = new StringBuilder();
                selectSql.append("SELECT * from sys_resource where  name like ? order by orderCode asc");
                find = baseDao.findBySql2Map(selectSql.toString(), new Object[]{"%" + name + "%"});
                //有数据，则级联变化
                params.add("%" + name + "%");
                for (Map<String, Object> map : find) {
                    if (!params.contains(map.get("id") + "")) {
                        params.add(map.get("id") + "");
                    }
                    if (!params.contains(map.get("pid") + "")) {
                        params.add(map.get("pid") + "");
                    }
                }
                //构建存在id对应pid和坠级与模糊查询数据、pid的map数组
                StringBuilder querySql = new StringBuilder();
                StringBuilder idSql = new StringBuilder();
                if (!CollectionUtils.isEmpty(find)) {
                    // With no matches, only the name filter is used; the or-clause is added only
                    // after at least one row was found.
                    idSql.append("or id in(" + CommonUtil.getSqlStr(params.size() - 1) + ")");
                }
                querySql.append("SELECT * from sys_resource where name like ? " + idSql.toString() + " order by orderCode asc");
                find = baseDao.findBySql2Map(querySql.toString(), params.toArray());
                isInto = true;
            } else if (StringUtil.isNotEmpty(pid)) {
                //pid不为空，则只查询该pid下的资源(同级)
                StringBuilder selectSql = new StringBuilder();
                selectSql.append("SELECT * from sys_resource where pid=?    order by orderCode asc");
                find = baseDao.findBySql2Map(selectSql.toString(), new Object[]{pid});
            } else {
                //查询顶级资源
                StringBuilder selectSql = new StringBuilder();
                selectSql.append("SELECT * from sys_resource where pid ='0'   order by orderCode asc");
                find = baseDao.findBySql2Map(selectSql.toString(), new Object[]{});
            }
        }
        // isInto becomes the open state that setResourceToMap gives to parent nodes.
        list = MapToEntity.listMapToEntity(find, Resource.class);
        //拼装map集合
        List<Map<String, Object>> result = setResourceToMap(list, isInto);
        //还原JSONArray
        JSONArray.parseArray(JSON.toJSONString(result));
        return result;
    }

    /**
     * 权限树
     *
     * @param staff      登录用户
     * @param name       资源名称
     * @param menuTypeId 资源类型id
     * @return
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> permissionTree(Staff staff, String name, String menuTypeId) {
        List<Resource> list = null;
        boolean isInto = false;
        // For this one fixed staff id, every resource is read, filtered only by an optional name
        // and menu type. Every other staff gets the resources that ResourcePermissionService
        // returns for them.
        if ("402881f7347e754501347e9d325c0003".equals(staff.getId())) {
            //超级管理员获取所有资源
            List<Map<String, Object>> resources = null;
            if (StringUtil.isNotEmpty(name)) {
                if (StringUtil.isNotEmpty(menuTypeId)) {
                    //根据名称模糊查询
                    resources = baseDao.findBySql2Map("select * from sys_resource where  name like ? and menuTypeId=? order by orderCode asc", new Object[]{"%" + name + "%", menuTypeId});
                } else {
                    //根据名称模糊查询
                    resources = baseDao.findBySql2Map("select * from sys_resource where  name like ? order by orderCode asc", new Object[]{"%" + name + "%"});
                }
            } else {
                if (StringUtil.isNotEmpty(menuTypeId)) {
                    resources = baseDao.findBySql2Map("select * from sys_resource where  menuTypeId=? order by orderCode asc", new Object[]{menuTypeId});
                } else {
                    resources = baseDao.findBySql2Map("select * from sys_resource  order by orderCode asc", new Object[]{});
                }
            }
            list = MapToEntity.listMapToEntity(resources, Resource.class);
        } else {
            list = permissionService.getMenuResourceByStaff(staff, name, menuTypeId);
        }
        // The open state comes from the 'open' parameter of the request that CurrentInfo supplies,
        // and is true only for the exact string 'true'.
        String parameter = CurrentInfo.getRequest().getParameter("open");
        if ("true".equals(parameter)) {
            isInto = true;
        }
        List<Map<String, Object>> result = setResourceToMap(list, isInto);
        //还原JSONArray
        JSONArray.parseArray(JSON.toJSONString(result));
        return result;
    }

    /**
     * 权限-树型异步加载
     *
     * @param staff 用户
     * @param pid   资源父id
     * @return
     */
    @Transactional(readOnly = true)
    public String permissionLazyTree(Staff staff, String pid) {
        List<Resource> list = null;
        // For the fixed staff id, the top level (empty pid) is read without a type filter, while
        // the children of a given pid are limited to type 0.
        if ("402881f7347e754501347e9d325c0003".equals(staff.getId())) {
            //超级管理员获取所有资源
            if (StringUtil.isEmpty(pid)) {
                list = MapToEntity.listMapToEntity(baseDao.findBySql2Map("select * from sys_resource where  pid ='0' order by orderCode asc", new Object[]{}), Resource.class);
            } else {
                list = MapToEntity.listMapToEntity(baseDao.findBySql2Map("select * from sys_resource where type=0 and pid =? order by orderCode asc", new Object[]{pid}), Resource.class);
            }
        } else {
            list = permissionService.getPermissionMenuResourceByMenuId(staff, pid);
        }
        // Returns an empty string, not an empty JSON array, when nothing is found. Otherwise it
        // returns the setResourceToMap maps, serialized as a JSON array with parents collapsed.
        String json = "";
        if (!CollectionUtils.isEmpty(list)) {
            json = JSONArray.parseArray(JSON.toJSONString(setResourceToMap(list, false))).toString();
        }
        return json;
    }

    /**
     * 获取所有父类
     *
     * @param resource 当前节点
     * @param nodes    父节点
     * @return
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> getAllParent(Resource resource, List<Map<String, Object>> nodes) {
        // Recursion ends when the lookup by pid yields null. nodes thus receives the starting
        // resource first and then each ancestor going up; the caller's list is changed in place
        // and returned.
        if (resource == null) {
            return nodes;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", resource.getId());
        map.put("name", resource.getName());
        map.put("pid", resource.getPid());
        map.put("open", true);
        map.put("nodetype", "menu");
        // Every node is flagged open and nocheck with nodetype 'menu', whatever its own type is.
        map.put("nocheck", true);
        map.put("serviceName", resource.getServiceName());
        map.put("servicePath", resource.getServicePath());
        nodes.add(map);
        return getAllParent(baseDao.get(Resource.class, resource.getPid()), nodes);
    }

    /**
     * 将resource的list转为树型结构
     *
     * @param pid
     * @return
     */
    @Transactional(readOnly = true)
    public List<Resource> tree(String pid, String menuTypeId) {
        // A null pid starts from the whole tree at '0'; an empty string is not converted and
        // matches only rows whose pid is empty.
        if (pid == null) {
            pid = "0";//默认为整个资源树
        }
        List<Map<String, Object>> resources = null;
        if (StringUtil.isEmpty(menuTypeId)) {
            resources = baseDao.findBySql2Map("select * from sys_resource where pid=? order by orderCode asc", new Object[]{pid});
        } else {
            resources = baseDao.findBySql2Map("select * from sys_resource where pid=? and menuTypeId=? order by orderCode asc", new Object[]{pid, menuTypeId});
        }
        List<Resource> rlist = MapToEntity.listMapToEntity(resources, Resource.class);
        for (Resource r : rlist) {
            // The child check uses getChildren, which ignores menuTypeId, while the recursive call
            // filters by it. So with a menu type set, a node can be marked isParent and still get
            // an empty childrenMenu.
            List<Resource> childResource = getChildren(r.getId());
            if (childResource != null && childResource.size() > 0) {
                // Each level runs one query per node until a resource has no children; such leaves
                // are not marked as parents and get no childrenMenu.
                List<Resource> rs = tree(r.getId(), menuTypeId);
                r.setIsParent(true);
                r.setChildrenMenu(rs);
            }
        }
        return rlist;
    }
}
