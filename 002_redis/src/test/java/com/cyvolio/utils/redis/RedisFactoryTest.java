/*
 * Tests RedisFactory's registry of named Jedis pools against local Redis servers. set registers a
 * name with a host, a port and an optional password, and get takes a connection for that name. The
 * tests show that names map to separate servers, that a bad password fails on get, that
 * re-registering a name keeps the first pool, and that main writes the key "k".
 */
package com.cyvolio.utils.redis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

/**
 * 需要本机的redis-server: 6379无密码, 6380密码为secret
 */
public class RedisFactoryTest {

  @Test
  public void namedPoolsReachTheirOwnServers() {
    RedisFactory.set("plain", "localhost", 6379);
    RedisFactory.set("secured", "localhost", 6380, "secret");
    // Try-with-resources returns both connections when the block ends.
    try (Jedis plain = RedisFactory.get("plain"); Jedis secured = RedisFactory.get("secured")) {
      plain.set("server", "plain");
      secured.set("server", "secured");
      // The same key holds a different value on each server, which shows that each name reaches
      // its own server.
      assertEquals("plain", plain.get("server"));
      assertEquals("secured", secured.get("server"));
    }
  }

  @Test(expected = JedisException.class)
  public void wrongPasswordFailsAtFirstUse() {
    RedisFactory.set("wrongPwd", "localhost", 6380, "wrong");
    // set succeeds with the wrong password, and the authentication error is thrown only when get
    // opens a connection.
    RedisFactory.get("wrongPwd");
  }

  @Test
  public void nameRegisteredTwiceKeepsFirstPool() {
    RedisFactory.set("twice", "localhost", 6379);
    // Port 1 would fail, so a successful ping proves that the first registration is still in use.
    RedisFactory.set("twice", "localhost", 1);
    try (Jedis jedis = RedisFactory.get("twice")) {
      assertEquals("PONG", jedis.ping());
    }
  }

  @Test
  public void mainSetsK() {
    try (Jedis jedis = new Jedis("localhost", 6379)) {
      // Deleting k first ensures that the value read afterwards was written by main.
      jedis.del("k");
      RedisFactory.main(new String[] { "localhost", "6379" });
      assertEquals("v", jedis.get("k"));
    }
  }

}
