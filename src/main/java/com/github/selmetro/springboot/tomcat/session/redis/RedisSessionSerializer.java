/*
 * Converts RedisSession objects to and from byte arrays for Spring Data Redis, with the session
 * encoding its own fields through writeObjectData and readObjectData over Java object streams.
 * Sessions read back are bound to the injected RedisSessionManager, and I/O or class-lookup
 * failures are rethrown as SerializationException.
 */
package com.github.selmetro.springboot.tomcat.session.redis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

public class RedisSessionSerializer implements RedisSerializer<RedisSession> {

  @Autowired
  private RedisSessionManager redisSessionManager;

  @Override
  public byte[] serialize(RedisSession s) throws SerializationException {
    if (s == null) {
      return new byte[0];
    }

    try {
      try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
          ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(bos))) {
        s.writeObjectData(oos);
        // The flush pushes buffered bytes into bos, because toByteArray runs before the streams
        // close; without it the result could be truncated.
        oos.flush();
        return bos.toByteArray();
      }
    } catch (IOException e) {
      throw new SerializationException(e.getMessage(), e);
    }
  }

  @Override
  public RedisSession deserialize(byte[] bytes) throws SerializationException {
    if (bytes == null) {
      return null;
    }

    // The session starts with no manager and gets the injected one before its data is read.
    RedisSession s = new RedisSession(null);
    try {
      try (BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(bytes));
          ObjectInputStream ois = new ObjectInputStream(bis)) {
        s.setManager(redisSessionManager);
        s.readObjectData(ois);
      }
      return s;
    } catch (IOException | ClassNotFoundException e) {
      throw new SerializationException(e.getMessage(), e);
    }
  }
}
