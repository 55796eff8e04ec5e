// Stand-in for the platform's cache entry point: in-memory caches and a temp file cache in a local folder.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, DistributeSessionlessCache> REGIONS = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return REGIONS.computeIfAbsent(region, r -> new MemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return new LocalTempFileCache();
    }
}
