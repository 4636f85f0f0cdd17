/*
 * Hosts the camera preview surface and a mask overlay, and routes each camera frame from the
 * DeepSDK singleton to a one-shot frame consumer, a barcode scanner and OCR-based ID detection.
 * Work starts through startCamera or startCalibration, which build a CameraConfig; scanning and ID
 * detection then derive an ImageInfo from that config, and frames are ignored until it exists.
 * Calibration opens the camera with cropping off and scans for a calibration barcode. Its centre
 * becomes an offset, and the camera is restarted through startCamera. The cameraStarted flag, the
 * per-feature enable flags and an atomic mode that is mirrored into the mask's draw type are
 * shared across all these paths.
 */
package com.pelriro.deepsdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.R;
import com.pelriro.deepsdk.camera.CameraConfig;
import com.pelriro.deepsdk.camera.CropParam;
import com.pelriro.deepsdk.camera.DefaultParam;
import com.pelriro.deepsdk.camera.FpsCounter;
import com.pelriro.deepsdk.imageProcessor.ocrlibrary.IdInfo;
import com.pelriro.deepsdk.imageProcessor.ocrlibrary.OcrEngine;
import com.pelriro.deepsdk.imageProcessor.ocrlibrary.TextBlock;
import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;
import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;
import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.BarcodeScanner;
import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.ImageInfo;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Mode constants are passed straight to MaskView.setDrawType, so their values double as the
 * overlay's draw types.
 */
public class CameraView extends FrameLayout {
  public static final String TAG = CameraView.class.getSimpleName();
  public static final int NONE = 0;
  public static final int SCAN_BARCODE = 1;
  public static final int CALIBRATE = 2;
  public static final int DETECT_ID = 3;
  private SurfaceView surfaceView;
  private MaskView maskView;

  private boolean cameraStarted;
  private FpsCounter fpsCounter;
  private boolean fpsEnabled;
  private BiConsumer<Integer, Float> fpsCallback;
  private Consumer<byte[]> frameCallback;

  private boolean barcodeEnabled;
  private BarcodeScanner barcodeScanner;
  private ScanCallback scanCallback;

  private boolean idDetectEnabled;
  private OcrEngine ocrEngine;
  private Consumer<IdInfo> idCallback;

  private BiConsumer<Integer, Integer> calibrationCallback;

  /* Camera */
  private CameraConfig cameraConfig;
  /**
   * Describes the frames the scanners receive. It is shared by barcode and ID detection, so
   * clearing it in stopScanBarcode also stops ID detection from processing frames.
   */
  private ImageInfo imageInfo;

  private AtomicInteger mode;

  public CameraView(Context context) {
    super(context, null);
    initView();
  }

  public CameraView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  private void initView() {
    View root =
        LayoutInflater.from(getContext()).inflate(R.layout.camera_view_layout, this);
    surfaceView = root.findViewById(R.id.surfaceView);
    surfaceView.getHolder().addCallback(surfaceCallback);
    // The surface starts fully transparent; enableRender makes it visible.
    surfaceView.setAlpha(0f);
    maskView = root.findViewById(R.id.maskView);
    maskView.bringToFront();

    disableMask();

    cameraStarted = false;
    fpsEnabled = false;
    barcodeEnabled = false;
    idDetectEnabled = false;

    mode = new AtomicInteger(NONE);
  }

  /**
   * Resets the mode and the started flag before stopping the SDK preview, so the frame listener
   * and preview callback drop any frames that are still arriving.
   */
  private void stopCameraPreview() {
    setMode(NONE);
    cameraStarted = false;
    DeepSDK.getInstance().stopPreview();
  }

  @Override
  protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Wipes the surface to transparent so the last rendered frame does not stay visible after
   * rendering is turned off; does nothing if no canvas can be locked.
   */
  public void clearSurface() {
    Canvas canvas = surfaceView.getHolder().lockCanvas(null);
    if (canvas != null) {
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      surfaceView.getHolder().unlockCanvasAndPost(canvas);
    }
  }

  public void enableRender() {
    DeepSDK.getInstance().enableRender();
    surfaceView.setAlpha(1f);
  }

  public void disableRender() {
    DeepSDK.getInstance().disableRender();
    surfaceView.setAlpha(0f);
    clearSurface();
  }

