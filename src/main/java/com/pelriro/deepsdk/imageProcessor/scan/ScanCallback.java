/*
 * Receives a scanner's outcome: decoded results, a scan with no code, or an exception.
 */
package com.pelriro.deepsdk.imageProcessor.scan;

import java.util.List;

public interface ScanCallback {
    void onScanSuccess(List<ScanResult> result);
    void onScanFailed();
    void onScanError(Exception e);
}
