/*
 * Holds the camera preview and picture sizes, the error and preview callbacks, and the crop
 * settings, built through the nested Builder. The size and callback fields cannot change after
 * build. The CropParam, however, is shared by reference and changed by setCropOffset and setCrop,
 * so the object passed to the builder sees those changes.
 */
package com.pelriro.deepsdk.camera;

import android.hardware.Camera;
import android.util.Size;

import androidx.annotation.Keep;

@Keep
public class CameraConfig {

    /**
     * Mutable crop state; CameraManager changes it during calibration and offset updates.
     */
    private final CropParam cropParam;

    private final Camera.PreviewCallback previewCallback;
    private final Size previewSize;
    private final Size pictureSize;
    private final Camera.ErrorCallback errorCallback;

    private CameraConfig(Builder builder) {
        this.previewSize = builder.previewSize;
        this.pictureSize = builder.pictureSize;
        this.errorCallback = builder.errorCallback;
        this.previewCallback = builder.previewCallback;
        this.cropParam = builder.cropParam;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public Size getPictureSize() {
        return pictureSize;
    }

    public Camera.ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public Camera.PreviewCallback getPreviewCallback() {
        return previewCallback;
    }

    public CropParam getCropParam() {
        return cropParam;
    }

    public boolean ifEnableCrop() {
        return cropParam.ifEnable();
    }

    public void setCropOffset(final int dx, final int dy) {
        cropParam.setDx(dx);
        cropParam.setDy(dy);
    }

    public void setCrop(boolean b) {
        cropParam.setEnable(b);
    }

    @Keep
    public static class Builder {
        private Size previewSize;
        private Size pictureSize;
        private Camera.ErrorCallback errorCallback;
        private Camera.PreviewCallback previewCallback;

        private CropParam cropParam;

        public Builder() {
            // Both sizes default to 640x480 and the crop to the default parameter; the callbacks
            // stay null unless set.
            this.previewSize = new Size(640, 480);
            this.pictureSize = new Size(640, 480);
            this.cropParam = CropParam.getDefaultCropParam();
        }

        public Builder previewSize(int width, int height) {
            previewSize = new Size(width, height);
            return this;
        }

        public Builder pictureSize(int width, int height) {
            pictureSize = new Size(width, height);
            return this;
        }

        public Builder errorCallback(Camera.ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        public Builder previewCallback(Camera.PreviewCallback previewCallback) {
            this.previewCallback = previewCallback;
            return this;
        }

        public Builder cropParam(CropParam cropParam) {
            // A null argument is replaced by a new CropParam built with false, so the field is
            // non-null after this call.
            if (cropParam == null) {
                this.cropParam = new CropParam(false);
            } else {
                this.cropParam = cropParam;
            }
            return this;
        }


        public CameraConfig build() {
            // Copies the builder's current references; later builder calls do not affect a built
            // config, but the CropParam object stays shared.
            return new CameraConfig(this);
        }
    }
}
