/*
 * Callback for a ping request that delivers returned text or an error.
 */
package com.pelriro.deepsdk.protocol.callback;

public interface PingCallback {
    void onSuccess(String content);
    void onError();
}
