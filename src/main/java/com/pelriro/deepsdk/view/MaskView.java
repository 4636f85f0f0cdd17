/*
 * A custom View that draws one of three overlays, chosen by setDrawType. The first is a dimmed
 * mask around a center frame with green L-shaped corners and a scan-line bitmap sliding down it.
 * The second is a small crosshair at the center. The third is seven outlined boxes placed on an
 * 856 x 540 design grid and scaled to the measured size. onMeasure rebuilds those boxes on each
 * measure pass, and the crop methods cut the same boxes out of a source bitmap, so the source must
 * use the view's pixel coordinates. The animation keeps running by scheduling another redraw at
 * the end of each frame.
 */
package com.pelriro.deepsdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelriro.deepsdk.R;

public class MaskView extends View {
    public final static String TAG = MaskView.class.getSimpleName();

    private static final int DRAW_ANIMATION = 1;
    private static final int DRAW_CROSSHAIR = 2;
    private static final int DRAW_RECT = 3;

    // Animation parameter
    private final int cornerThickness = 10; // border thickness
    private final int scanLineSpan = 50;
    private final int scanLineThickness = 10;
    /**
     * The scan line is inset from the frame by scanInsetX on its left edge and by scanInsetY on
     * its right edge.
     */
    private final int scanInsetX = 5;
    private final int scanInsetY = 5;
    private final int scanOffset = 10;

    // Design size of the card layout, scaled to the measured size
    private final int designWidth = 856;
    private final int designHeight = 540;
    private int frameStrokeWidth = 3;

    // Rect design values
    private int nameX = 60, nameY = 60, nameWidth = 400, nameHeight = 65;
    /**
     * Each group gives left, top, width and height in design units; the number box, for example,
     * spans 60 to 765 across and 420 to 490 down.
     */
    private int genderX = 60, genderY = 130, genderWidth = 170, genderHeight = 60;
    private int nationX = 230, nationY = 130, nationWidth = 230, nationHeight = 60;
    private int birthX = 60, birthY = 195, birthWidth = 400, birthHeight = 60;
    private int addressX = 60, addressY = 260, addressWidth = 465, addressHeight = 155;
    private int numberX = 60, numberY = 420, numberWidth = 705, numberHeight = 70;
    private int portraitX = 530, portraitY = 80, portraitWidth = 260, portraitHeight = 320;

    /**
     * Starts at 0, which matches none of the DRAW_ codes, so onDraw adds nothing until setDrawType
     * picks a mode.
     */
    private int drawType;
    private Paint paint;

    private int maskColor;
    private int accentColor;

    private Bitmap scanLineBitmap;
    private Rect frameRect;
    private Rect scanLineRect;

    /**
     * Vertical center of the scan line in view pixels, moved 5 px down per animation frame.
     */
    private int scanLineY;
    /**
     * Set at construction and by every setDrawType call, so the next animation frame restarts the
     * line at the frame top.
     */
    private boolean scanResetPending;
    /**
     * Corner arm length of 20 dp in pixels; at density 3 this is 60 px.
     */
    private int cornerLength;

    private Rect nameRect, genderRect, nationRect, birthRect, addressRect, numberRect, portraitRect;

    public MaskView(Context context) {
        super(context);
        initialize();
    }

