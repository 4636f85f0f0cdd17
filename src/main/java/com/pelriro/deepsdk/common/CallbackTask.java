/*
 * Runs a frame-producing Callable and reports the result to an optional CommandCallback. A thrown
 * exception or a null frame leads to onFailure, and a non-null frame leads to onSuccess. The
 * frame, or null, is also returned, so the same task suits both fire-and-forget and blocking use.
 */
package com.pelriro.deepsdk.common;

import android.util.Log;

import com.pelriro.deepsdk.protocol.ProtoFrame;

import java.util.concurrent.Callable;

public class CallbackTask implements Callable<ProtoFrame> {
    public static final String TAG = CallbackTask.class.getSimpleName();
    private final Callable<ProtoFrame> callable;
    private final CommandCallback callback;

    public CallbackTask(Callable<ProtoFrame> callable, CommandCallback callback) {
        this.callable = callable;
        this.callback = callback;
    }

    @Override
    public ProtoFrame call() {
        ProtoFrame ack;
        try {
            ack = callable.call();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                Log.e(TAG, "call: fail");
                callback.onFailure();
            }
            // Callers that wait on the result cannot tell an exception from a null frame.
            return null;
        }
        // Outside the try, so an exception from the callback itself brings no second outcome.
        if (callback != null) {
            if (ack != null) {
                callback.onSuccess(ack);
            } else {
                callback.onFailure();
            }
        }
        return ack;
    }
}
