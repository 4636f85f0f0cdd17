/*
 * Runs BoofCV QR detection on raw frames of width*height*3/2 bytes and reports the outcome
 * synchronously through a ScanCallback. A shared instance comes from getInstance, and initScanner
 * must be called first to size the gray buffer. Each scanFrame then copies the first width*height
 * bytes into that buffer and runs the detector. It reports one ScanResult per code, failure when
 * none is found, or an error for an uninitialized scanner or a wrong length. resetScanner clears
 * the size, buffer and callback so that initScanner can take effect again.
 */
package com.pelriro.deepsdk.imageProcessor.scan.qrcodeScan;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.Nullable;

import boofcv.abst.fiducial.QrCodeDetector;
import boofcv.alg.fiducial.qrcode.QrCode;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.struct.image.GrayU8;

import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;
import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class QrCodeScanner implements IQrcodeScanner {
    public static final String TAG = QrCodeScanner.class.getSimpleName();
    private static final Singleton<QrCodeScanner> instance = new Singleton<QrCodeScanner>() {
        @Override
        protected QrCodeScanner create() {
            return new QrCodeScanner();
        }
    };

    /**
     * One detector is reused across frames, and its detections are read right after each process
     * call.
     */
    private final QrCodeDetector<GrayU8> detector = FactoryFiducial.qrcode(null, GrayU8.class);

    /**
     * Number of luma bytes, width*height; zero until initScanner runs.
     */
    private int frameSize;
    private GrayU8 frameBuffer;
    private ScanCallback callback;
    private boolean isInitialized = false;

    public static QrCodeScanner getInstance() {
        return instance.get();
    }

    private QrCodeScanner() {
    }

    private void notifySuccess(List<ScanResult> results) {
        if (callback != null) callback.onScanSuccess(results);
    }

    private void notifyFailed() {
        if (callback != null) callback.onScanFailed();
    }

    private void notifyError(String error) {
        if (callback != null) callback.onScanError(new RuntimeException(error));
    }

    @Override
    public void setScanCallback(@Nullable ScanCallback callback) {
        this.callback = callback;
        Log.e(TAG, "setScanCallback: " + (callback != null));
    }

    /**
     * Only the first call after construction or resetScanner takes effect: init(640, 480) followed
     * by init(1280, 720) keeps the 640x480 buffer.
     */
    @Override
    public void initScanner(int width, int height) {
        if (!isInitialized) {
            this.frameBuffer = new GrayU8(width, height);
            this.frameSize = width * height;
            this.isInitialized = true;
        }
    }

    /**
     * Also drops the callback, so setScanCallback must be called after a reset to keep receiving
     * events.
     */
    @Override
    public void resetScanner() {
        this.frameBuffer = null;
        this.frameSize = 0;
        this.callback = null;
        this.isInitialized = false;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void scanFrame(ByteBuffer byteBuffer) {
        if (!isInitialized) {
            notifyError("Scanner not initialized.");
            return;
        }
        // Expects a YUV 4:2:0 frame; only the luma plane is scanned
        int needLength = frameSize * 3 / 2;
        // For 640x480, frameSize is 307200, so the buffer must hold exactly 460800 bytes from its
        // position. Any other size is reported through onScanError.
        if (byteBuffer.remaining() != needLength) {
            notifyError(String.format("Wrong frame size: receive:%d,expect:%d", byteBuffer.remaining(), needLength));
            return;
        }

        // Copies only the luma bytes into the gray image. rewind then sets the position to zero,
        // not back to where it started.
        byteBuffer.get(this.frameBuffer.data, 0, frameSize);
        byteBuffer.rewind();
        this.detector.process(this.frameBuffer);

        // No detection gives onScanFailed; otherwise each code becomes a ScanResult with format 0.
        if (this.detector.getDetections().size() == 0) {
            notifyFailed();

        } else {
            List<QrCode> qrCodes = this.detector.getDetections();
            List<ScanResult> scanResults = new ArrayList<>();
            for (QrCode qrCode : qrCodes) {
                scanResults.add(new ScanResult(qrCode));
            }
            notifySuccess(scanResults);
        }
    }


    @Override
    @SuppressLint("DefaultLocale")
    public void scanFrame(byte[] bytes) {
        if (!isInitialized) {
            notifyError("Scanner not initialized.");
            return;
        }
        // Expects a YUV 4:2:0 frame; only the luma plane is scanned
        int needLength = frameSize * 3 / 2;
        if (bytes.length != needLength) {
            notifyError(String.format("Wrong frame size: receive:%d,expect:%d", bytes.length, needLength));
            return;
        }

        // Unlike the buffer overload, the array is read from index 0 and has no position to reset.
        System.arraycopy(bytes, 0, this.frameBuffer.data, 0, frameSize);
        this.detector.process(this.frameBuffer);

        if (this.detector.getDetections().size() == 0) {
            notifyFailed();

        } else {
            List<QrCode> qrCodes = this.detector.getDetections();
            List<ScanResult> scanResults = new ArrayList<>();
            for (QrCode qrCode : qrCodes) {
                scanResults.add(new ScanResult(qrCode));
            }
            notifySuccess(scanResults);
        }
    }
}
