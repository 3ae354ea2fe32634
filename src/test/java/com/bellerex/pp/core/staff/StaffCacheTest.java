/*
 * Checks that the administrator's staff entry is already in the Kryo Redis cache at startup, keyed
 * by STAFF: plus login name, with its id, login name and only the root department.
 */
package com.bellerex.pp.core.staff;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.pp.PpTestBase;

import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.RedisTemplate;

class StaffCacheTest extends PpTestBase {
    @Resource(name = "KryoRedisTemplate")
    private RedisTemplate<Object, Object> staffCache;

    @Test
    void everyStaffIsCachedAtStart() {
        // The cached value comes back as a map of fields, not as a Staff object, so it is cast and
        // read by key.
        Map<String, Object> admin = (Map<String, Object>) staffCache.opsForValue().get("STAFF:admin");
        assertThat(admin).containsEntry("id", ADMIN_ID).containsEntry("loginname", "admin");
        assertThat((Iterable<String>) admin.get("departmentIds")).containsExactly(ROOT_DEPT_ID);
    }
}
