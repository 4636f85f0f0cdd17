/*
 * Runs tasks on a cached pool with core size 0 and a SynchronousQueue. Each submission goes to an
 * idle thread or to a new one, with no upper bound, and idle threads end after 60 seconds.
 * postCallbackTask and postRunnable return at once, while waitTask blocks the caller until the
 * frame is ready.
 */
package com.pelriro.deepsdk.common;

import android.util.Log;

import com.pelriro.deepsdk.protocol.ProtoFrame;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundThreadHandler {
    public static final String TAG = BackgroundThreadHandler.class.getSimpleName();
    private static final long keepAliveSeconds = 60L;

    private final ThreadPoolExecutor executor = newThreadPoolExecutor();

    public void postCallbackTask(CallbackTask task) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wrapper waits on the inner task, so each posted callback task holds two
                    // pool threads until it finishes. Errors are only printed.
                    executor.submit(task).get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public ProtoFrame waitTask(CallbackTask task) {
        try {
            // Returns null when interrupted or when the task fails; CallbackTask also returns null
            // on its own failures.
            return executor.submit(task).get();
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "waitTask: exception"+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public void postRunnable(Runnable runnable) {
        executor.submit(runnable);
    }

    protected ThreadPoolExecutor newThreadPoolExecutor() {
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, keepAliveSeconds, TimeUnit.SECONDS, new SynchronousQueue<>());
    }
}
