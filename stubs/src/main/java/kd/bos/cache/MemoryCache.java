// Part of the platform stand-in: a cache region held in memory (time-outs are not kept).
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

class MemoryCache implements DistributeSessionlessCache {

    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    @Override
    public synchronized long inc(String key) {
        long next = values.containsKey(key) ? Long.parseLong(values.get(key)) + 1 : 1L;
        values.put(key, String.valueOf(next));
        return next;
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * timeoutSeconds is ignored, so the entry stays until removed, whereas a platform cache region
     * drops it once the time-out passes.
     */
    @Override
    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public boolean contains(String key) {
        return values.containsKey(key);
    }
}
