/*
 * Fixed default camera and crop dimensions in pixels, plus a zero crop offset, as public
 * constants.
 */
package com.pelriro.deepsdk.camera;

public class DefaultParam {
    public static final int CAM_WIDTH = 4208;
    public static final int CAM_HEIGHT = 3120;

    public static final int CROP_WIDTH = 1920;
    public static final int CROP_HEIGHT = 1440;

    public static final int CROP_DX = 0;
    public static final int CROP_DY = 0;

}
