// Stand-in for a platform cache region shared by all sessions.
package kd.bos.cache;

public interface DistributeSessionlessCache {

    long inc(String key);

    void put(String key, String value);

    void put(String key, String value, int timeoutSeconds);

    String get(String key);

    void remove(String key);

    boolean contains(String key);
}
