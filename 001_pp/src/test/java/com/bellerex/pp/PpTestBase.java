package com.bellerex.pp;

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
    protected static final String ADMIN_ID = "402881f7347e754501347e9d325c0003";
    protected static final String ROOT_DEPT_ID = "00000000000000000000000000000001";

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected StringRedisTemplate redis;

    private Map<byte[], byte[]> redisBefore;

    /**
     * Service calls below run inside a request of this signed-in user.
     */
    protected void signIn(String loginName) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Login-Name", loginName);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @BeforeEach
    void signInAdminAndKeepRedis() {
        signIn("admin");
        redisBefore = redis.execute((RedisCallback<Map<byte[], byte[]>>) connection -> {
            Map<byte[], byte[]> dumps = new HashMap<>();
            connection.keys("*".getBytes()).forEach(key -> dumps.put(key, connection.dump(key)));
            return dumps;
        });
    }

    @AfterEach
    void restoreRedis() {
        RequestContextHolder.resetRequestAttributes();
        redis.execute((RedisCallback<Object>) connection -> {
            connection.keys("*".getBytes()).forEach(connection::del);
            redisBefore.forEach((key, value) -> connection.restore(key, 0, value, true));
            return null;
        });
    }
}
