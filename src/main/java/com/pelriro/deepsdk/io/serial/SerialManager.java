/*
 * Opens a serial port through native code for one shared instance, which getInstance creates
 * lazily. The native library loads when the class initialises. openSerialPort keeps the
 * configuration it is given, then opens the port with it.
 */
package com.pelriro.deepsdk.io.serial;

import com.pelriro.deepsdk.common.Singleton;

public class SerialManager implements ISerialManager {
    public static final String TAG = SerialManager.class.getSimpleName();
    private static final Singleton<SerialManager> instance = new Singleton<SerialManager>() {
        @Override
        protected SerialManager create() {
            return new SerialManager();
        }
    };
    private SerialConfig serialConfig;

    static {
        // Loading happens in the static initialiser, so the native methods are bound before any
        // instance can call them.
        System.loadLibrary("deepsdk");
    }

    private SerialManager() {
    }

    public static SerialManager getInstance() {
        return instance.get();
    }

    private static native boolean nativeOpenSerial(String devPath, int baudRate, int dataBits, int stopBits, char parity);

    private static native boolean nativeSetRawMode(boolean rawMode);

    private static native byte[] nativeReadPort(int len);

    private static native void nativeWritePort(byte[] buf);

    private static native void nativeClosePort();

    @Override
    public boolean openSerialPort(SerialConfig serialConfig) {
        // The configuration is stored before the native open, so it is kept even when opening
        // fails.
        this.serialConfig = serialConfig;
        // Path, baud rate, data bits, stop bits and parity open the port; rawMode is then applied
        // to the opened port.
        return nativeOpenSerial(serialConfig.devPath, serialConfig.baudRate, serialConfig.dataBits,
                serialConfig.stopBits, serialConfig.parity) && nativeSetRawMode(serialConfig.rawMode);
    }
}
