package com.pelriro.deepsdk.protocol.callback;

public interface CameraOffsetCallback {
    void onSuccess (int dx, int dy);
    void onError ();
}
