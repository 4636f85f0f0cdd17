package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

/**
 * Stand-in for ML Kit's InputImage: a YUV frame whose luma plane is its first width*height bytes.
 */
public class InputImage {
    private final ByteBuffer buffer;
    private final int width;
    private final int height;

    private InputImage(ByteBuffer buffer, int width, int height) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromByteBuffer(ByteBuffer buffer, int width, int height, int rotation, int format) {
        // Rotation and format are ignored here, unlike ML Kit, which rejects unsupported values.
        return new InputImage(buffer, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** A copy of the luma plane. */
    public byte[] getLuma() {
        byte[] luma = new byte[width * height];
        ByteBuffer view = buffer.duplicate();
        view.rewind();
        view.get(luma);
        return luma;
    }
}
