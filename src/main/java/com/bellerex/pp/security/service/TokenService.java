/*
 * Keeps two Redis sets, one of staff ids and one of client names, and adds or removes one member
 * per call; nothing here reads them back, and adding a present member or removing an absent one
 * leaves the set as it was.
 */
package com.bellerex.pp.security.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Black lists in Redis: staff ids and client names whose tokens are no longer accepted.
 */
@Service
public class TokenService {
    private static final String STAFF_BLACK_LIST = "TOKEN:STAFF_BLACK_LIST";
    /**
     * ClientDetailServiceTest checks membership under this same key, so renaming it means changing
     * both.
     */
    private static final String CLIENT_BLACK_LIST = "TOKEN:CLIENT_BLACK_LIST";
    @Autowired
    private StringRedisTemplate redisTemplate;

    public void putStaffToBlackList(String staffId) {
        redisTemplate.opsForSet().add(STAFF_BLACK_LIST, staffId);
    }

    public void removeStaffBlackList(String staffId) {
        redisTemplate.opsForSet().remove(STAFF_BLACK_LIST, staffId);
    }

    public void putClientToBlackList(String clientName) {
        redisTemplate.opsForSet().add(CLIENT_BLACK_LIST, clientName);
    }

    public void removeClientBlackList(String clientName) {
        redisTemplate.opsForSet().remove(CLIENT_BLACK_LIST, clientName);
    }
}
