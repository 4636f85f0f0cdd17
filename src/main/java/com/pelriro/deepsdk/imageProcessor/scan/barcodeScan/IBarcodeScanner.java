/*
 * Defines an ML Kit barcode detector: detectInImage starts a detection, onSuccess and onFailure
 * receive its outcome, and stop ends scanning.
 */
package com.pelriro.deepsdk.imageProcessor.scan.barcodeScan;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface IBarcodeScanner {
    void onSuccess(@NonNull List<Barcode> barcodes);

    void onFailure(@NonNull Exception e);

    Task<List<Barcode>> detectInImage(InputImage inputImage);

    void stop();
}
