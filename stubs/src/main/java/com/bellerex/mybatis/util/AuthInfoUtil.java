// Stand-in for the maker's framework class of the same name: the signed-in staff, read from the Redis staff cache.
package com.bellerex.mybatis.util;

import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.CurrentInfo;
import com.bellerex.util.utils.MapToEntity;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Sign-in is not rebuilt: the login name comes from the request header X-Login-Name, and the staff is the map
 * StaffService caches under "STAFF:" + loginName. Spring fills the static template through the setter.
 */
@Component
public class AuthInfoUtil {
    private static RedisTemplate<Object, Object> redisTemplate;

    @Resource(name = "KryoRedisTemplate")
    public void setRedisTemplate(RedisTemplate<Object, Object> redisTemplate) {
        AuthInfoUtil.redisTemplate = redisTemplate;
    }

    /**
     * @return the signed-in staff, null when there is no request, no header or no cached staff
     */
    public static Staff getStaff() {
        HttpServletRequest request = CurrentInfo.getRequest();
        String loginName = request == null ? null : request.getHeader("X-Login-Name");
        if (StringUtil.isBlank(loginName)) {
            return null;
        }
        Object staff = redisTemplate.opsForValue().get("STAFF:" + loginName);
        return staff instanceof Map ? MapToEntity.mapToEntity((Map) staff, Staff.class) : null;
    }
}
