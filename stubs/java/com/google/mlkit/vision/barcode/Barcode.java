/*
 * Holds one decoded code's text, format flag and corners; the bounding box spans those corners.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Stand-in for ML Kit's Barcode: one decoded code.
 */
public class Barcode {
    private final String rawValue;
    private final int format;
    private final Point[] cornerPoints;

    public Barcode(String rawValue, int format, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.format = format;
        this.cornerPoints = cornerPoints;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }

    public Point[] getCornerPoints() {
        return cornerPoints;
    }

    /** The smallest rectangle holding the corner points. */
    public Rect getBoundingBox() {
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point point : cornerPoints) {
            box.union(point.x, point.y);
        }
        return box;
    }
}
