/*
 * Base for integration tests that run the full application context with MockMvc, seed data through
 * the real services and act as a signed-in user. Before each test it binds a request for admin and
 * takes a dump of every Redis key. After the test it unbinds the request, wipes Redis and replays
 * the dumps, because Redis writes are not undone by the database rollback.
 */
package com.bellerex.pp;

import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.department.service.DepartmentService;
import com.bellerex.pp.core.role.domain.Role;
import com.bellerex.pp.core.role.service.RoleService;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.core.staff.service.StaffService;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The program as it starts, against the MariaDB and Redis of scripts/services.sh. Each test runs in a
 * transaction that is rolled back, and Redis is put back as the test found it.
 */
@SpringBootTest
@AutoConfigureMockMvc
@Transactional
public abstract class PpTestBase {
    /**
     * Tests expect this as the stored staff id of the admin user, for example in the creator
     * columns of rows made while signed in.
     */
    protected static final String ADMIN_ID = "402881f7347e754501347e9d325c0003";
    protected static final String ROOT_DEPT_ID = "00000000000000000000000000000001";

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected StringRedisTemplate redis;
    @Autowired
    protected DepartmentService departmentService;
    @Autowired
    protected StaffService staffService;
    @Autowired
    protected RoleService roleService;

    /**
     * Raw DUMP payloads of every key taken before the test; byte[] keys compare by identity, so
     * the map is only iterated and never looked up.
     */
    private Map<byte[], byte[]> redisBefore;

    /**
     * Service calls below run inside a request of this signed-in user.
     */
    protected void signIn(String loginName) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Login-Name", loginName);
        // The login name travels in the X-Login-Name header of a request bound to the current
        // thread, so service calls made on this thread see it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    /**
     * Test data made through the program's own services.
     */
    protected Department department(String parentId, String name, String type) {
        Department department = new Department();
        department.setParentId(parentId);
        department.setName(name);
        department.setType(type);
        return departmentService.post(department);
    }

    protected Department department(String parentId, String name) {
        // The type defaults to "1"; DepartmentServiceTest uses "0" for the departments that
        // getOrganization stops at.
        return department(parentId, name, "1");
    }

    protected Staff staff(String departmentId, String loginName, String name, String... roleIds) {
        Staff staff = new Staff();
        staff.setDepartmentId(departmentId);
        staff.setLoginName(loginName);
        staff.setName(name);
        staff.setRoleIds(roleIds);
        return staffService.post(staff);
    }

    protected Role role(String departmentId, String name, String... staffIds) {
        Role role = new Role();
        role.setDepartmentId(departmentId);
        role.setName(name);
        return roleService.post(role, staffIds);
    }

    @BeforeEach
    void signInAdminAndKeepRedis() {
        signIn("admin");
        // Takes KEYS * and a DUMP of each key, so the snapshot covers the whole selected database.
        redisBefore = redis.execute((RedisCallback<Map<byte[], byte[]>>) connection -> {
            Map<byte[], byte[]> dumps = new HashMap<>();
            connection.keys("*".getBytes()).forEach(key -> dumps.put(key, connection.dump(key)));
            return dumps;
        });
    }

    @AfterEach
    void restoreRedis() {
        // Unbinding first keeps the next test from inheriting this user.
        RequestContextHolder.resetRequestAttributes();
        redis.execute((RedisCallback<Object>) connection -> {
            // Every key, including those the test created, is deleted before the snapshot is
            // replayed.
            connection.keys("*".getBytes()).forEach(connection::del);
            // RESTORE with TTL 0 brings each key back with no expiry, and replace=true lets it
            // overwrite a key of the same name.
            redisBefore.forEach((key, value) -> connection.restore(key, 0, value, true));
            return null;
        });
    }
}
