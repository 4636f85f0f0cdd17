/*
 * Drives both scanners with 640x480 NV21 frames that hold either two QR codes side by side or a
 * Code 128 above a QR code, and records each callback outcome as one line of text. QrCodeScanner
 * reports within the scanFrame call, so its events are checked straight after. BarcodeScanner
 * reports from a thread named ScanThread, so every frame is followed by settling that thread
 * before anything is asserted.
 */
package com.pelriro.deepsdk.imageProcessor.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;

import com.google.zxing.BarcodeFormat;
import com.pelriro.deepsdk.Frames;
import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.BarcodeScanner;
import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.ImageInfo;
import com.pelriro.deepsdk.imageProcessor.scan.qrcodeScan.QrCodeScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScannersTest {
    /**
     * An NV21 frame is W*H luma bytes plus half that again in chroma: 307200 + 153600 = 460800
     * bytes here.
     */
    private static final int W = 640, H = 480;

    /**
     * Records each outcome as a line: the values found (with their formats from BarcodeScanner),
     * "failed", or the error. A QrCodeScanner result has four corners and a box around them.
     */
    private static ScanCallback recorder(List<String> events, boolean barcodeScanner) {
        return new ScanCallback() {
            @Override
            public void onScanSuccess(List<ScanResult> results) {
                // A sorted set makes the recorded line independent of the order the results arrive
                // in, for example [first, second].
                TreeSet<String> found = new TreeSet<>();
                for (ScanResult result : results) {
                    if (!barcodeScanner) {
                        assertEquals(4, result.getCornerPoint().length);
                        assertTrue(result.getBoundingBox().width() > 100 && result.getBoundingBox().height() > 100);
                    }
                    // For BarcodeScanner the format number is appended, giving lines such as
                    // C128/1 and QR/256.
                    found.add(result.getRawValue() + (barcodeScanner ? "/" + result.getFormat() : ""));
                }
                events.add(found.toString());
            }

            @Override
            public void onScanFailed() {
                events.add("failed");
            }

            @Override
            public void onScanError(Exception e) {
                events.add(e.getMessage());
            }
        };
    }

    /** Two QR codes side by side, or a Code 128 above a QR code. */
    private static byte[] frame(BarcodeFormat first, String firstText, String qrText) throws Exception {
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Two QR codes are centred at (160, 240) and (470, 240). Otherwise a wide Code 128 is
        // centred at (320, 110) above a QR code at (320, 350), which keeps both codes inside the
        // 640x480 frame.
        boolean twoQr = first == BarcodeFormat.QR_CODE;
        Frames.draw(frame, W, first, firstText, twoQr ? 160 : 320, twoQr ? 240 : 110);
        return Frames.draw(frame, W, BarcodeFormat.QR_CODE, qrText, twoQr ? 470 : 320, twoQr ? 240 : 350);
    }

    @Test
    public void qrCodeScannerFindsBothCodesAndReportsBadFrames() throws Exception {
        QrCodeScanner scanner = QrCodeScanner.getInstance();
        List<String> events = new ArrayList<>();
        scanner.setScanCallback(recorder(events, false));
        // Scanning before initScanner must be reported through onScanError with 'Scanner not
        // initialized.' rather than throwing.
        scanner.scanFrame(new byte[W * H * 3 / 2]);
        scanner.initScanner(W, H);
        byte[] two = frame(BarcodeFormat.QR_CODE, "first", "second");
        scanner.scanFrame(two);
        // The same frame wrapped in a ByteBuffer must give the same two values as the byte array.
        scanner.scanFrame(ByteBuffer.wrap(two));
        // An all-zero frame of the right size holds no code and is reported as failed.
        scanner.scanFrame(new byte[W * H * 3 / 2]);
        // A luma-only buffer of 307200 bytes against the expected 460800 is reported as an error
        // that names both sizes.
        scanner.scanFrame(ByteBuffer.allocate(W * H));
        assertEquals(List.of("Scanner not initialized.", "[first, second]", "[first, second]", "failed",
                "Wrong frame size: receive:307200,expect:460800"), events);

        // resetScanner also drops the callback, so after a new init a good frame adds no event
        // because no callback was set again.
        scanner.resetScanner();
        scanner.initScanner(W, H);
        scanner.scanFrame(two);
        assertEquals(5, events.size());
    }

    @Test
    public void barcodeScannerKeepsToItsFormatsUntilStopped() throws Exception {
        byte[] both = frame(BarcodeFormat.CODE_128, "C128", "QR");
        ImageInfo info = new ImageInfo(W, H, 0, ImageFormat.NV21);
        // A thread-safe list is used because the callback adds entries from ScanThread while the
        // test thread reads them.
        List<String> events = new CopyOnWriteArrayList<>();
        BarcodeScanner all = new BarcodeScanner();
        all.setScanCallback(recorder(events, true));
        all.processByteBuffer(ByteBuffer.wrap(both), info);
        // Settling runs everything queued on ScanThread, so the callback has fired before the next
        // frame is sent or any check is made.
        Frames.settle("ScanThread");
        all.processByteBuffer(ByteBuffer.wrap(new byte[W * H * 3 / 2]), info);
        Frames.settle("ScanThread");
        assertEquals(List.of("[C128/1, QR/256]", "failed"), events);
        // A buffer only W bytes long is fed here. The check below only asserts that the next good
        // frame still scans, whatever this one produced.
        all.processByteBuffer(ByteBuffer.allocate(W), info);
        Frames.settle("ScanThread");
        all.processByteBuffer(ByteBuffer.wrap(both), info);
        Frames.settle("ScanThread");
        assertEquals("[C128/1, QR/256]", events.get(events.size() - 1));

        events.clear();
        // Built with the SDK's own BarcodeFormat builder, not ZXing's, and limited to QR, so the
        // Code 128 in the same frame is not reported.
        BarcodeScanner qrOnly = new BarcodeScanner(
                new com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.BarcodeFormat.Builder().QR_CODE().build());
        qrOnly.setScanCallback(recorder(events, true));
        qrOnly.processByteBuffer(ByteBuffer.wrap(both), info);
        Frames.settle("ScanThread");
        assertEquals(List.of("[QR/256]"), events);

        // After stop, a frame is still accepted but no callback fires, so the event count stays at
        // 1.
        qrOnly.stop();
        qrOnly.processByteBuffer(ByteBuffer.wrap(both), info);
        Frames.settle("ScanThread");
        assertEquals(1, events.size());
    }
}
