/*
 * A Handler bound to a looper, with helpers that act on the looper's thread. createHandler starts
 * a new HandlerThread and binds to its looper. isCurrentThread compares against the thread id
 * captured at construction, and quit and quitSafely end the looper.
 */
package com.pelriro.deepsdk.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

public class ThreadHandler extends Handler {
    public static final String TAG = ThreadHandler.class.getSimpleName();
    private final long threadId;

    public ThreadHandler(@NonNull Looper looper) {
        super(looper);
        threadId = looper.getThread().getId();
    }

    public static ThreadHandler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // HandlerThread.getLooper blocks until the looper is prepared, so the handler is usable on
        // return.
        return new ThreadHandler(thread.getLooper());
    }

    public void quitSafely() {
        getLooper().quitSafely();
    }

    public void quit() {
        getLooper().quit();
    }

    public boolean isCurrentThread() {
        return threadId == Thread.currentThread().getId();
    }

    public boolean isAlive() {
        return getLooper().getThread().isAlive();
    }

    public void interrupt() {
        getLooper().getThread().interrupt();
    }
}
