/*
 * Declares camera operations: opening and configuring, crop offset, preview start and stop, native
 * render switching, frame processing and its listener, surface lifecycle, focus control and
 * view-id registration; getCameraConfig may return null.
 */
package com.pelriro.deepsdk.camera;

import android.view.Surface;

import androidx.annotation.Nullable;

import java.io.IOException;

public interface ICameraManager {
    boolean openCamera() throws Exception;

    void setCamera(CameraConfig setting);

    @Nullable
    CameraConfig getCameraConfig();

    void updateCropOffset(int dx, int dy);

    void startPreview() throws IOException;

    void stopPreview();

    void enableRender();

    void disableRender();

    void setCameraDataListener(CameraManager.CameraDataListener dataListener);

    void processImage(byte[] data);

    void onSurfaceCreated(Surface surface);

    void onSurfaceChanged(Surface surface);

    void onSurfaceDestroyed(Surface surface);

    void callCameraFocus();

    void enableAutoFocus();

    void disableAutoFocus();

    void addViewId(int index);

    boolean removeViewId(int index);
}
