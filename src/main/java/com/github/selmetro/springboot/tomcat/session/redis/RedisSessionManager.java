/*
 * Tomcat session manager that stores sessions in Redis and installs itself on the embedded Tomcat
 * context. New sessions start empty; add writes them under a generated key, findSession reads them
 * back and remove deletes them.
 */
package com.github.selmetro.springboot.tomcat.session.redis;

import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.session.StandardManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

public class RedisSessionManager extends StandardManager implements TomcatContextCustomizer {

  private final RedisTemplate<String, RedisSession> redisTemplate = new RedisTemplate<>();

  /**
   * Used only when no generator bean is injected; for example, the id abc gives the key
   * tomcat:session:abc.
   */
  @Autowired(required = false)
  private RedisSessionKeyGenerator redisSessionKeyGenerator =
      (sessionManager, sessionId) -> "tomcat:session:" + sessionId;

  public RedisSessionManager(RedisConnectionFactory connectionFactory,
      @Lazy RedisSessionSerializer redisSessionSerializer) {
    redisTemplate.setConnectionFactory(connectionFactory);
    redisTemplate.setKeySerializer(RedisSerializer.string());
    redisTemplate.setValueSerializer(redisSessionSerializer);
    // Runs after the serializers are set, because it initializes the template before its first
    // use.
    redisTemplate.afterPropertiesSet();
  }

  @Override
  public void customize(Context context) {
    context.setManager(this);
  }

  @Override
  public RedisSession createEmptySession() {
    return new RedisSession(this);
  }

  @Override
  public void add(Session session) {
    String key = redisSessionKeyGenerator.generateKey(this, session.getId());
    int timeout = session.getMaxInactiveInterval();
    // A positive max inactive interval becomes the Redis expiry, so 1800 gives a key that expires
    // after 1800 seconds; zero or a negative value stores the session with no expiry.
    if (timeout > 0) {
      redisTemplate.opsForValue().set(key, (RedisSession) session, timeout, TimeUnit.SECONDS);
    } else {
      redisTemplate.opsForValue().set(key, (RedisSession) session);
    }
  }

  @Override
  public Session findSession(String id) {
    // Returns null when the key is absent, including after it has expired.
    return redisTemplate.opsForValue().get(redisSessionKeyGenerator.generateKey(this, id));
  }

  @Override
  public void remove(Session session, boolean update) {
    // The update flag is ignored; removal only deletes the key.
    redisTemplate.delete(redisSessionKeyGenerator.generateKey(this, session.getId()));
  }
}
