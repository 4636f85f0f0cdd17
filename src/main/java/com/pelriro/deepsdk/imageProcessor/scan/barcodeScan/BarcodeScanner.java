/*
 * Feeds raw camera frames to an ML Kit barcode client while keeping at most one detection in
 * flight. processByteBuffer stores the newest frame as pending and starts it only when nothing is
 * processing. When a detection finishes, listeners posted to a handler thread report results
 * through the ScanCallback, then pull whatever frame arrived meanwhile, so frames in between are
 * dropped rather than queued. The pending and processing fields are guarded by the object's lock,
 * and stop disables the flow and drops the callback.
 */
package com.pelriro.deepsdk.imageProcessor.scan.barcodeScan;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.pelriro.deepsdk.common.ThreadHandler;
import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;
import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;

public class BarcodeScanner implements IBarcodeScanner {
    public static final String TAG = BarcodeScanner.class.getSimpleName();

    /**
     * Newest frame not yet handed to ML Kit. A later frame overwrites it, so only the latest
     * waiting frame is kept.
     */
    @GuardedBy("this")
    private ByteBuffer pendingData;
    @GuardedBy("this")
    private ImageInfo pendingImageInfo;
    /**
     * Frame currently under detection. Non-null means busy, and processByteBuffer then only stores
     * the new frame as pending.
     */
    @GuardedBy("this")
    private ByteBuffer processingData;
    @GuardedBy("this")
    private ImageInfo processingImageInfo;
    /**
     * One list is reused for every successful detection and cleared at its start, so the list a
     * callback received changes on the next success.
     */
    private final List<ScanResult> scanResults = new ArrayList<>();
    private ScanCallback callback;
    private final com.google.mlkit.vision.barcode.BarcodeScanner scanner;
    /**
     * Volatile because processFrame reads it without holding the lock.
     */
    private volatile boolean enabled = true;
    private final ScopedExecutor executor;

    /**
     * Without a BarcodeFormat, the client uses ML Kit's default options.
     */
    public BarcodeScanner() {
        this.scanner = BarcodeScanning.getClient();
        this.executor = new ScopedExecutor(new HandlerExecutor());
    }

    /**
     * Scans only for the formats picked with BarcodeFormat.Builder.
     */
    public BarcodeScanner(BarcodeFormat barcodeFormat) {
        this.scanner = createClient(barcodeFormat);
        this.executor = new ScopedExecutor(new HandlerExecutor());
    }

    private Optional<ScanCallback> optionalCallback() {
        return Optional.ofNullable(this.callback);
    }

    /**
     * An empty list gives a default client, and a single entry is passed alone. Otherwise the
     * first entry is passed separately, so [0x0100, 0x0001, 0x0020] becomes
     * setBarcodeFormats(0x0100, {0x0001, 0x0020}).
     */
    private com.google.mlkit.vision.barcode.BarcodeScanner createClient(BarcodeFormat barcodeFormat) {
        List<Integer> types = barcodeFormat.getSupportTypes();
        if (types.size() == 0) {
            return BarcodeScanning.getClient();
        }

        if (types.size() == 1) {
            BarcodeScannerOptions options =
                    new BarcodeScannerOptions.Builder()
                            .setBarcodeFormats(types.get(0))
                            .build();
            return BarcodeScanning.getClient(options);
        }

        // The first format is passed separately, the rest as the additional formats
        int[] barcodeFormats = new int[types.size() - 1];
        for (int i = 1; i < types.size(); i++) {
            barcodeFormats[i - 1] = types.get(i);
        }

        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(types.get(0), barcodeFormats)
                        .build();
        return BarcodeScanning.getClient(options);
    }

    // Moves the latest pending frame into processing; frames arriving meanwhile replace the pending one
    private synchronized void processPendingFrame() {
        if (!enabled) {
            return;
        }
        // After this hand-off pending is empty, so the next finished detection either stops the
        // chain or picks up a newer frame.
        this.processingData = this.pendingData;
        this.processingImageInfo = this.pendingImageInfo;
        this.pendingData = null;
        this.pendingImageInfo = null;
        if (this.processingData != null && processingImageInfo != null && enabled) {
            processFrame(this.processingData, this.processingImageInfo);
        }
    }

    private void processFrame(ByteBuffer byteBuffer, ImageInfo imageInfo) {
        if (!enabled) {
            return;
        }
        // The frame's format must be one that ML Kit's fromByteBuffer accepts, NV21 or YV12, or
        // building the InputImage throws.
        Task<List<Barcode>> barcodeFromFrame =
                runDetection(InputImage.fromByteBuffer(
                        byteBuffer, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getRotation(), imageInfo.getFormat()));
        // The next frame is pulled once this detection ends, whether it succeeds or fails.
        barcodeFromFrame.addOnSuccessListener(executor, barcodes -> processPendingFrame())
                .addOnFailureListener(executor, e -> processPendingFrame());
    }

    /**
     * Attaches the listeners that turn barcodes into callback events. processFrame adds its
     * chaining listeners to the same Task afterwards.
     */
    private Task<List<Barcode>> runDetection(InputImage inputImage) {
        return detectInImage(inputImage)
                .addOnSuccessListener(executor, this::onSuccess)
                .addOnFailureListener(executor, this::onFailure);
    }


    public void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /**
     * For example, frames A, B and C arrive while nothing is running. A starts at once, then B and
     * C each overwrite pending. When A finishes, C is scanned and B is never seen.
     */
    public synchronized void processByteBuffer(ByteBuffer data, ImageInfo info) {
        if (!enabled) return;
        this.pendingData = data;
        this.pendingImageInfo = info;
        // A non-null processingData means a detection is running, and its end listener will
        // take this frame later.
        if (this.processingData == null) {
            processPendingFrame();
        }
    }


    @Override
    public void onSuccess(@NonNull List<Barcode> barcodes) {
        // An empty list means ML Kit ran without finding a code, so it is reported as onScanFailed
        // rather than as an error.
        if (barcodes.isEmpty()) {
            optionalCallback().ifPresent(ScanCallback::onScanFailed);
            return;
        }
        // Locks the shared list while it is rebuilt and handed to the callback.
        synchronized (this.scanResults) {
            this.scanResults.clear();
            for (int index = 0; index < barcodes.size(); ++index) {
                Barcode barcode = barcodes.get(index);
                this.scanResults.add(new ScanResult(barcode.getBoundingBox(), barcode.getCornerPoints(), barcode.getRawValue(), barcode.getFormat()));
            }
            optionalCallback().ifPresent(it -> it.onScanSuccess(this.scanResults));
        }
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        optionalCallback().ifPresent(it -> it.onScanError(e));
    }

    @Override
    public Task<List<Barcode>> detectInImage(InputImage inputImage) {
        return scanner.process(inputImage);
    }

    /**
     * Only re-enables frames. stop cleared the callback, so setScanCallback must be called again
     * to receive results.
     */
    public void start() {
        this.enabled = true;
    }

    /**
     * Clearing processingData lets the next processByteBuffer after start begin a detection at
     * once instead of waiting for a listener.
     */
    @Override
    public synchronized void stop() {
        this.enabled = false;
        this.callback = null;

        this.processingData = null;
        this.processingImageInfo = null;
    }

    /**
     * Adapts this instance's ScanThread handler to Executor, so every Task listener is posted to
     * that handler.
     */
    private static final class HandlerExecutor implements Executor {
        private final ThreadHandler handler = ThreadHandler.createHandler("ScanThread");

        @Override
        public final void execute(@NonNull Runnable command) {
            handler.post(command);
        }
    }


}
