/*
 * Rebuilds two Redis hashes that map each REST resource to a JSON array of tags:
 * "AUTH:RESOURCE_OWNERS_MAP" holds who is granted the resource, and "AUTH:RESOURCE_EXCLUDE_MAP"
 * holds which staff are filtered out. Both methods pick resource rows, either for the given ids or
 * for all of them, and build one key per distinct request type, service path and path. For each
 * key they query every permission row tied to any resource with that same triple, turn the rows
 * into prefixed tags, and write the array back under the key. The static DAO and Redis fields are
 * filled by the injected setter, so these static methods work only after Spring has created this
 * bean.
 */
package com.bellerex.pp.permission.service;

import com.alibaba.fastjson.JSONArray;
import com.bellerex.core.ct.CommonUtil;
import com.bellerex.mybatis.redis.RedisClient;
import com.bellerex.mybatis.ty.service.BaseDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AuthToRedis {
    /**
     * Static so the static methods can reach them; they stay null until setAuthToRedis runs.
     */
    private static BaseDao baseDao;
    private static RedisClient redisClient;
    private static StringRedisTemplate redisTemplate;

    /**
     * Copies the injected beans into the statics; calling either method before this runs throws a
     * NullPointerException on baseDao.
     */
    @Autowired
    public void setAuthToRedis(RedisClient redisClient, BaseDao baseDao,
                               StringRedisTemplate redisTemplate) {
        AuthToRedis.redisClient = redisClient;
        AuthToRedis.baseDao = baseDao;
        AuthToRedis.redisTemplate = redisTemplate;
    }

    @Async
    public static void updateAuth(String[] resourceId) {
        List<Map<String, Object>> resourcelist = null;
        // A null or empty id array means every resource is rebuilt.
        if (resourceId != null && resourceId.length > 0) {
            // The ids are bound as parameters to the fragment built from their count. Grouping on
            // the concatenated triple yields one row per distinct key.
            String sql = "select * from sys_rest_resource  where resourceId in(" + CommonUtil.getSqlStr(resourceId.length) + ")" + " GROUP BY concat(path,requesttype,servicepath)";
            resourcelist = baseDao.findBySql2Map(true, sql, (Object[]) resourceId);
        } else {
            String sql = "select * from sys_rest_resource GROUP BY concat(path,requesttype,servicepath)";
            resourcelist = baseDao.findBySql2Map(true, sql, new Object[0]);
        }
        if (resourcelist != null && resourcelist.size() > 0) {
            for (Map<String, Object> re : resourcelist) {
                // For example, request type GET, service path user and path /list give
                // "[GET]/user/list". A null request type or service path throws here, while a null
                // path becomes the text "null".
                String resourceKey = "[" + re.get("requesttype").toString() + "]/" + re.get("servicepath").toString() + "" + re.get("path");
                // Clears the old entry, so the value is rebuilt from the database.
                redisTemplate.opsForHash().delete("AUTH:RESOURCE_OWNERS_MAP", resourceKey);
                // The subquery matches all resources sharing this triple, so permissions on
                // duplicate rows are gathered under one key.
                String sql = " select * from  sys_resource_permission where resourceId in(select t.resourceid from sys_rest_resource t where t.path=? and t.requesttype=? and t.servicepath=?)";
                List<Map<String, Object>> resourceuserlist = baseDao.findBySql2Map(true, sql, re.get("path"), re.get("requesttype"), re.get("servicepath"));
                JSONArray array = new JSONArray();
                if (resourceuserlist != null && resourceuserlist.size() > 0) {
                    for (Map<String, Object> map : resourceuserlist) {
                        // Owner types 0 to 3 become STAFF_, ROLE_, DEPT_ and CLIENT_ tags, and any
                        // other type is skipped. For example, type 1 with id 7 gives "ROLE_7". A
                        // null ownertype or ownerid throws.
                        if (map.get("ownertype").toString().equals("0")) {
                            array.add("STAFF_" + map.get("ownerid").toString());
                        } else if (map.get("ownertype").toString().equals("1")) {
                            array.add("ROLE_" + map.get("ownerid").toString());
                        } else if (map.get("ownertype").toString().equals("2")) {
                            array.add("DEPT_" + map.get("ownerid").toString());
                        } else if (map.get("ownertype").toString().equals("3")) {
                            array.add("CLIENT_" + map.get("ownerid").toString());
                        }
                    }
                }
                // Adds any stored tag that does not already appear in the text of the new array.
                if (redisTemplate.opsForHash().hasKey("AUTH:RESOURCE_OWNERS_MAP", resourceKey)) {
                    JSONArray stored = JSONArray.parseArray(redisTemplate.opsForHash().get("AUTH:RESOURCE_OWNERS_MAP", resourceKey).toString());
                    for (int i = 0; i < stored.size(); i++) {
                        if (!array.toString().contains(stored.get(i).toString())) {
                            array.add(stored.get(i));
                        }
                    }
                }
                // Saves the array as a JSON string, which is an empty array "[]" when no
                // permission rows exist.
                redisTemplate.opsForHash().put("AUTH:RESOURCE_OWNERS_MAP", resourceKey, array.toJSONString());
            }
        }
    }

    @Async
    public static void excludeAuth(String[] resourceId) {
        List<Map<String, Object>> resourcelist = null;
        if (resourceId != null && resourceId.length > 0) {
            String sql = "select * from sys_rest_resource  where resourceId in(" + CommonUtil.getSqlStr(resourceId.length) + ")" + " GROUP BY concat(path,requesttype,servicepath)";
            resourcelist = baseDao.findBySql2Map(true, sql, (Object[]) resourceId);
        } else {
            String sql = "select * from sys_rest_resource GROUP BY concat(path,requesttype,servicepath)";
            resourcelist = baseDao.findBySql2Map(true, sql, new Object[0]);
        }
        if (resourcelist != null && resourcelist.size() > 0) {
            for (Map<String, Object> re : resourcelist) {
                String resourceKey = "[" + re.get("requesttype").toString() + "]/" + re.get("servicepath").toString() + "" + re.get("path");
                redisTemplate.opsForHash().delete("AUTH:RESOURCE_EXCLUDE_MAP", resourceKey);
                String sql = " select * from  sys_permission_filtration where resourceId in(select t.resourceid from sys_rest_resource t where t.path=? and t.requesttype=? and t.servicepath=?)";
                List<Map<String, Object>> resourcefiltlist = baseDao.findBySql2Map(true, sql, re.get("path"), re.get("requesttype"), re.get("servicepath"));
                JSONArray array = new JSONArray();
                if (resourcefiltlist != null && resourcefiltlist.size() > 0) {
                    for (Map<String, Object> map : resourcefiltlist) {
                        // Each filtration row yields a "STAFF_" tag built from its staffid. A null
                        // staffid throws.
                        array.add("STAFF_" + map.get("staffid").toString());
                    }
                }
                // Merges stored tags exactly as updateAuth does.
                if (redisTemplate.opsForHash().hasKey("AUTH:RESOURCE_EXCLUDE_MAP", resourceKey)) {
                    JSONArray stored = JSONArray.parseArray(redisTemplate.opsForHash().get("AUTH:RESOURCE_EXCLUDE_MAP", resourceKey).toString());
                    for (int i = 0; i < stored.size(); i++) {
                        if (!array.toString().contains(stored.get(i).toString())) {
                            array.add(stored.get(i));
                        }
                    }
                }
                // Writes the exclusion list, which is "[]" when the resource has no filtration
                // rows.
                redisTemplate.opsForHash().put("AUTH:RESOURCE_EXCLUDE_MAP", resourceKey, array.toJSONString());
            }
        }
    }

}
