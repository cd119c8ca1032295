/*
 * Tomcat session that, when a request stops using it, saves itself again through its manager if
 * still valid.
 */
package com.github.selmetro.springboot.tomcat.session.redis;

import org.apache.catalina.Manager;
import org.apache.catalina.session.StandardSession;

public class RedisSession extends StandardSession {

  public RedisSession(Manager manager) {
    super(manager);
  }

  @Override
  public void endAccess() {
    super.endAccess();
    if (isValid()) {
      manager.add(this);
    }
  }
}
