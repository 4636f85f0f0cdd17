/*
 * Polls a Callable repeatedly until stop() is called and passes each non-null frame to the
 * callback. call() first waits on a lock for up to one second, and start() wakes it early. call()
 * always returns null.
 */
package com.pelriro.deepsdk.common;

import com.pelriro.deepsdk.protocol.ProtoFrame;

import java.util.concurrent.Callable;

public class CancellableCallbackTask extends CallbackTask {
    private volatile boolean running;
    private final Object lock;
    /**
     * Kept here because the parent's fields are private and the loop needs them.
     */
    private final Callable<ProtoFrame> loopCallable;
    private final CommandCallback loopCallback;

    public CancellableCallbackTask(Callable<ProtoFrame> callable, CommandCallback callback) {
        super(callable, callback);
        this.loopCallable = callable;
        this.loopCallback = callback;
        this.running = true;
        this.lock = new Object();
    }

    @Override
    public ProtoFrame call() {
        // A start() made before this wait begins wakes nothing, and the loop then begins after the
        // one-second timeout. An interrupt reports failure and skips the loop.
        synchronized (lock) {
            try {
                lock.wait(1000L);
            } catch (InterruptedException e) {
                loopCallback.onFailure();
                return null;
            }
        }
        // running is volatile, so stop() from another thread is seen on the next pass. A null
        // frame is skipped silently, with no callback.
        while (running) {
            try {
                ProtoFrame protoFrame = loopCallable.call();
                if (protoFrame != null) {
                    loopCallback.onSuccess(protoFrame);
                }
            } catch (Exception e) {
                e.printStackTrace();
                loopCallback.onFailure();
            }
        }
        return null;
    }

    public void stop() {
        running = false;
    }

    public void start() {
        synchronized (lock) {
            lock.notify();
        }
    }
}
