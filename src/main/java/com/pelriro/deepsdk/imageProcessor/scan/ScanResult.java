/*
 * Holds one decoded code: its bounding box, corner points, text and format. It is built either
 * from explicit values or from a BoofCV QrCode detection.
 */
package com.pelriro.deepsdk.imageProcessor.scan;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import boofcv.alg.fiducial.qrcode.QrCode;

@Keep
public final class ScanResult {
    private Rect boundingBox;
    private Point[] cornerPoint;

    private String rawValue;
    private int format;

    public ScanResult(Rect boundingBox, Point[] cornerPoint, String rawValue, int format) {
        this.boundingBox = boundingBox;
        this.cornerPoint = cornerPoint;
        this.rawValue = rawValue;
        this.format = format;
    }

    /**
     * Converts a BoofCV detection by reading exactly four corners from its bounds. Each coordinate
     * is cast to int, which drops the fraction, so 12.7 becomes 12.
     */
    public ScanResult(QrCode qrCode){
        Point[] cornerPoint = new Point[4];
        for (int i = 0; i < 4; i++) {
            cornerPoint[i] = new Point((int)qrCode.bounds.get(i).x,(int)qrCode.bounds.get(i).y);
        }
        this.cornerPoint = cornerPoint;
        // The box spans from corner 0 (top-left) to corner 2 (bottom-right), in the order the
        // detector reports the corners.
        this.boundingBox = new Rect(cornerPoint[0].x,cornerPoint[0].y,cornerPoint[2].x,cornerPoint[2].y);
        this.rawValue = qrCode.message;
        // BoofCV results always get format 0, which BarcodeFormat also uses for
        // FORMAT_ALL_FORMATS.
        this.format = 0;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Point[] getCornerPoint() {
        return cornerPoint;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }

    @NonNull
    @Override
    public String toString() {
        // Returns Object's default text, not the stored fields.
        return super.toString();
    }
}
