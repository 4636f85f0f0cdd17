/*
 * Initialises the SDK and puts a full-screen camera view on the screen when it is created. On each
 * resume it restarts the camera and barcode scanning with a callback that prints each found value
 * with its format, a line for a frame without a code, or the error's message.
 */
package com.pelriro.deepsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;
import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;
import com.pelriro.deepsdk.view.CameraView;

import java.util.List;

/** An app's screen: a layout holding a CameraView that scans barcodes and prints what it finds. */
public class ExampleActivity extends Activity {
    private CameraView cameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeepSDK.getInstance().init(getApplicationContext());
        FrameLayout layout = new FrameLayout(this);
        cameraView = new CameraView(this);
        layout.addView(cameraView);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
        cameraView.startCamera();
        // A new callback is passed on every resume, and each result in a successful frame prints
        // its own line.
        cameraView.startScanBarcode(new ScanCallback() {
            @Override
            public void onScanSuccess(List<ScanResult> results) {
                for (ScanResult result : results) {
                    System.out.println("Scanned \"" + result.getRawValue() + "\", format " + result.getFormat());
                }
            }

            @Override
            public void onScanFailed() {
                System.out.println("No code in this frame");
            }

            @Override
            public void onScanError(Exception e) {
                System.out.println("Scan error: " + e.getMessage());
            }
        });
    }

    @Override
    protected void onPause() {
        // The view is paused before the activity's own onPause, the reverse of the order used in
        // onResume.
        cameraView.onPause();
        super.onPause();
    }
}
