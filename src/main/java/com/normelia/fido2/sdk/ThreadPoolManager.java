/*
 * Provides one lazily created executor for running SDK tasks. getInstance() uses double-checked
 * locking on the Fido2Sdk class object. The pool keeps no core threads and lets threads grow
 * without bound; idle threads exit after 10 seconds. Because a SynchronousQueue stores nothing,
 * each task runs immediately on an idle thread or on a new one.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.Fido2Sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    public static ThreadPoolManager instance;
    public final ExecutorService executor = new ThreadPoolExecutor(0,
            Integer.MAX_VALUE,
            10L,
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (Fido2Sdk.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    public void execute(BaseTask<?> runnable) {
        Fido2Utils.logInfo("ThreadPoolManager", "execute");
        // Never queues, so a burst of tasks creates as many threads as needed.
        executor.execute(runnable);
    }
}
