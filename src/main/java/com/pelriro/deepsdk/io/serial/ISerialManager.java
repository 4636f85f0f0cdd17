package com.pelriro.deepsdk.io.serial;

/**
 * @brief Interface for the serial communications protocol
 */
public interface ISerialManager {
    /**
     * @brief Open the serial port of Android
     * @param serialConfig serial port configuration
     * @return {@code true} if successful, {@code false} otherwise
     */
    boolean openSerialPort(SerialConfig serialConfig);
}
