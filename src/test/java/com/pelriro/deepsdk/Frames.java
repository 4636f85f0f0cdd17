package com.pelriro.deepsdk;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.HandlerThread;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.pelriro.deepsdk.camera.CameraManager;

import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/** Test helper: camera frames made here, fed through the camera stand-in. */
public final class Frames {
    public static final int WIDTH = 4208;
    public static final int HEIGHT = 3120;

    /** A white NV21 frame, or one whose luma is a pattern that tells each pixel's place. */
    public static byte[] nv21(boolean pattern) {
        // NV21 takes 1.5 bytes per pixel: 4208x3120 gives 19,693,440 bytes, luma plane first.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // 128 is neutral chroma, so the frame stays grey; the loop then overwrites the luma plane.
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            // Luma is (column*7 + row*13) mod 256; for example, column 1, row 2 gives 7 + 26 = 33,
            // so a shifted copy shows different bytes.
            frame[i] = pattern ? (byte) (i % WIDTH * 7 + i / WIDTH * 13) : (byte) 255;
        }
        return frame;
    }

    /** Draws a code of the format around (cx, cy) into the luma plane of a frame of that width. */
    public static byte[] draw(byte[] frame, int width, BarcodeFormat format, String text, int cx, int cy)
            throws WriterException {
        // QR codes are asked for 250 wide, other formats 500 wide, all 200 high.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 250 : 500, 200);
        // Nothing is clipped: the code must fit in the frame, or a row spills into the next one or
        // the index runs past the array.
        int left = cx - matrix.getWidth() / 2;
        int top = cy - matrix.getHeight() / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Black modules are written as 0 and white as 255; the chroma plane is left
                // untouched.
                frame[(top + y) * width + left + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    /** Black text printed on white, the given size, as a host image. */
    public static BufferedImage text(String text, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.BLACK);
        // Font size is 3/5 of the height, baseline at 4/5, left margin 1/5; 90 high gives size 54,
        // baseline 72, margin 18.
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, height * 3 / 5));
        graphics.drawString(text, height / 5, height * 4 / 5);
        graphics.dispose();
        return image;
    }

    /** Prints the text image into the luma plane of a frame of that width at (left, top). */
    public static byte[] print(byte[] frame, int width, BufferedImage image, int left, int top) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The blue channel stands in for luma: black and white have equal channels, so
                // nothing is lost.
                frame[(top + y) * width + left + x] = (byte) (image.getRGB(x, y) & 0xFF);
            }
        }
        return frame;
    }

    /** The sensor's part: one frame from the camera that CameraManager opened. */
    public static void send(byte[] frame) {
        Camera camera = ReflectionHelpers.getStaticField(CameraManager.class, "camera");
        // Hands the bytes to the preview callback registered on that camera.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Runs the named handler threads until their queues are empty, in order. */
    public static void settle(String... threadNames) {
        for (String name : threadNames) {
            // Threads are found by name among all live threads; a name with no live HandlerThread
            // is passed over without error.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HandlerThread && thread.getName().equals(name) && thread.isAlive()) {
                    // Names are settled in the order given, so work one thread posts to a
                    // later-named thread is run as well.
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                }
            }
        }
    }
}
