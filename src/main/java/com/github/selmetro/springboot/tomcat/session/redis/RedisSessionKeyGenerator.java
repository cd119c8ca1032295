/*
 * Declares the contract for building the Redis key under which a session is stored.
 */
package com.github.selmetro.springboot.tomcat.session.redis;

public interface RedisSessionKeyGenerator {

  String generateKey(RedisSessionManager sessionManager, String sessionId);
}