  public void onResume() {
    maskView.bringToFront();
    surfaceView.getHolder().addCallback(surfaceCallback);
    DeepSDK.getInstance().addViewId(this.getId());
  }

  /**
   * Detaches the surface callback, stops the preview and stops any FPS counter or scanner that
   * already exists. All user callbacks are then cleared, so they must be registered again after
   * onResume.
   */
  public void onPause() {
    surfaceView.getHolder().removeCallback(surfaceCallback);
    stopCameraPreview();

    DeepSDK.getInstance().removeViewId(this.getId());

    getFpsCounter().ifPresent(FpsCounter::stop);
    getBarcodeScanner().ifPresent(BarcodeScanner::stop);

    setMode(NONE);

    frameCallback = null;
    fpsCallback = null;
    scanCallback = null;
    idCallback = null;
  }

  private final SurfaceHolder.Callback surfaceCallback =
      new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
          // Frames are handled only while cameraStarted is true. The one-shot frame consumer gets
          // the backing array and is then cleared, so getFrameOnce delivers at most one frame.
          // array() needs an array-backed buffer.
          DeepSDK.getInstance().setCameraDataListener(byteBuffer -> {
            if (cameraStarted) {
              getFrameCallback().ifPresent(callback -> callback.accept(byteBuffer.array()));
              frameCallback = null;
              if (barcodeEnabled) {
                processBarcodeFrame(byteBuffer);
              }
              if (idDetectEnabled) {
                detectIdCardFrame(byteBuffer);
              }
            }
          });
          DeepSDK.getInstance().onSurfaceCreated(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
          if (holder.getSurface() != null) {
            DeepSDK.getInstance().onSurfaceChanged(holder.getSurface());
          }
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
          // Unregistering here stops frames from reaching this view once the surface is gone.
          DeepSDK.getInstance().setCameraDataListener(null);
        }
      };

  /**
   * Passes each preview frame to the SDK, returns the buffer to it for reuse and counts the frame
   * for FPS. Frames that arrive while the camera is not marked started are skipped.
   */
  private class PreviewFrameCallback implements Camera.PreviewCallback {
    @Override
    public void onPreviewFrame(byte[] previewFrame, Camera camera) {
      if (cameraStarted) {
        DeepSDK.getInstance().processImage(previewFrame);
        DeepSDK.getInstance().recyclePreviewBytes(previewFrame);
        getFpsCounter().ifPresent(FpsCounter::count);
      }
    }
  }

  private class CameraErrorCallback implements Camera.ErrorCallback {
    @Override
    public void onError(int error, Camera camera) {
      getCameraErrorCallback().ifPresent(callback -> callback.accept(error));
    }
  }

  /**
   * Frames are dropped until updateImageInfo has run, and again after stopScanBarcode clears
   * imageInfo.
   */
  private void processBarcodeFrame(ByteBuffer byteBuffer) {
    if (imageInfo == null) return;
    barcodeScanner.processByteBuffer(byteBuffer, imageInfo);
  }

  /**
   * Maps a rectangle from mask-view pixels to crop-image pixels using the ratio of CROP_WIDTH to
   * the mask's measured width, so the mask must already be measured. With a ratio of 2,
   * (10,20,110,70) becomes (20,40,220,140). Right and bottom come from the scaled origin plus the
   * scaled size, not from scaling the far edges.
   */
  private Rect scaleNumberRect(Rect rect) {
    float ratio = (float) DefaultParam.CROP_WIDTH / maskView.getMeasuredWidth();
    int left = (int) (rect.left * ratio);
    int right = (int) (left + rect.width() * ratio);
    int top = (int) (rect.top * ratio);
    int bottom = (int) (top + rect.height() * ratio);
    Log.e(TAG, String.format("getResizedRect: left:%d,top:%d,right:%d,bottom:%d", left, top, right, bottom));

    return new Rect(left, top, right, bottom);
  }

  /**
   * Frames are skipped while the engine reports a detection in progress. The bytes and a fresh
   * IdInfo are captured before the work is posted to the SDK's runnable queue. The callback fires
   * once for every text block that setId accepts, so one frame can report more than once.
   */
  private void detectIdCardFrame(ByteBuffer byteBuffer) {
    if (ocrEngine == null) {
      ocrEngine = new OcrEngine(DeepSDK.getInstance().getApplicationContext());
    }
    if (ocrEngine.isDetecting()) return;
    if (imageInfo == null) return;

    byte[] bytes = byteBuffer.array();
    IdInfo idInfo = new IdInfo();
    DeepSDK.getInstance().postRunnable(() -> {
      getOcrEngine()
          .flatMap(ocrEngine -> ocrEngine.detectBytesCrop(bytes, imageInfo, scaleNumberRect(maskView.getNumberRect())))
          .ifPresent(ocrResult -> {
            for (TextBlock block : ocrResult.getTextBlocks()) {
              if (idInfo.setId(block.getText())) {
                getIdCallback().ifPresent(callback -> callback.accept(idInfo));
              }
            }
          });
    });
  }

  public void getFrameOnce(Consumer<byte[]> frameCallback) {
    this.frameCallback = frameCallback;
  }

  /**
   * Requires cameraConfig from startCamera or startCalibration, because updateImageInfo reads it.
   */
  public void startDetectIdCard(Consumer<IdInfo> idCallback) {
    setMode(DETECT_ID);
    updateImageInfo();
    this.idCallback = idCallback;
    idDetectEnabled = true;
  }

  public void stopDetectIdCard() {
    setMode(NONE);
    this.idCallback = null;
    idDetectEnabled = false;
  }

  private Optional<Consumer<IdInfo>> getIdCallback() {
    return Optional.ofNullable(this.idCallback);
  }

  /**
   * Enabling first means getFpsCounter creates the counter if needed before it receives the
   * callback.
   */
  public void startFpsListener(@NonNull BiConsumer<Integer, Float> fpsCallback) {
    this.fpsCallback = fpsCallback;
    fpsEnabled = true;
    getFpsCounter().ifPresent(fpsCounter -> fpsCounter.setFpsCallback(this.fpsCallback));
  }

  public void stopFpsListener() {
    fpsEnabled = false;
    fpsCallback = null;
    getFpsCounter().ifPresent(FpsCounter::stop);
  }

  @Deprecated
  public void enableScanBarcode(@NonNull ScanCallback scanCallback) {
    startScanBarcode(scanCallback);
  }

  /**
   * CALIBRATE is kept so that calibration, which calls this method, keeps its overlay. The enable
   * flag is set before getBarcodeScanner so that the scanner is created lazily. Like ID detection,
   * this needs cameraConfig to be set.
   */
  public void startScanBarcode(@NonNull ScanCallback scanCallback) {
    if (getMode() != CALIBRATE) {
      setMode(SCAN_BARCODE);
    }
    barcodeEnabled = true;
    updateImageInfo();

    this.scanCallback = scanCallback;
    getBarcodeScanner()
        .ifPresent(
            barcodeScanner -> {
              barcodeScanner.setScanCallback(this.scanCallback);
              barcodeScanner.start();
            });
  }

  /**
   * A cropped stream is described as YV12 at the crop size. Otherwise it is NV21 at the full
   * preview size. Rotation is always 0.
   */
  private void updateImageInfo() {
    if (cameraConfig.ifEnableCrop()) {
      CropParam cropParam = cameraConfig.getCropParam();
      imageInfo = new ImageInfo(cropParam.getW(), cropParam.getH(), 0, ImageFormat.YV12);
    } else {
      imageInfo =
          new ImageInfo(
              cameraConfig.getPreviewSize().getWidth(),
              cameraConfig.getPreviewSize().getHeight(),
              0,
              ImageFormat.NV21);
    }
  }

  @Deprecated
  public void disableScanBarcode() {
    stopScanBarcode();
  }

  /**
   * Keeps the local crop parameters and the SDK's crop offset in step; getCameraCropDx and
   * getCameraCropDy read back the local copy.
   */
  public synchronized void updateCameraCropOffset(int dx, int dy) {
    cameraConfig.setCropOffset(dx, dy);
    DeepSDK.getInstance().updateCropOffset(dx, dy);
  }

  public int getCameraCropDx() {
    return cameraConfig.getCropParam().getDx();
  }

  public int getCameraCropDy() {
    return cameraConfig.getCropParam().getDy();
  }

  @Deprecated
  public void enableAutoFocus() {
    DeepSDK.getInstance().enableAutoFocus();
  }

  /**
   * Also nulls imageInfo, which halts ID detection frames as well until updateImageInfo runs
   * again.
   */
  public void stopScanBarcode() {
    setMode(NONE);
    barcodeEnabled = false;
    scanCallback = null;
    getBarcodeScanner().ifPresent(BarcodeScanner::stop);
    imageInfo = null;
  }

  @Deprecated
  public void disableAutoFocus() {
    DeepSDK.getInstance().disableAutoFocus();
  }

  public void enableAutoFocusTof() {
    DeepSDK.getInstance().enableAutoFocusTof();
  }

  public void disableAutoFocusTof() {
    DeepSDK.getInstance().disableAutoFocusTof();
  }

  public void enableMask() {
    maskView.setVisibility(View.VISIBLE);
  }

  public void disableMask() {
    maskView.setVisibility(View.GONE);
  }

  /**
   * Stops FPS, scanning and ID detection before the preview. Because each stop disables its flag
   * first, the getters do not create new helper objects during shutdown.
   */
  public void stop() {
    stopFpsListener();
    stopScanBarcode();
    stopDetectIdCard();
    stopCameraPreview();
    setMode(NONE);
  }

  /**
   * Creates the counter only while FPS is enabled. When disabled it returns whatever counter
   * already exists, or empty, so stopping never allocates one.
   */
  private Optional<FpsCounter> getFpsCounter() {
    if (fpsEnabled) {
      if (fpsCounter == null) {
        fpsCounter = new FpsCounter();
      }
      return Optional.of(fpsCounter);
    } else {
      return Optional.ofNullable(fpsCounter);
    }
  }

  /**
   * Same lazy pattern as getFpsCounter: a scanner is created only while barcode scanning is
   * enabled.
   */
  private Optional<BarcodeScanner> getBarcodeScanner() {
    if (barcodeEnabled) {
      if (barcodeScanner == null) {
        barcodeScanner = new BarcodeScanner();
      }
      return Optional.of(barcodeScanner);
    } else {
      return Optional.ofNullable(barcodeScanner);
    }
  }

  /**
   * Same lazy pattern, keyed on idDetectEnabled; the engine is built with the SDK's application
   * context.
   */
  private Optional<OcrEngine> getOcrEngine() {
    if (idDetectEnabled) {
      if (ocrEngine == null) {
        ocrEngine = new OcrEngine(DeepSDK.getInstance().getApplicationContext());
      }
      return Optional.of(ocrEngine);
    } else {
      return Optional.ofNullable(ocrEngine);
    }
  }

  private Optional<BiConsumer<Integer, Integer>> getCalibrationCallback() {
    return Optional.ofNullable(calibrationCallback);
  }

  private Optional<Consumer<byte[]>> getFrameCallback() {
    return Optional.ofNullable(frameCallback);
  }

  /**
   * Tears down preview, rendering, scanning and ID detection, then opens the camera with cropping
   * disabled so the barcode can be found anywhere in the full frame. The config goes through
   * setCamera, whereas startCamera uses setAndSaveCameraConfig.
   */
  public void startCalibration(BiConsumer<Integer, Integer> calibrationCallback) {
    this.calibrationCallback = calibrationCallback;
    stopCameraPreview();
    /* Render */
    disableRender();

    /* Stop scanner */
    stopScanBarcode();
    stopDetectIdCard();

    /* Camera */
    cameraConfig =
        new CameraConfig.Builder()
            .previewSize(DefaultParam.CAM_WIDTH, DefaultParam.CAM_HEIGHT)
            .pictureSize(DefaultParam.CAM_WIDTH, DefaultParam.CAM_HEIGHT)
            .cropParam(new CropParam(false))
            .previewCallback(new PreviewFrameCallback())
            .errorCallback(new CameraErrorCallback())
            .build();

    try {
      DeepSDK.getInstance().openCamera();
      DeepSDK.getInstance().setCamera(cameraConfig);
      DeepSDK.getInstance().startPreview();
    } catch (Exception e) {
      e.printStackTrace();
      cameraStarted = false;
      // Any failure while opening or starting the camera is reported as CAMERA_ERROR_UNKNOWN,
      // whatever exception was thrown.
      getCameraErrorCallback().ifPresent(it -> it.accept(Camera.CAMERA_ERROR_UNKNOWN));
      return;
    }
    // cameraStarted is set only after the preview starts. A failure goes to the error callback
    // and returns early, and scanning never begins.
    cameraStarted = true;

    /* Barcode scanner */
    setMode(CALIBRATE);
    startScanBarcode(calibrationScanCallback);
  }

  private int getMode() {
    return mode.get();
  }

  /**
   * Every mode change also updates the mask, so the overlay always reflects the current mode.
   */
  private void setMode(int mode) {
    this.mode.set(mode);
    maskView.setDrawType(mode);
  }

  private final ScanCallback calibrationScanCallback =
      new ScanCallback() {
        @Override
        public void onScanError(Exception e) {
          Log.e(TAG, "onError: " + e);
        }

        @Override
        public void onScanFailed() {
        }

        // Only results whose raw value is "PelriRoCalibration" count, and nothing happens without
        // a calibration callback. When the computed point is valid, scanning stops, the camera
        // restarts with the SDK's crop parameters, and the callback receives the offset.
        @Override
        public void onScanSuccess(List<ScanResult> scanResultList) {
          getCalibrationCallback().ifPresent(calibrationCallback -> {
            for (ScanResult scanResult: scanResultList) {
              if ("PelriRoCalibration".equals(scanResult.getRawValue())) {
                Point point = computeCalibrationPoint(scanResult);
                if (point.x != -1 && point.y != -1) {
                  stopScanBarcode();
                  startCamera();
                  calibrationCallback.accept(point.x, point.y);
                }
              }
            }
          });
        }
      };

  /**
   * Each coordinate is the camera dimension minus the box centre (integer-halved edge sum), minus
   * a fixed amount. A box with left 100 and right 300 has centre 200, so dx = CAM_WIDTH - 200 -
   * 960. In-range points (x 0..2288, y 0..1680 inclusive) are also sent to finishCalibrate;
   * out-of-range points return (-1,-1) without calling it.
   */
  private Point computeCalibrationPoint(ScanResult scanResult) {
    Rect rect = scanResult.getBoundingBox();
    int dx = (DefaultParam.CAM_WIDTH - (rect.left + rect.right) / 2) - 960;
    int dy = (DefaultParam.CAM_HEIGHT - (rect.top + rect.bottom) / 2) - 720;
    Point point = new Point(dx, dy);
    if (point.x < 0 || point.x > 2288 || point.y < 0 || point.y > 1680) {
      return new Point(-1, -1);
    } else {
      DeepSDK.getInstance().finishCalibrate(point.x, point.y);
      return point;
    }
  }

  private IntConsumer cameraErrorCallback;

  public void setErrorCallback(IntConsumer cameraErrorCallback) {
    this.cameraErrorCallback = cameraErrorCallback;
  }

  private Optional<IntConsumer> getCameraErrorCallback() {
    return Optional.ofNullable(this.cameraErrorCallback);
  }

  /**
   * Builds a config using the SDK's stored crop parameters, or the default ones if none are
   * stored. cameraStarted is set only after the preview starts; on failure the error callback is
   * invoked and the method returns early.
   */
  public void startCamera() {
    setMode(NONE);
    stopCameraPreview();
    cameraConfig =
        new CameraConfig.Builder()
            .previewSize(DefaultParam.CAM_WIDTH, DefaultParam.CAM_HEIGHT)
            .pictureSize(DefaultParam.CAM_WIDTH, DefaultParam.CAM_HEIGHT)
            .cropParam(
                DeepSDK.getInstance().getCropParam().orElse(CropParam.getDefaultCropParam()))
            .previewCallback(new PreviewFrameCallback())
            .errorCallback(new CameraErrorCallback())
            .build();

    try {
      DeepSDK.getInstance().openCamera();
      DeepSDK.getInstance().setAndSaveCameraConfig(cameraConfig);
      DeepSDK.getInstance().startPreview();
    } catch (Exception e) {
      e.printStackTrace();
      cameraStarted = false;
      getCameraErrorCallback().ifPresent(it -> it.accept(Camera.CAMERA_ERROR_UNKNOWN));
      return;
    }
    cameraStarted = true;
  }
}
