/*
 * Callback delivering a single version byte, or an error signal.
 */
package com.pelriro.deepsdk.protocol.callback;

public interface VersionCallback {
    void onSuccess (byte version);
    void onError ();
}
