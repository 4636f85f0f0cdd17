/*
 * Owns the single legacy camera, applies configuration to it and to the native library, and hands
 * preview frames to native processing on a worker thread. The expected order is openCamera, then
 * SetAndSaveCameraConfig, then startPreview. Frames arrive through processImage, are processed
 * natively, and return through createByteBuffer and callFromNative to the registered listener.
 * Camera access is guarded by lock. View ids act as a reference count: removing the last one
 * releases the camera, clears the configuration and listener, stops the worker and turns off TOF
 * autofocus.
 */
package com.pelriro.deepsdk.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.common.ThreadHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;

public class CameraManager {
    public static final String TAG = "CameraHelper";
    private static final Singleton<CameraManager> instance = new Singleton<CameraManager>() {
        @Override
        protected CameraManager create() {
            return new CameraManager();
        }
    };
    private static Camera camera;
    private final Object lock = new Object();
    /**
     * Registered view ids in insertion order; adding an id twice keeps one entry, so a single
     * removal clears it.
     */
    private final Set<Integer> viewIds = new LinkedHashSet<>();
    private byte[] previewBuffer;
    private SurfaceTexture surfaceTexture;
    private CameraConfig config;
    private ThreadHandler threadHandler;

    private CameraDataListener dataListener;
    private ByteBuffer byteBuffer;

    static {
        System.loadLibrary("deepsdk");
        // Loads the native library and runs its one-time init when the class is first initialised.
        nativeInit();
    }

    private CameraManager() {

    }

    public static CameraManager getInstance() {
        return instance.get();
    }

    private native static void nativeInit();

    private native void onDestroy();

    private native void nativeSetCropOffset(int dx, int dy);

    private native void nativeSurfaceCreated(Surface surface);

    private native void nativeSurfaceDestroyed(Surface surface);

    private native void nativeSurfaceChanged(Surface surface);

    private native void nativeProcess(byte[] data);

    private native static void nativePassParams(int width, int height, boolean ifEnableCrop, int cropDx,
                                                int cropDy, int cropWidth, int cropHeight);


    /**
     * Called from native code, which is why the method is kept; the heap buffer is reused until
     * the requested length changes. Native code writes through its array, which readers take with
     * array().
     */
    @Keep
    private ByteBuffer createByteBuffer(int length) {
        // For example, a 460800-byte request after another 460800-byte request returns the same
        // buffer; any other length allocates a new one and drops the old one.
        if (byteBuffer == null || byteBuffer.capacity() != length) {
            byteBuffer = ByteBuffer.allocate(length);
        }
        return byteBuffer;
    }


    public boolean openCamera() throws Exception {
        synchronized (lock) {
            Class<?> clz = Class.forName("android.hardware.Camera");
            // open camera 0 through the hidden openLegacy API
            Method method = clz.getMethod("openLegacy", int.class, int.class);
            camera = (Camera) method.invoke(clz, 0, 256);
        }

        // A new worker is created on every call, even when the camera came back null.
        this.threadHandler = ThreadHandler.createHandler(TAG);
        return camera != null;
    }

    public void SetAndSaveCameraConfig(CameraConfig setting) {
        // Stored first, so getCameraConfig returns the new settings even if applying them throws.
        this.config = setting;
        setCamera(setting);
    }

    public void setCamera(CameraConfig setting) {
        synchronized (lock) {
            try {
                // Requires a prior openCamera; with a null camera the exception is rethrown below.
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(setting.getPreviewSize().getWidth(), setting.getPreviewSize().getHeight());
                parameters.setPictureSize(setting.getPictureSize().getWidth(), setting.getPictureSize().getHeight());
                camera.setParameters(parameters);
                camera.setErrorCallback(setting.getErrorCallback());
                camera.setPreviewCallbackWithBuffer(setting.getPreviewCallback());
                // One and a half bytes per pixel: 640x480 gives 307200 / 2 * 3 = 460800 bytes. The
                // single buffer is queued so the buffered preview callback has somewhere to write.
                int byteCount = ((setting.getPreviewSize().getHeight() * setting.getPreviewSize().getWidth()) / 2) * 3;
                previewBuffer = new byte[byteCount];
                camera.addCallbackBuffer(previewBuffer);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the native side is not updated and the caller gets the error, so it
                // does not go on to preview with an unconfigured camera.
                throw e;
            }
        }
        // Sent outside the lock, with the crop offset and size taken from the CropParam.
        nativePassParams(setting.getPreviewSize().getWidth(), setting.getPreviewSize().getHeight(),
                setting.ifEnableCrop(), setting.getCropParam().getDx(), setting.getCropParam().getDy(),
                setting.getCropParam().getW(), setting.getCropParam().getH());

    }

    @Nullable
    public CameraConfig getCameraConfig() {
        return this.config;
    }

