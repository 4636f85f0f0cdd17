/*
 * Drives CameraView under Robolectric with a shadowed legacy camera, feeding synthetic NV21 frames
 * through Frames.send. Each test checks what one feature hands to its callback: one-shot frame
 * crops at the saved offset, calibration from a QR code, barcode scanning, frame-rate counts, ID
 * numbers read in the mask area, and error reporting and release. Every test gets a fresh view,
 * started in setUp and paused in tearDown. Results arrive asynchronously into futures or
 * concurrent lists, and Frames.settle keeps one frame's work apart from the next check.
 */
package com.pelriro.deepsdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.Frames;
import com.pelriro.deepsdk.R;
import com.pelriro.deepsdk.camera.CameraManager;
import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;
import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;
import com.pelriro.deepsdk.shadows.ShadowLegacyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    /**
     * Thread names passed to Frames.settle, which lets one frame's work end before the next frame
     * or assertion.
     */
    private static final String[] PIPELINE = {"CameraHelper", "ScanThread"};
    private CameraView cameraView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeepSDK.getInstance().init(activity.getApplicationContext());
        cameraView = new CameraView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(cameraView);
        cameraView.onResume();
        // The fake holder never reports a surface on its own, so its callbacks are told one was
        // created before the camera starts.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) cameraView.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        cameraView.startCamera();
    }

    @After
    public void tearDown() {
        cameraView.onPause();
    }

    /**
     * Gives row `row` of a 1920-wide crop whose corner sits at dx, dy in a Frames.WIDTH-wide luma
     * plane; for dx 777, dy 1001, row 7 it copies from 1008 * WIDTH + 777.
     */
    private static byte[] window(byte[] frame, int dx, int dy, int row) {
        byte[] line = new byte[1920];
        System.arraycopy(frame, (dy + row) * Frames.WIDTH + dx, line, 0, 1920);
        return line;
    }

    @Test
    public void getFrameOnceGivesTheCropWindowAtTheSavedOffset() throws Exception {
        byte[] frame = Frames.nv21(true);
        CompletableFuture<byte[]> first = new CompletableFuture<>();
        cameraView.getFrameOnce(first::complete);
        Frames.send(frame);
        byte[] out = first.get(10, TimeUnit.SECONDS);
        // 1920 * 1440 luma bytes plus half as many chroma bytes, 4,147,200 in all: the NV21 size
        // of the crop, not of the full frame.
        assertEquals(1920 * 1440 * 3 / 2, out.length);
        // At offset 0, 0 the crop's first and last luma rows are the frame's rows 0 and 1439,
        // starting at column 0.
        assertArrayEquals(window(frame, 0, 0, 0), java.util.Arrays.copyOfRange(out, 0, 1920));
        assertArrayEquals(window(frame, 0, 0, 1439), java.util.Arrays.copyOfRange(out, 1439 * 1920, 1440 * 1920));
        // the listener clears the one-shot request after handing the frame on, so the next one
        // is asked for only once that frame's work has ended
        Frames.settle(PIPELINE);

        cameraView.updateCameraCropOffset(777, 1001);
        assertEquals(777, cameraView.getCameraCropDx());
        assertEquals(1001, cameraView.getCameraCropDy());
        CompletableFuture<byte[]> second = new CompletableFuture<>();
        cameraView.getFrameOnce(second::complete);
        Frames.send(frame);
        out = second.get(10, TimeUnit.SECONDS);
        // Row 7 of the new crop is frame row 1008 starting at column 777, which shows the saved
        // offset was applied.
        assertArrayEquals(window(frame, 777, 1001, 7), java.util.Arrays.copyOfRange(out, 7 * 1920, 8 * 1920));
    }

    @Test
    public void calibrationEndsOnlyOnTheCalibrationCodeInRange() throws Exception {
        CompletableFuture<int[]> result = new CompletableFuture<>();
        cameraView.startCalibration((dx, dy) -> result.complete(new int[]{dx, dy}));
        // Neither a QR code with other text nor the calibration code at 300, 300 ends calibration;
        // only the later one at 2104, 1560 does.
        Frames.send(Frames.draw(Frames.nv21(false), Frames.WIDTH, BarcodeFormat.QR_CODE, "Other", 2104, 1560));
        Frames.settle(PIPELINE);
        Frames.send(Frames.draw(Frames.nv21(false), Frames.WIDTH, BarcodeFormat.QR_CODE, "PelriRoCalibration", 300, 300));
        Frames.settle(PIPELINE);
        assertFalse(result.isDone());

        Frames.send(Frames.draw(Frames.nv21(false), Frames.WIDTH, BarcodeFormat.QR_CODE, "PelriRoCalibration", 2104, 1560));
        int[] point = result.get(20, TimeUnit.SECONDS);
        int dx = point[0], dy = point[1];
        // 1144 and 840 are 2104 - 960 and 1560 - 720, that is half of the 1920 by 1440 crop taken
        // off each coordinate, within 10 pixels either way; the result also becomes the saved
        // offset and turns cropping on.
        assertTrue(Math.abs(dx - 1144) < 10 && Math.abs(dy - 840) < 10);
        assertEquals(dx, cameraView.getCameraCropDx());
        assertEquals(dy, cameraView.getCameraCropDy());
        assertTrue(CameraManager.getInstance().getCameraConfig().ifEnableCrop());
    }

    @Test
    public void scanBarcodeReportsCodesInTheCropWindowUntilStopped() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        cameraView.startScanBarcode(new ScanCallback() {
            @Override
            public void onScanSuccess(List<ScanResult> result) {
                events.add(result.get(0).getRawValue() + "/" + result.get(0).getFormat());
            }

            @Override
            public void onScanFailed() {
                events.add("failed");
            }

            @Override
            public void onScanError(Exception e) {
                events.add("error");
            }
        });
        Frames.send(Frames.draw(Frames.nv21(false), Frames.WIDTH, BarcodeFormat.CODE_128, "DEEP-128", 960, 720));
        Frames.settle(PIPELINE);
        Frames.send(Frames.nv21(false));
        Frames.settle(PIPELINE);
        // The /1 is the flag BarcodeScanner gives CODE_128, 1 << 0; the blank frame that follows
        // is reported as a failed scan.
        assertEquals(List.of("DEEP-128/1", "failed"), events);

        cameraView.stopScanBarcode();
        Frames.send(Frames.draw(Frames.nv21(false), Frames.WIDTH, BarcodeFormat.CODE_128, "DEEP-128", 960, 720));
        Frames.settle(PIPELINE);
        // After stopScanBarcode, the same code adds no event.
        assertEquals(2, events.size());
    }

    /** A camera that refuses its parameters, as one does when asked for a size it lacks. */
    @Implements(Camera.class)
    public static class RefusingCamera extends ShadowLegacyCamera {
        /**
         * Every setParameters call throws, so each step that configures the camera fails.
         */
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            throw new RuntimeException("setParameters failed");
        }
    }

    @Test
    @Config(shadows = RefusingCamera.class)
    public void aCameraThatRefusesItsSizesIsReportedAsAnError() {
        List<Integer> errors = new ArrayList<>();
        cameraView.setErrorCallback(errors::add);
        cameraView.startCamera();
        cameraView.startCalibration((dx, dy) -> { });
        // startCamera and startCalibration each report CAMERA_ERROR_UNKNOWN once; the start in
        // setUp came before the callback was set, so it is not counted.
        assertEquals(List.of(Camera.CAMERA_ERROR_UNKNOWN, Camera.CAMERA_ERROR_UNKNOWN), errors);
    }

    @Test
    public void fpsListenerCountsFramesUntilStopped() throws Exception {
        List<Integer> counts = new CopyOnWriteArrayList<>();
        cameraView.startFpsListener((fps, avg) -> counts.add(fps));
        for (int i = 0; i < 3; i++) {
            Frames.send(new byte[Frames.WIDTH * Frames.HEIGHT * 3 / 2]);
            Thread.sleep(100); // clear of the first second's report, made as the first frame comes
        }
        Thread.sleep(1500);
        // Each of the three frames is counted once across the per-second reports, whichever report
        // it falls in.
        assertEquals(3, counts.stream().mapToInt(Integer::intValue).sum());
        cameraView.stopFpsListener();
        int seen = counts.size();
        Thread.sleep(1500);
        assertEquals(seen, counts.size());
    }

    @Test
    public void idCardNumberInTheMaskedAreaReachesTheCallback() throws Exception {
        cameraView.enableMask();
        cameraView.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        cameraView.layout(0, 0, 960, 720);
        cameraView.updateCameraCropOffset(400, 300);
        android.graphics.Rect number = ((MaskView) cameraView.findViewById(R.id.maskView)).getNumberRect();
        // CameraView scales the mask's rectangle onto the 1920-wide crop: twice for a 960-wide mask
        int left = 400 + number.left * 2, top = 300 + number.top * 2;
        int width = number.width() * 2, height = number.height() * 2;
        // Both frames print text at the same place over the mask's number area; only the second
        // one is an ID number.
        byte[] other = Frames.print(Frames.nv21(false), Frames.WIDTH, Frames.text("HELLO WORLD", width, height), left, top);
        byte[] card = Frames.print(Frames.nv21(false), Frames.WIDTH, Frames.text("11010519491231002X", width, height), left, top);

        List<String> ids = new CopyOnWriteArrayList<>();
        cameraView.startDetectIdCard(idInfo -> ids.add(idInfo.getId()));
        Frames.send(other);
        // The card frame is resent every 200 ms, up to 100 times, until a first ID arrives.
        for (int i = 0; i < 100 && ids.isEmpty(); i++) {
            Frames.send(card);
            Thread.sleep(200);
        }
        // The extra second lets frames still being read finish, so the check that every ID is the
        // card's number covers them too; the HELLO WORLD frame must have given none.
        Thread.sleep(1000);
        assertTrue(ids.size() > 0);
        assertTrue(ids.stream().allMatch("11010519491231002X"::equals));

        cameraView.stopDetectIdCard();
        // Lets work that started before the stop finish, so the count taken next is settled.
        Thread.sleep(1000);
        int seen = ids.size();
        Frames.send(card);
        Frames.settle(PIPELINE);
        Thread.sleep(1000);
        assertEquals(seen, ids.size());
    }

    @Test
    public void renderMaskModesErrorsAndRelease() throws Exception {
        View surfaceView = cameraView.findViewById(R.id.surfaceView);
        MaskView maskView = cameraView.findViewById(R.id.maskView);
        cameraView.enableRender();
        assertEquals(1f, surfaceView.getAlpha(), 0f);
        cameraView.disableRender();
        assertEquals(0f, surfaceView.getAlpha(), 0f);
        cameraView.enableMask();
        assertEquals(View.VISIBLE, maskView.getVisibility());
        cameraView.disableMask();
        assertEquals(View.GONE, maskView.getVisibility());
        cameraView.startDetectIdCard(idInfo -> { });
        // The mask's drawType, read by reflection, follows the ID detection mode.
        assertEquals(CameraView.DETECT_ID, (int) ReflectionHelpers.getField(maskView, "drawType"));
        cameraView.stopDetectIdCard();
        assertEquals(CameraView.NONE, (int) ReflectionHelpers.getField(maskView, "drawType"));

        CompletableFuture<Integer> error = new CompletableFuture<>();
        cameraView.setErrorCallback(error::complete);
        Camera camera = ReflectionHelpers.getStaticField(CameraManager.class, "camera");
        ((Camera.ErrorCallback) ReflectionHelpers.getField(camera, "mErrorCallback")).onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);
        assertEquals(Camera.CAMERA_ERROR_SERVER_DIED, (int) error.get(1, TimeUnit.SECONDS));

        DeepSDK.getInstance().enableAutoFocusTof();
        Object tofManager = ReflectionHelpers.getField(DeepSDK.getInstance(), "tofManager");
        Thread reader = ReflectionHelpers.getField(tofManager, "readThread");
        // enableAutoFocusTof starts the read thread; onPause must end it within 2 seconds and
        // release the camera.
        assertTrue(reader.isAlive());
        cameraView.onPause();
        reader.join(2000);
        assertFalse(reader.isAlive());
        assertTrue(shadowOf(camera).isReleased());
    }
}
