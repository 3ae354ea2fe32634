// Stand-in for the maker's framework Redis set-up: the KryoRedisTemplate bean, string keys and Kryo-serialised values.
package com.bellerex.mybatis.redis;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

@Configuration
public class KryoRedisConfig {

    @Bean("KryoRedisTemplate")
    public RedisTemplate<Object, Object> kryoRedisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(RedisSerializer.string());
        template.setHashKeySerializer(RedisSerializer.string());
        KryoRedisSerializer kryoSerializer = new KryoRedisSerializer();
        template.setValueSerializer(kryoSerializer);
        template.setHashValueSerializer(kryoSerializer);
        return template;
    }

    /**
     * Kryo with unregistered classes and references; each call borrows a Kryo from a thread-safe pool.
     */
    static class KryoRedisSerializer implements RedisSerializer<Object> {
        private final Pool<Kryo> pool = new Pool<Kryo>(true, false) {
            @Override
            protected Kryo create() {
                Kryo kryo = new Kryo();
                kryo.setRegistrationRequired(false);
                kryo.setReferences(true);
                return kryo;
            }
        };

        @Override
        public byte[] serialize(Object value) {
            if (value == null) {
                return new byte[0];
            }
            Kryo kryo = pool.obtain();
            try (Output output = new Output(256, -1)) {
                kryo.writeClassAndObject(output, value);
                return output.toBytes();
            } finally {
                pool.free(kryo);
            }
        }

        @Override
        public Object deserialize(byte[] bytes) {
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            Kryo kryo = pool.obtain();
            try (Input input = new Input(bytes)) {
                return kryo.readClassAndObject(input);
            } finally {
                pool.free(kryo);
            }
        }
    }
}
