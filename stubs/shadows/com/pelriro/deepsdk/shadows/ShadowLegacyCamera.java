package com.pelriro.deepsdk.shadows;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the glasses' camera under Robolectric: SDK 35 refuses HAL version 256, so
 * openLegacy opens the camera as open(cameraId) does. Frames come from invokePreviewCallback.
 */
@Implements(Camera.class)
public class ShadowLegacyCamera extends ShadowCamera {
    @Implementation
    protected static Camera openLegacy(int cameraId, int halVersion) {
        return open(cameraId);
    }
}
