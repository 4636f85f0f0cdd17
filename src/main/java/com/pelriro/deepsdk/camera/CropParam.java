package com.pelriro.deepsdk.camera;

/**
 * The crop window taken out of each camera frame: its offset (dx, dy) and its size (w, h).
 */
public class CropParam {
    private boolean enable;
    private int dx = DefaultParam.CROP_DX;
    private int dy = DefaultParam.CROP_DY;
    /**
     * Only the offset can move; the size is always the default one.
     */
    private final int w = DefaultParam.CROP_WIDTH;
    private final int h = DefaultParam.CROP_HEIGHT;

    public CropParam(boolean enable) {
        this.enable = enable;
    }

    /**
     * A new, enabled crop at the default window; each call gives its own object.
     */
    public static CropParam getDefaultCropParam() {
        // Each call gives a new object, so moving one caller's window leaves the others' where
        // they are.
        return new CropParam(true);
    }

    public boolean ifEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getDx() {
        return dx;
    }

    public void setDx(int dx) {
        this.dx = dx;
    }

    public int getDy() {
        return dy;
    }

    public void setDy(int dy) {
        this.dy = dy;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }
}
