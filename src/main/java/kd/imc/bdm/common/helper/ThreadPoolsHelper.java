/*
 * Two shared fixed pools of two threads each, one for batch CA applications and one for
 * tax-platform logins; this class does not shut them down. Their threads are daemons, so work
 * still queued does not keep the JVM running at shutdown.
 */
package kd.imc.bdm.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description 线程池
 */
public class ThreadPoolsHelper {

    public static final ExecutorService batchApplyCaThreadPool = Executors.newFixedThreadPool(2, r -> daemon(r, "batchApplyCa"));

    public static final ExecutorService taxPlatformLoginCaThreadPool =
        Executors.newFixedThreadPool(2, r -> daemon(r, "taxPlatformLogin"));

    private static Thread daemon(Runnable r, String name) {
        // Every thread in a pool gets the same name.
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
