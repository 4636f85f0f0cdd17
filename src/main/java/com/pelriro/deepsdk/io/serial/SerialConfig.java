/*
 * Holds the settings needed to open one serial device: path, baud rate, data bits, stop bits,
 * parity and raw mode. The public constructor sets all six fields at once.
 */
package com.pelriro.deepsdk.io.serial;

public class SerialConfig {
    public String devPath;
    public int baudRate;
    public int dataBits;
    public int stopBits;
    public char parity;
    /**
     * openSerialPort puts the opened port in raw mode when this is true.
     */
    public boolean rawMode;

    private SerialConfig() {
    }

    public SerialConfig(String devPath, int baudRate, int dataBits, int stopBits, char parity, boolean rawMode) {
        this.devPath = devPath;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.rawMode = rawMode;
    }

}
