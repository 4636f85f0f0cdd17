/*
 * Defines a QR scanner: initScanner sizes it, scanFrame takes a frame as a buffer or array, and
 * resetScanner clears it.
 */
package com.pelriro.deepsdk.imageProcessor.scan.qrcodeScan;

import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;

import java.nio.ByteBuffer;

public interface IQrcodeScanner {
    void setScanCallback(ScanCallback callback);
    void resetScanner();
    void initScanner(int width, int height);
    void scanFrame(ByteBuffer byteBuffer);
    void scanFrame(byte[] bytes);
}
