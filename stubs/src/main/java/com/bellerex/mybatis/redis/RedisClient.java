// Stand-in for the maker's framework class of the same name: injected by AuthToRedis, which calls nothing on it.
package com.bellerex.mybatis.redis;

import org.springframework.stereotype.Component;

@Component
public class RedisClient {
}
