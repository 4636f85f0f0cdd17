package com.pelriro.deepsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelriro.deepsdk.R;
import com.pelriro.deepsdk.camera.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Runs ExampleActivity under Robolectric, which stands in for Android. The rest is the device's
 * part: the window system creates the view's surface, and the camera sends one frame with a QR
 * code in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Under Robolectric the view's SurfaceView has a fake holder, which never creates a
        // surface by itself.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Every callback registered on the holder is told the surface exists, as the window system
        // would tell it on a device.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // a white 4208x3120 NV21 frame, a QR code inside the camera view's default crop window
        byte[] frame = new byte[4208 * 3120 * 3 / 2];
        // NV21 is a full luma plane followed by half as many chroma bytes: 4208x3120 gives
        // 13,128,960 + 6,564,480 = 19,693,440 bytes.
        Arrays.fill(frame, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode("Hello from DeepSDK", BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Luma index is row times 4208 plus column, so the code covers columns 700 to 1099
                // and rows 500 to 899.
                frame[(500 + y) * 4208 + 700 + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        Camera camera = ReflectionHelpers.getStaticField(CameraManager.class, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        // The sleep leaves time for the scan callback to print before the run ends.
        Thread.sleep(3000);
    }
}
