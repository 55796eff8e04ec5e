// Stand-in for the platform's distributed lock: one lock per key in this process.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = new HashSet<>();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            // The key is held only in this JVM's static set, so other processes are never
            // excluded, unlike the platform's distributed lock.
            locked = locked || HELD.add(key);
            return locked;
        }
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }
}
