/*
 * Java binding for the native "ocrlite" OCR library, which is loaded when the class initialises.
 * The constructor sets up the native side with the app assets and 4 threads, and throws
 * IllegalArgumentException if that fails. detectBytesCrop runs detection on a rectangle of raw
 * frame bytes, one call at a time, guarded by a static flag; detectBitmap runs on a whole bitmap
 * without that guard. Both calls pass the same fixed parameter fields.
 */
package com.pelriro.deepsdk.imageProcessor.ocrlibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.ImageInfo;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public class OcrEngine {
    public static final String TAG = OcrEngine.class.getSimpleName();

    static {
        System.loadLibrary("ocrlite");
    }

    private native boolean init(AssetManager assetManager, int threadCount);

    private native OcrResult nativeDetectBitmap(
            Bitmap bitmap, int sideLen, int padding, float boxScoreThresh,
            float boxThresh, float minArea, float visualize, boolean doAngle, boolean mostAngle);

    private native OcrResult nativeDetectBytes(
            byte[] bytes, int width, int height, int paddingLen, float boxScoreThresh,
            float boxThresh, float minArea, float visualize, boolean doAngle, boolean mostAngle);

    private native OcrResult nativeDetectBytesCrop(byte[] bytes, Bitmap bitmap, int width, int height,
                                                   int crop_t_l_x, int crop_t_l_y, int crop_b_r_x, int crop_b_r_y,
                                                   float boxScoreThresh, float boxThresh, float minArea, float visualize,
                                                   boolean doAngle, boolean mostAngle);

    /**
     * These parameter fields are set only here and are passed unchanged to each native detect
     * call.
     */
    private int sideLimit = 200;

    private float maskThreshold = 0.1f;

    private float boxThreshold = 0.3f;

    private float maxRatio = 3;

    private float unclipRatio = 2.0f;

    private boolean angleEnable = false;

    private boolean clipEnable = false;

    /**
     * Static, so one flag is shared by all instances; each successful construction replaces it
     * with a new flag set to false.
     */
    private static AtomicBoolean detecting;

    public OcrEngine(Context context) {
        if (init(context.getAssets(), 4)) {
            detecting = new AtomicBoolean(false);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public Optional<OcrResult> detectBytesCrop(byte[] bytes, ImageInfo imageInfo, Rect rect) {
        // The flag is taken in one step, so only one caller passes this check. While another crop
        // is in progress, the call returns empty instead of waiting.
        if (!detecting.compareAndSet(false, true)) {
            Log.e(TAG, "detectBytesCrop: detecting");
            return Optional.empty();
        }
        // An output bitmap sized to the crop, for example 200x80 for a rect from (100,50) to
        // (300,130).
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        // Arguments are positional: maskThreshold, boxThreshold, maxRatio, unclipRatio,
        // angleEnable and clipEnable fill boxScoreThresh, boxThresh, minArea, visualize, doAngle
        // and mostAngle in that order. The crop is given by rect.left, top, right and bottom.
        OcrResult result = nativeDetectBytesCrop(bytes, bitmap, imageInfo.getWidth(), imageInfo.getHeight(), rect.left, rect.top, rect.right, rect.bottom, maskThreshold,
                boxThreshold, maxRatio, unclipRatio, angleEnable, clipEnable);
        Log.e(TAG, "detectBytesCrop: detect finish,result size=" + result.getTextBlocks().size());
        // The flag is cleared only after the native call returns, so callers that arrive while
        // detection runs get an empty result.
        detecting.set(false);
        return Optional.of(result);
    }

    public OcrResult detectBitmap(Bitmap bitmap) {
        final int sideLen = Math.max(bitmap.getHeight(), bitmap.getWidth());
        // sideLimit fills the sideLen parameter, and the longer image side fills padding; for a
        // 1920x1080 bitmap that is 1920.
        return nativeDetectBitmap(bitmap, sideLimit, sideLen, maskThreshold,
                boxThreshold, maxRatio, unclipRatio, angleEnable, clipEnable);
    }

    public boolean isDetecting() {
        return detecting.get();
    }

    /**
     * The result is whatever IdInfo.setId returns for a fresh IdInfo.
     */
    public static boolean validIdNumber(String idNumber) {
        return new IdInfo().setId(idNumber);
    }
}
