/*
 * Reads distance frames from a CH34x UART in a loop and turns each valid one into a focus value
 * posted to the handler. A frame is kept only if it is exactly 10 bytes, starts 0x5A 0x5A, carries
 * 0x18 0x04 as bytes 2 and 3, has 0 in byte 8 and has a matching checksum in byte 9. start()
 * clears the stop flag before the thread runs, and exit() sets it so the loop ends at its next
 * check.
 */
package com.pelriro.deepsdk.camera;

import android.os.Handler;
import android.util.Log;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

public class TofReadThread extends Thread {
    private final CH34xUARTDriver driver;
    private final Handler handler;
    public static final int FOCUS = 0x00;
    public static final String TAG = TofReadThread.class.getSimpleName();
    private volatile boolean stopRequested;

    public TofReadThread(CH34xUARTDriver driver, Handler handler) {
        this.driver = driver;
        this.handler = handler;
    }

    /**
     * Interpolates linearly between table entries spaced 100 distance units apart. For deep=250:
     * division=1, remainder=50, so 735 - 0.5*(735-623) = 679. Below 100 the result is 1023, and
     * from 1400 up it is 435.
     */
    private static int mapDeepToFocus(int deep) {
        int[] deepFocusMap = {1023, 735, 623, 576, 517, 500, 488, 476, 464, 459, 453, 447, 441, 435};
        int division = deep / 100 - 1;
        int remainder = deep % 100;
        if (division < 0) {
            return deepFocusMap[0];
        }
        if (division >= deepFocusMap.length - 1) {
            return deepFocusMap[deepFocusMap.length - 1];
        }
        return (int) (deepFocusMap[division] - remainder / 100F * (deepFocusMap[division] - deepFocusMap[division + 1]));
    }
    @Override
    public synchronized void start() {
        stopRequested = false;
        super.start();
    }

    public synchronized void exit() {
        stopRequested = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (!stopRequested) {
            int len = driver.ReadData(buffer, 4096);
            // A read of any other length is dropped whole, so a frame split across two reads is
            // lost.
            if (len == 10) {
                // check header and checksum
                if (buffer[0] != 0x5A || buffer[1] != 0x5A || buffer[8] != 0) {
                    continue;
                }
                if (!(buffer[2] == 0x18 && buffer[3] == 0x04)) {
                    continue;
                }
                int checksum = 0;
                // Sums bytes 0 to 8 as unsigned values; only the low byte is compared, cast to
                // byte so its sign matches buffer[9].
                for (int i = 0; i < len - 1; i++) {
                    checksum += (buffer[i] < 0) ? (buffer[i] + 256) : buffer[i];
                }
                if ((byte) (checksum & 0x00FF) != buffer[9]) {
                    continue;
                }
                // distance is big-endian in bytes 4 and 5
                int deep = 0;
                if (buffer[4] < 0) {
                    deep = (buffer[4] + 256) * 256;
                } else {
                    deep = buffer[4] * 256;
                }
                if (buffer[5] < 0) {
                    deep += buffer[5] + 256;
                } else {
                    deep += buffer[5];
                }
                // These two readings are logged and dropped instead of mapped.
                if (deep == 65300 || deep == 65500) {
                    Log.i(TAG, "run: invalid deep");
                    continue;
                }
                int focus = mapDeepToFocus(deep);
                // arg1 carries the focus value and arg2 the raw distance.
                handler.obtainMessage(FOCUS, focus, deep).sendToTarget();
            }
        }
    }
}
