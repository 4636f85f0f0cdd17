/*
 * Minimal SDK contract: context access, camera opening and configuration, and crop offset updates.
 */
package com.pelriro.deepsdk;

import android.content.Context;

import com.pelriro.deepsdk.camera.CameraConfig;

public interface IDeepSDK {
    Context getApplicationContext();

    void updateCropOffset(int dx, int dy);

    void openCamera() throws Exception;

    void setCamera(CameraConfig setting);

}
