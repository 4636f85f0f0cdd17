/*
 * Single entry point that apps call: it loads the native library, and in init it sets up
 * background work, the TOF focus manager and the protocol layer. Camera calls are forwarded to the
 * CameraManager singleton. init must run before any method that uses the context, the worker
 * thread or tofManager, because those fields are only set there. A host device is detected by
 * comparing Build.PRODUCT with a fixed string; only on a host are the looping sound started and
 * UDP camera focus initialised. Crop methods depend on a configuration saved through
 * setAndSaveCameraConfig.
 */
package com.pelriro.deepsdk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.pelriro.deepsdk.camera.CameraConfig;
import com.pelriro.deepsdk.camera.CameraManager;
import com.pelriro.deepsdk.camera.CropParam;
import com.pelriro.deepsdk.camera.TofManager;
import com.pelriro.deepsdk.common.BackgroundThreadHandler;
import com.pelriro.deepsdk.common.CallbackTask;
import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.io.socket.UdpManager;
import com.pelriro.deepsdk.protocol.ProtoFrame;
import com.pelriro.deepsdk.protocol.ProtocolManager;

import java.io.IOException;
import java.util.Optional;

public class DeepSDK implements IDeepSDK {
    public final static String TAG = DeepSDK.class.getSimpleName();
    /**
     * Set by init and passed to ProtocolManager as the local type; false until init runs.
     */
    public static boolean isHost;
    private Context context;
    private short seq;
    private MediaPlayer mediaPlayer;
    private TofManager tofManager;
    private TofManager.CallbackHandler callbackHandler;
    private BackgroundThreadHandler threadHandler;

    static {
        Log.e(TAG, "DeepSDK: loadlibrary");
        // Loads the deepsdk native library once, when the class is first initialised.
        System.loadLibrary("deepsdk");
    }

    private DeepSDK() {
    }

    public static DeepSDK getInstance() {
        return instance.get();
    }

    public void
    init(Context context) {
        // Calling init again replaces the handler, TOF manager and worker with new ones; on a host
        // it also restarts the sound, because playDummySound releases any earlier player.
        this.context = context;
        // Focus messages from the TOF read thread are handled on the main thread through this
        // handler.
        callbackHandler = new TofManager.CallbackHandler(Looper.getMainLooper());
        tofManager = new TofManager(context, callbackHandler);
        threadHandler = new BackgroundThreadHandler();
        isHost = "sdm660_64".equals(Build.PRODUCT);
        ProtocolManager.getInstance().registerLocalType(isHost);
        seq = 0;

        if (isHost) {
            playDummySound();
            UdpManager.getInstance().initCameraFocus();
        }
    }

    @Override
    public Context getApplicationContext() {
        return this.context;
    }

    public void postRunnable(Runnable runnable) {
        threadHandler.postRunnable(runnable);
    }


    public void postCallbackTask(CallbackTask task) {
        threadHandler.postCallbackTask(task);
    }

    public ProtoFrame waitTask(CallbackTask task) {
        return threadHandler.waitTask(task);
    }

    public short getSeq() {
        // Returns the current value and then increments it; as a short it wraps from 32767 to
        // -32768.
        return this.seq++;
    }

    public void enableProtocol(ProtocolManager.ProtocolTask task) {
        ProtocolManager.getInstance().enableProtocol(task);
    }

    public void disableProtocol() {
        ProtocolManager.getInstance().disableProtocol();
    }

    public Optional<CropParam> getCropParam() {
        // Empty when no configuration is held, that is before setAndSaveCameraConfig or after the
        // last view id is removed and the camera is released.
        CameraConfig cameraConfig = CameraManager.getInstance().getCameraConfig();
        return Optional.ofNullable(cameraConfig).map(CameraConfig::getCropParam);
    }

    public void setCropParam(int dx, int dy) {
        // Same effect as updateCropOffset; it needs a saved configuration because CameraManager
        // writes the offset into it.
        CameraManager.getInstance().updateCropOffset(dx, dy);
    }

