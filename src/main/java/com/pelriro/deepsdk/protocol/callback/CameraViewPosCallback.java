/*
 * Callback for a camera view rectangle request: x, y, width, height.
 */
package com.pelriro.deepsdk.protocol.callback;

public interface CameraViewPosCallback {
    void onSuccess (int x, int y, int w, int h);
    void onError ();
}
