/*
 * Checks the static AuthToRedis methods that rebuild two Redis hashes from the database: the
 * owners map built from resource grants and the exclusion map built from permission filtrations.
 * Both are keyed by request type and path, such as [GET]/api/shared, with a JSON array of prefixed
 * owner ids as the value. Each test removes or seeds hash keys, then calls a method with given
 * resource ids, with null or with an empty array, and compares the parsed entries.
 */
package com.bellerex.pp.permission.service;

import static com.bellerex.pp.permission.service.PermissionTestData.resource;
import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.bellerex.pp.PpTestBase;
import com.bellerex.pp.core.resource.domain.Resource;
import com.bellerex.pp.core.resource.service.ResourceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AuthToRedisTest extends PpTestBase {
    private static final String OWNERS = "AUTH:RESOURCE_OWNERS_MAP";
    private static final String EXCLUDED = "AUTH:RESOURCE_EXCLUDE_MAP";
    @Autowired
    private ResourceService resourceService;

    /**
     * lone is not kept in a field because it has no grants or filtrations, and the tests only
     * check its key.
     */
    private Resource shared, sharedToo, solo;

    /**
     * shared and sharedToo have the same REST row [GET]/api/shared; solo has [GET]/api/solo; lone has [POST]/api/solo
     * and neither grants nor filtrations.
     */
    @BeforeEach
    void resourcesWithGrantsAndFiltrations() {
        shared = resource(resourceService, null, "M", "shared", 0, "GET", "/shared");
        sharedToo = resource(resourceService, null, "M", "sharedToo", 0, "GET", "/shared");
        solo = resource(resourceService, null, "M", "solo", 0, "GET", "/solo");
        resource(resourceService, null, "M", "lone", 0, "POST", "/solo");
        // ownerType 0, 3, 1 and 2 appear as the STAFF_, CLIENT_, ROLE_ and DEPT_ prefixes; type 9
        // has no prefix and other1 does not appear in the owners list.
        grant("p1", "staff1", 0, shared);
        grant("p2", "client1", 3, shared);
        grant("p3", "role1", 1, sharedToo);
        grant("p4", "dept1", 2, sharedToo);
        grant("p5", "other1", 9, sharedToo);
        grant("p6", "staff2", 0, solo);
        // f1 excludes staff3 from sharedToo and f2 excludes staff4 from solo.
        jdbc.update("insert into sys_permission_filtration (id, staffId, resourceId) values ('f1', 'staff3', ?), ('f2', 'staff4', ?)",
                sharedToo.getId(), solo.getId());
        // A stale owners entry that the rebuild has to replace.
        redis.opsForHash().put(OWNERS, "[GET]/api/shared", "[\"STAFF_gone\"]");
    }

    @Test
    void ownersMapIsRebuiltForTheKeysOfGivenResourcesOrOfAll() {
        // Removes the solo keys so the first call shows that only keys of the given resources are
        // written.
        redis.opsForHash().delete(OWNERS, "[GET]/api/solo", "[POST]/api/solo");
        // Rebuilding for shared alone fills the whole key, including the grants of sharedToo,
        // which has the same REST row.
        AuthToRedis.updateAuth(new String[]{shared.getId()});
        assertThat(redis.opsForHash().keys(OWNERS)).containsExactly("[GET]/api/shared");
        assertThat(entries(OWNERS).get("[GET]/api/shared"))
                .containsExactlyInAnyOrder("STAFF_staff1", "CLIENT_client1", "ROLE_role1", "DEPT_dept1");
        // null rebuilds every key; lone has no grants, so its key gets an empty list.
        AuthToRedis.updateAuth(null);
        assertThat(entries(OWNERS)).containsOnlyKeys("[GET]/api/shared", "[GET]/api/solo", "[POST]/api/solo")
                .containsEntry("[GET]/api/solo", List.of("STAFF_staff2")).containsEntry("[POST]/api/solo", List.of());
    }

    @Test
    void exclusionMapIsRebuiltForTheKeysOfGivenResourcesOrOfAll() {
        redis.delete(EXCLUDED);
        // Only solo's key is written, with the staff it is filtered from.
        AuthToRedis.excludeAuth(new String[]{solo.getId()});
        assertThat(entries(EXCLUDED)).containsOnlyKeys("[GET]/api/solo").containsEntry("[GET]/api/solo", List.of("STAFF_staff4"));
        redis.opsForHash().put(EXCLUDED, "[GET]/api/shared", "[\"STAFF_gone\"]");
        // An empty array rebuilds every key, replacing the stale value with staff3, which comes
        // from sharedToo's filtration.
        AuthToRedis.excludeAuth(new String[0]);
        assertThat(entries(EXCLUDED)).containsOnlyKeys("[GET]/api/shared", "[GET]/api/solo", "[POST]/api/solo")
                .containsEntry("[GET]/api/shared", List.of("STAFF_staff3")).containsEntry("[POST]/api/solo", List.of());
    }

    /**
     * Inserts a grant with resourceType 0 for the given resource.
     */
    private void grant(String id, String ownerId, int ownerType, Resource resource) {
        jdbc.update("insert into sys_resource_permission (id, ownerId, ownerType, resourceId, resourceType) values (?, ?, ?, ?, 0)",
                id, ownerId, ownerType, resource.getId());
    }

    /**
     * Parses each hash value as a JSON array so tests compare lists instead of raw strings; an
     * absent hash gives an empty map.
     */
    private Map<Object, List<Object>> entries(String map) {
        Map<Object, List<Object>> entries = new HashMap<>();
        redis.opsForHash().entries(map).forEach((key, value) -> entries.put(key, JSONArray.parseArray((String) value)));
        return entries;
    }
}
