/*
 * Decodes the codes in the image's luma plane with ZXing, all inside the Task, which runs its work
 * as soon as it is made. Flag 1 << i selects ZXING_FORMATS[i] and 0 selects all of them. When no
 * code is found, the result is an empty list.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ML Kit's barcode scanner (its decoder is Android-only): decodes every code in the
 * image's luma plane with ZXing, keeping to the formats it was made for.
 */
public class BarcodeScanner {
    private static final com.google.zxing.BarcodeFormat[] ZXING_FORMATS = {
            com.google.zxing.BarcodeFormat.CODE_128, com.google.zxing.BarcodeFormat.CODE_39,
            com.google.zxing.BarcodeFormat.CODE_93, com.google.zxing.BarcodeFormat.CODABAR,
            com.google.zxing.BarcodeFormat.DATA_MATRIX, com.google.zxing.BarcodeFormat.EAN_13,
            com.google.zxing.BarcodeFormat.EAN_8, com.google.zxing.BarcodeFormat.ITF,
            com.google.zxing.BarcodeFormat.QR_CODE, com.google.zxing.BarcodeFormat.UPC_A,
            com.google.zxing.BarcodeFormat.UPC_E, com.google.zxing.BarcodeFormat.PDF_417,
            com.google.zxing.BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    /** ML Kit's flag for ZXING_FORMATS[i] is 1 << i. */
    BarcodeScanner(int formats) {
        EnumSet<com.google.zxing.BarcodeFormat> wanted = EnumSet.noneOf(com.google.zxing.BarcodeFormat.class);
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (formats == 0 || (formats & (1 << i)) != 0) {
                wanted.add(ZXING_FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
    }

    public Task<List<Barcode>> process(InputImage image) {
        return new Task<>(() -> {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuma(),
                    image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            Result[] results;
            try {
                results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                        .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            } catch (NotFoundException e) {
                results = new Result[0];
            }
            List<Barcode> barcodes = new ArrayList<>();
            for (Result result : results) {
                ResultPoint[] resultPoints = result.getResultPoints();
                Point[] corners = new Point[resultPoints.length];
                for (int i = 0; i < corners.length; i++) {
                    corners[i] = new Point((int) resultPoints[i].getX(), (int) resultPoints[i].getY());
                }
                int format = 1 << java.util.Arrays.asList(ZXING_FORMATS).indexOf(result.getBarcodeFormat());
                barcodes.add(new Barcode(result.getText(), format, corners));
            }
            return barcodes;
        });
    }
}
