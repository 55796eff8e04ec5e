/*
 * Static front for a distributed sessionless cache. Every get, put and remove fetches the cache
 * again from the common cache factory under the customRegion region, so all callers share that one
 * region and must name their keys apart. put takes its lifetime in seconds.
 */
package kd.imc.bdm.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * @Description 分布式缓存
 */
public class CacheHelper {

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
    }

    public static String get(String key) {
        return cache().get(key);
    }

    public static void put(String key, String value, int ttlSeconds) {
        cache().put(key, value, ttlSeconds);
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