    public void finishCalibrate(int dx, int dy) {
        // Turns cropping on with the given offset and stops native rendering; it needs a saved
        // configuration.
        CameraManager.getInstance().finishCalibrate(dx, dy);
    }

    @Override
    public void openCamera() throws Exception {
        // CameraManager reports a null camera as false, which is turned into an exception here.
        boolean succ = CameraManager.getInstance().openCamera();
        if (!succ) {
            throw new RuntimeException("Cannot get camera instance.");
        }
    }

    @Override
    public void setCamera(CameraConfig setting) {
        // Applies the settings to the camera and the native side without storing them, so
        // getCropParam and crop updates do not see them.
        CameraManager.getInstance().setCamera(setting);
    }

    public void setAndSaveCameraConfig(CameraConfig setting) {
        // Stores the settings as the current configuration, then applies them the same way as
        // setCamera.
        CameraManager.getInstance().SetAndSaveCameraConfig(setting);
    }


    @Override
    public void updateCropOffset(int dx, int dy) {
        CameraManager.getInstance().updateCropOffset(dx, dy);
    }

    public void startPreview() throws IOException {
        // Does nothing if the camera is not open; on first use it reads the preview size from the
        // saved configuration.
        CameraManager.getInstance().startPreview();
    }

    public void stopPreview() {
        CameraManager.getInstance().stopPreview();
    }

    public void enableRender() {
        CameraManager.getInstance().enableRender();
    }

    public void disableRender() {
        CameraManager.getInstance().disableRender();
    }

    public void setCameraDataListener(CameraManager.CameraDataListener dataListener) {
        CameraManager.getInstance().setCameraDataListener(dataListener);
    }

    public void processImage(byte[] bytes) {
        CameraManager.getInstance().processImage(bytes);
    }

    public void onSurfaceCreated(Surface surface) {
        CameraManager.getInstance().onSurfaceCreated(surface);
    }

    public void onSurfaceChanged(Surface surface) {
        CameraManager.getInstance().onSurfaceChanged(surface);
    }

    public void onSurfaceDestroyed(Surface surface) {
        CameraManager.getInstance().onSurfaceDestroyed(surface);
    }

    @Deprecated
    public void enableAutoFocus() {
        CameraManager.getInstance().enableAutoFocus();
    }

    @Deprecated
    public void disableAutoFocus() {
        CameraManager.getInstance().disableAutoFocus();
    }

    public void enableAutoFocusTof() {
        // Starts the TOF read thread if needed and sends the enable command over the serial link.
        tofManager.enableAutoFocus();
    }

    public void disableAutoFocusTof() {
        tofManager.disableAutoFocus();
    }

    public void addViewId(int viewId) {
        CameraManager.getInstance().addViewId(viewId);
    }

    public boolean removeViewId(int viewId) {
        // True only when this removal left no view ids and the camera was released.
        return CameraManager.getInstance().removeViewId(viewId);
    }

    public void recyclePreviewBytes(byte[] previewBytes) {
        // Hands a preview buffer back to the camera so the buffered preview callback can reuse it;
        // the camera must be open.
        CameraManager.getInstance().recyclePreviewBytes(previewBytes);
    }

    /**
     * private methods
     */
    private void playDummySound() {

        // Releases any earlier player, so repeated init calls keep a single one.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        String dataRuntime = "android.resource://%s/%s";
        try {
            mediaPlayer = new MediaPlayer();
            // Builds an android.resource URI from the package name and the raw resource id.
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(String.format(dataRuntime, getApplicationContext().getPackageName(), R.raw.dummy)));

            mediaPlayer.setAudioAttributes(new AudioAttributes
                    .Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "doSoundFix: failed");
            e.printStackTrace();
            // On failure the error is logged and the method returns early, skipping the success
            // log.
            return;
        }
        Log.i(TAG, "doSoundFix: success");
    }

    /**
     * Supplies, through Singleton, the instance that getInstance returns.
     */
    private static final Singleton<DeepSDK> instance = new Singleton<DeepSDK>() {
        @Override
        protected DeepSDK create() {
            return new DeepSDK();
        }
    };
}
