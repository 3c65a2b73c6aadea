/*
 * Wraps a Spring RedisTemplate with typed helpers for single and batch value writes, reads and
 * deletes, plus a push onto a list. Its writes never overwrite a key that already exists. The
 * template is field-injected, so Spring must build the instance before any method is used. Only
 * save and saveWithExpire catch exceptions, logging them and returning false; the other methods
 * let template errors reach the caller.
 */
package com.prilefen.server.redis;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

public class RedisService<K extends Serializable, V extends Serializable> {
    private static final Logger log = LogManager.getLogger(RedisService.class.getName());

    @Autowired
    private RedisTemplate<K, V> redisTemplate;

    public boolean save(K key, V value) {
        try {
            ValueOperations<K, V> valueOper = this.redisTemplate.opsForValue();
            // An existing key is left unchanged and false is returned. The Boolean result is
            // unboxed, so a null result throws, and the catch turns that into false.
            return valueOper.setIfAbsent(key, value);
        } catch (Exception e) {
            log.error("there is a exception", e);
            return false;
        }
    }

    /**
     * 带类型过期时间的保存
     */
    public boolean saveWithExpire(K key, V value, Long expireTime, TimeUnit unit) {
        boolean result = false;
        try {
            ValueOperations<K, V> valueOper = this.redisTemplate.opsForValue();
            // The value and its expiry are written in one call, only when the key is absent. An
            // existing key keeps its value and its old TTL.
            result = valueOper.setIfAbsent(key, value, expireTime, unit);
        } catch (Exception e) {
            log.error("there is a exception", e);
            result = false;
        }
        return result;
    }

    /**
     * 默认以秒为单位的保存方法
     */
    public boolean saveWithExpireSecond(K key, V value, Long expireTime) {
        // For example, an expireTime of 60 keeps the key for 60 seconds.
        return this.saveWithExpire(key, value,expireTime,TimeUnit.SECONDS);
    }

    public boolean exist(K key) {
        // The Boolean from hasKey is unboxed here, so a null result throws a NullPointerException
        // to the caller.
        return redisTemplate.hasKey(key);
    }

    public V getValue(K key) {
        ValueOperations<K, V> valueOper = this.redisTemplate.opsForValue();
        return valueOper.get(key);
    }

    public void delete(K key){
        ValueOperations<K, V> valueOper = this.redisTemplate.opsForValue();
        RedisOperations<K, V> redisOperations = valueOper.getOperations();
        redisOperations.delete(key);
    }

    public boolean mutliSave(Map<K, V> map) {
        ValueOperations<K, V> valueOper = this.redisTemplate.opsForValue();
        // All entries are written only if none of the keys exists yet. If any key exists, nothing
        // is written and false is returned.
        return valueOper.multiSetIfAbsent(map);
    }

    public List<V> getMutlitValue(List<K> klist) {
        ValueOperations<K, V> valueOper = this.redisTemplate.opsForValue();
        // The returned list follows the order of klist and holds null for each missing key.
        return valueOper.multiGet(klist);
    }

    public void mutliDelete(List<K> klist) {
        ValueOperations<K, V> valueOper = this.redisTemplate.opsForValue();
        RedisOperations<K, V> redisOperations = valueOper.getOperations();
        redisOperations.delete(klist);
    }

    public void saveList(K key, V value) {
        ListOperations<K, V> listOper = this.redisTemplate.opsForList();
        // Each value goes to the head of the list, so the latest push is read first at index 0.
        listOper.leftPush(key, value);
    }
}
