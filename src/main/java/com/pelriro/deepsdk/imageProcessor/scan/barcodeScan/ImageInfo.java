/*
 * Describes a raw frame's width, height, rotation and pixel format, all fixed at construction
 * since there are no setters. BarcodeScanner passes these four values to
 * InputImage.fromByteBuffer.
 */
package com.pelriro.deepsdk.imageProcessor.scan.barcodeScan;

public class ImageInfo {
    private int width;
    private int height;
    private int rotation;
    private int format;

    public ImageInfo(int width, int height, int rotation, int format) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.format = format;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }
}
