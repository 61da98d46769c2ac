/*
 * Holds one lazily created, process-wide thread pool for background work, such as image loading.
 */
package com.belnotro.android.utils;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MMUtils {

    static ExecutorService sExecutor;

    /** The one pool that runs the app's background requests. */
    public static synchronized Executor getExecutor(Context context) {
        if (sExecutor == null) {
            // At most four tasks run at once; the rest wait in the pool's queue.
            sExecutor = Executors.newFixedThreadPool(4);
        }
        return sExecutor;
    }
}