    public MaskView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        paint = new Paint();
        paint.setAntiAlias(true);
        scanLineBitmap = BitmapFactory.decodeResource(
                getContext().getResources(),
                R.drawable.default_scan_line
        );
        // ARGB black with alpha 0x60, so the camera image stays visible under the mask.
        maskColor = 0x60000000;
        accentColor = Color.GREEN;
        float density = getContext().getResources().getDisplayMetrics().density;
        cornerLength = (int) (density * 20);
        scanResetPending = true;
    }

    /**
     * Draws two 50 px lines, 10 px thick, crossing at the view center; each runs from 25 px before
     * the center to 25 px after it.
     */
    private void drawCrosshair(Canvas canvas) {
        paint.setColor(accentColor);
        paint.setStrokeWidth(10);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        canvas.drawLine(
                width / 2,
                height / 2 - 25,
                width / 2,
                height / 2 + 25,
                paint
        );

        canvas.drawLine(
                width / 2 - 25,
                height / 2,
                width / 2 + 25,
                height / 2,
                paint
        );
    }

    /**
     * The frame is the middle three fifths of the view; at width 1000 it spans 200 to 800. The
     * scan-line rect is the bitmap's height centered on scanLineY and stretched across the frame.
     * Both Rect objects are created once and then updated in place.
     */
    private void updateFrame() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int left = width / 5;
        int top = height / 5;
        int right = width / 5 * 4;
        int bottom = height / 5 * 4;

        if (frameRect == null) frameRect = new Rect();
        frameRect.left = left;
        frameRect.right = right;
        frameRect.top = top;
        frameRect.bottom = bottom;

        if (scanLineRect == null) scanLineRect = new Rect();
        scanLineRect.left = frameRect.left + scanInsetX;
        scanLineRect.right = frameRect.right - scanInsetY;
        scanLineRect.top = scanLineY - scanLineBitmap.getHeight() / 2;
        scanLineRect.bottom = scanLineY + scanLineBitmap.getHeight() / 2;
    }

    private void drawScanAnimation(Canvas canvas) {
        updateFrame();

        // This runs after updateFrame because the reset needs the frame top it computes; the frame
        // is then updated again so the scan line is drawn from the reset y.
        if (scanResetPending) {
            scanResetPending = false;
            scanLineY = frameRect.top;
            updateFrame();
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 中心カット
        paint.setColor(maskColor);
        // The paint is shared with drawRects, which leaves it in STROKE style; FILL is set again
        // so the four mask bands are solid.
        paint.setStyle(Paint.Style.FILL);

        // top
        canvas.drawRect(0, 0, width, frameRect.top, paint);

        // left
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, paint);

        // right
        canvas.drawRect(frameRect.right + 1, frameRect.top, width, frameRect.bottom + 1, paint);

        // bottom
        canvas.drawRect(0, frameRect.bottom + 1, width, height, paint);

        // 外枠
        paint.setColor(accentColor);
        // Each corner is an L made of two filled rectangles: one cornerLength long and
        // cornerThickness high, the other the reverse.
        paint.setStrokeWidth(cornerThickness);

        // top left
        canvas.drawRect(frameRect.left, frameRect.top, frameRect.left + cornerLength, frameRect.top + cornerThickness, paint);
        canvas.drawRect(frameRect.left, frameRect.top, frameRect.left + cornerThickness, frameRect.top + cornerLength, paint);

        // top right
        canvas.drawRect(frameRect.right - cornerLength, frameRect.top, frameRect.right, frameRect.top + cornerThickness, paint);
        canvas.drawRect(frameRect.right - cornerThickness, frameRect.top, frameRect.right, frameRect.top + cornerLength, paint);

        // bottom left
        canvas.drawRect(frameRect.left, frameRect.bottom - cornerThickness, frameRect.left + cornerLength, frameRect.bottom, paint);
        canvas.drawRect(frameRect.left, frameRect.bottom - cornerLength, frameRect.left + cornerThickness, frameRect.bottom, paint);

        // bottom right
        canvas.drawRect(frameRect.right - cornerLength, frameRect.bottom - cornerThickness, frameRect.right, frameRect.bottom, paint);
        canvas.drawRect(frameRect.right - cornerThickness, frameRect.bottom - cornerLength, frameRect.right, frameRect.bottom, paint);

        // 移動するスキャン線
        scanLineY += 5;
        // On reaching the frame bottom the line wraps to the frame top, so it cycles through the
        // frame without ever leaving it.
        if (scanLineY >= frameRect.bottom) {
            scanLineY = frameRect.top;
        }
        // scanLineRect was computed by updateFrame before the 5 px step, so the bitmap drawn here
        // trails scanLineY by one step. The redraw posted next keeps the loop going for as long as
        // this mode is drawn.
        canvas.drawBitmap(scanLineBitmap, null, scanLineRect, paint);

        // 再描画, 次の更新
        this.postInvalidateDelayed(10);
    }

    /**
     * Builds new Rects on every call. x and width use scaleWidth, and y and height use
     * scaleHeight. At 1712 x 1080 the name box lands near left 120, top 120, right 920, bottom
     * 250, with each part truncated on its own.
     */
    private void layoutRects(int w, int h) {
        nameRect = new Rect();
        nameRect.left = scaleWidth(nameX, w);
        nameRect.right = nameRect.left + scaleWidth(nameWidth, w);
        nameRect.top = scaleHeight(nameY, h);
        nameRect.bottom = nameRect.top + scaleHeight(nameHeight, h);

        genderRect = new Rect();
        genderRect.left = scaleWidth(genderX, w);
        genderRect.right = genderRect.left + scaleWidth(genderWidth, w);
        genderRect.top = scaleHeight(genderY, h);
        genderRect.bottom = genderRect.top + scaleHeight(genderHeight, h);

        nationRect = new Rect();
        nationRect.left = scaleWidth(nationX, w);
        nationRect.right = nationRect.left + scaleWidth(nationWidth, w);
        nationRect.top = scaleHeight(nationY, h);
        nationRect.bottom = nationRect.top + scaleHeight(nationHeight, h);

        birthRect = new Rect();
        birthRect.left = scaleWidth(birthX, w);
        birthRect.right = birthRect.left + scaleWidth(birthWidth, w);
        birthRect.top = scaleHeight(birthY, h);
        birthRect.bottom = birthRect.top + scaleHeight(birthHeight, h);

        addressRect = new Rect();
        addressRect.left = scaleWidth(addressX, w);
        addressRect.right = addressRect.left + scaleWidth(addressWidth, w);
        addressRect.top = scaleHeight(addressY, h);
        addressRect.bottom = addressRect.top + scaleHeight(addressHeight, h);

        numberRect = new Rect();
        numberRect.left = scaleWidth(numberX, w);
        numberRect.right = numberRect.left + scaleWidth(numberWidth, w);
        numberRect.top = scaleHeight(numberY, h);
        numberRect.bottom = numberRect.top + scaleHeight(numberHeight, h);

        portraitRect = new Rect();
        portraitRect.left = scaleWidth(portraitX, w);
        portraitRect.right = portraitRect.left + scaleWidth(portraitWidth, w);
        portraitRect.top = scaleHeight(portraitY, h);
        portraitRect.bottom = portraitRect.top + scaleHeight(portraitHeight, h);
    }

    /**
     * Scales by designValue / 856 in float and truncates toward zero. Because right is a truncated
     * left plus a truncated width, an edge can sit a pixel off a direct scale of the design edge.
     */
    private int scaleWidth(int designValue, int measuredWidth) {
        return (int) (((float) designValue / designWidth) * measuredWidth);
    }

    private int scaleHeight(int designValue, int measuredHeight) {
        return (int) (((float) designValue / designHeight) * measuredHeight);
    }

    /**
     * Skips the left 17 % of the address box; addressTextWidth keeps the other 83 %. For a width
     * of 465, the offset is about 79 and the width is 385.
     */
    private int addressTextX() {
        return (int) (addressRect.left + addressRect.width() * 0.17f);
    }

    private int addressTextWidth() {
        return (int) ((float) addressRect.width() * 0.83);
    }

    /**
     * Skips the left 30 % of the number box and keeps 70 %. For a width of 705, the offset is
     * about 211 and the width is 493.
     */
    private int numberTextX() {
        return (int) (numberRect.left + numberRect.width() * 0.30f);
    }

    private int numberTextWidth() {
        return (int) ((float) numberRect.width() * 0.70);
    }

    /**
     * Outlines all seven boxes at frameStrokeWidth. The STROKE style set here stays on the shared
     * paint.
     */
    private void drawRects(Canvas canvas) {
        paint.setStrokeWidth(frameStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(accentColor);

        canvas.drawRect(nameRect, paint);
        canvas.drawRect(genderRect, paint);
        canvas.drawRect(nationRect, paint);

        canvas.drawRect(birthRect, paint);
        canvas.drawRect(addressRect, paint);
        canvas.drawRect(numberRect, paint);

        canvas.drawRect(portraitRect, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The box fields stay null until the first measure pass, so drawRects and the crop methods
        // need the view to have been measured. Each pass replaces them to match the current size.
        layoutRects(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Any other drawType value draws nothing beyond the base View.
        switch (drawType) {
            case DRAW_RECT:
                drawRects(canvas);
                break;
            case DRAW_CROSSHAIR:
                drawCrosshair(canvas);
                break;
            case DRAW_ANIMATION:
                drawScanAnimation(canvas);
                break;
        }
    }

    /**
     * Also arms the scan reset and posts a redraw after 10 ms. Only the animation mode reschedules
     * itself after that first redraw.
     */
    public void setDrawType(int type) {
        drawType = type;
        scanResetPending = true;
        postInvalidateDelayed(10);
    }

    /**
     * 名前領域のbitmap
     *
     * @param src 取り出す元
     */
    @NonNull
    public final Bitmap cropNameBitmap(@NonNull Bitmap src) {
        // Bitmap.createBitmap throws IllegalArgumentException when the box reaches past the
        // source's bounds, so the source must be at least as large as the measured view.
        return Bitmap.createBitmap(
                src,
                nameRect.left,
                nameRect.top,
                nameRect.width(),
                nameRect.height()
        );
    }

    /**
     * 国籍領域のbitmap
     *
     * @param src 取り出す元
     */
    @NonNull
    public final Bitmap cropNationBitmap(@NonNull Bitmap src) {
        return Bitmap.createBitmap(
                src,
                nationRect.left,
                nationRect.top,
                nationRect.width(),
                nationRect.height()
        );
    }

    /**
     * 住所領域のbitmap
     *
     * @param src 取り出す元
     */
    @NonNull
    public final Bitmap cropAddressBitmap(@NonNull Bitmap src) {
        // Crops the full height of the address box but only the narrowed span from addressTextX
        // and addressTextWidth.
        return Bitmap.createBitmap(
                src,
                addressTextX(),
                addressRect.top,
                addressTextWidth(),
                addressRect.height()
        );
    }

    /**
     * 番号領域のbitmap
     *
     * @param src 取り出す元
     */
    @NonNull
    public final Bitmap cropNumberBitmap(@NonNull Bitmap src) {
        // Crops the number box from its 30 % offset across, so the left part of that box is left
        // out.
        return Bitmap.createBitmap(
                src,
                numberTextX(),
                numberRect.top,
                numberTextWidth(),
                numberRect.height()
        );
    }

    /**
     * 番号領域のRect
     */
    public final Rect getNumberRect() {
        // Returns the field itself, not a copy; the next measure pass swaps in a new Rect, so a
        // reference held across a pass keeps the old bounds.
        return numberRect;
    }
}
