package com.bellerex.pp.permission;

import com.bellerex.core.ct.CommonUtil;
import com.bellerex.mybatis.ty.service.BaseDao;
import com.bellerex.pp.permission.service.AuthToRedis;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Keeps AUTH:RESOURCE_OWNERS_MAP in step with changed resources. The beans are injected into static
 * fields, as in AuthToRedis, so the static methods can use them.
 */
@Component
public class PermissionCache {
    private static BaseDao baseDao;
    private static StringRedisTemplate redisTemplate;

    @Autowired
    public void setPermissionCache(BaseDao baseDao, StringRedisTemplate redisTemplate) {
        PermissionCache.baseDao = baseDao;
        PermissionCache.redisTemplate = redisTemplate;
    }

    /**
     * Rebuilds the owners of the given resources' REST keys.
     */
    public static void refreshPermissions(List<String> resourceIds) {
        AuthToRedis.updateAuth(resourceIds.toArray(new String[0]));
    }

    /**
     * Removes the given resources' REST keys ("[GET]/api/user") from the owners map.
     */
    public static void revokePermissions(List<String> resourceIds) {
        List<Map<String, Object>> restResources = baseDao.findBySql2Map(true, "select * from sys_rest_resource where resourceId in("
                + CommonUtil.getSqlStr(resourceIds.size()) + ")", resourceIds.toArray());
        for (Map<String, Object> re : restResources) {
            redisTemplate.opsForHash().delete("AUTH:RESOURCE_OWNERS_MAP", "[" + re.get("requesttype") + "]/" + re.get("servicepath") + re.get("path"));
        }
    }
}
