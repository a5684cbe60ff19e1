/*
 * Keeps a process-wide registry of Jedis connection pools keyed by name, all built from one shared
 * pool config. A name is registered once with set, and get then borrows a connection from that
 * name's pool, so set must come first.
 */
package com.cyvolio.utils.redis;

import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * 按名称注册并获取redis连接池<br/>
 */
public class RedisFactory {
  
  /**
   * Shared by all threads.
   */
  private static ConcurrentHashMap<String, JedisPool> factory = new ConcurrentHashMap<String, JedisPool>();

  private static JedisPoolConfig config = new JedisPoolConfig();
  
  static {
    config.setMaxTotal(50);//连接池中最大连接数
    config.setMaxIdle(5);//连接池中最大空闲的连接数
    config.setMaxWaitMillis(100000);//当连接池资源耗尽时，调用者最大阻塞的时间，单位毫秒
    config.setTestOnBorrow(true);//借出连接时做可用性测试
  }

  public static void set(String name, String host, int port) {
    // A repeated name keeps its first pool and ignores the new host and port.
    if(factory.containsKey(name)) return;
    JedisPool jedisPool = new JedisPool(config, host, port, Protocol.DEFAULT_TIMEOUT);
    factory.put(name, jedisPool);
  }
  
  public static void set(String name, String host, int port,String pwd) {
    if(factory.containsKey(name)) return;
    JedisPool jedisPool = new JedisPool(config, host, port, Protocol.DEFAULT_TIMEOUT,pwd);
    factory.put(name, jedisPool);
  }

  public static Jedis get(String name) {
    // An unregistered name gives null here, so this throws NullPointerException. Callers close the
    // returned Jedis to release it.
    return factory.get(name).getResource();
  }

  public static void main(String[] args) {
    // Both values come from args only when at least two are given.
    String host = args.length > 1 ? args[0] : "redis-host.example";
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 6379;
    set("test",host,port);
    
    Jedis jedis = null;
    try {
      jedis = get("test");
      System.out.println(jedis.set("k", "v"));
    } finally {
      if(jedis != null)
        jedis.close();
    }
  }

}