    public void updateCropOffset(int dx, int dy) {
        // Needs a saved configuration; the native side is updated before the stored offset.
        nativeSetCropOffset(dx, dy);
        this.config.setCropOffset(dx, dy);
    }

    public void finishCalibrate(final int dx, final int dy) {
        // Rendering is switched off before the new crop takes effect, and crop is sent as enabled
        // whatever the stored flag held before.
        disableRender();
        config.setCrop(true);
        config.getCropParam().setDx(dx);
        config.getCropParam().setDy(dy);
        nativePassParams(config.getPreviewSize().getWidth(), config.getPreviewSize().getHeight(),
                true, dx, dy, config.getCropParam().getW(), config.getCropParam().getH());
    }

    public void stopPreview() {
        synchronized (lock) {
            if (camera != null) {
                // Clears the callbacks but keeps the camera open, so startPreview can run again.
                camera.setPreviewCallback(null);
                camera.setErrorCallback(null);
                camera.stopPreview();
            }
        }
    }

    public void startPreview() throws IOException {
        synchronized (lock) {
            if (camera == null) {
                return;
            }
            // The texture is created once and then reused; its size comes from the saved config,
            // so that config must be set before the first preview.
            if (surfaceTexture == null) {
                surfaceTexture = new SurfaceTexture(100);
                surfaceTexture.setDefaultBufferSize(config.getPreviewSize().getWidth(), config.getPreviewSize().getHeight());
            }
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
            nativeCreateByteBuffer();
        }
    }

    private native void nativeCreateByteBuffer();

    private native void setNativeRender(boolean status);

    public void enableRender() {
        setNativeRender(true);
    }

    public void disableRender() {
        setNativeRender(false);
    }

    @Deprecated
    public void enableAutoFocus() {
        synchronized (lock) {
            camera.autoFocus((success, camera1) -> {
            });
        }
    }

    @Deprecated
    public void disableAutoFocus() {
        synchronized (lock) {
            camera.cancelAutoFocus();
        }
    }

    /**
     * Invoked by native code after a frame has been processed; it hands the listener the shared
     * buffer, which a later frame overwrites.
     */
    public void callFromNative() {
        // Nothing happens when no listener is set, including after releaseCamera has cleared it.
        if (this.dataListener != null) {
            this.dataListener.onData(byteBuffer);
        }
    }

    public void setCameraDataListener(CameraDataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void processImage(byte[] bytes) {
        // Holds the lock that releaseCamera runs under, so the worker cannot be quit and cleared
        // between the check and the post.
        synchronized (lock) {
            if (threadHandler == null) {
                return;
            }

            if (!threadHandler.isAlive()) {
                // A worker that has died is replaced, so frames keep being processed after the
                // thread ends.
                threadHandler = ThreadHandler.createHandler(TAG);
            }

            // Pending frames are dropped and the new one goes to the front, so at most the latest
            // frame waits; a frame already being processed is not interrupted.
            threadHandler.removeCallbacksAndMessages(null);
            threadHandler.postAtFrontOfQueue(() -> {
                nativeProcess(bytes);
            });
        }
    }

    public void onSurfaceCreated(Surface surface) {
        nativeSurfaceCreated(surface);
    }

    public void onSurfaceChanged(Surface surface) {
        nativeSurfaceChanged(surface);
    }

    public void onSurfaceDestroyed(Surface surface) {
        nativeSurfaceDestroyed(surface);
    }

    public void addViewId(int index) {
        synchronized (lock) {
            viewIds.add(index);
        }
    }

    public boolean removeViewId(int index) {
        synchronized (lock) {
            // An id that was never added still reaches the size check, so with an empty set every
            // call releases again.
            viewIds.remove(index);
            if (viewIds.size() != 0) {
                return false;
            }
            releaseCamera();
            return true;
        }
    }

    public void recyclePreviewBytes(byte[] previewBytes) {
        // Returns a buffer to the camera's queue; the camera must be open.
        camera.addCallbackBuffer(previewBytes);
    }

    private void releaseCamera() {
        Log.e(TAG, "releaseCamera");
        // Called only from removeViewId, with lock held. Clearing config makes getCameraConfig
        // return null, so crop calls need a new SetAndSaveCameraConfig after the camera is
        // reopened.
        config = null;
        dataListener = null;
        previewBuffer = null;

        onDestroy();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        if (threadHandler != null) {
            // Lets frames already queued finish before the worker stops.
            threadHandler.quitSafely();
            threadHandler = null;
        }

        // TOF autofocus is turned off through the SDK singleton, which sends the disable command
        // over serial.
        DeepSDK.getInstance().disableAutoFocusTof();
    }

    public interface CameraDataListener {
        void onData(ByteBuffer bytes);
    }
}
