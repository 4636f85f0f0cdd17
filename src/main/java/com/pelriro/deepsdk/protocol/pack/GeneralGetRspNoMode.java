/*
 * Parses a response laid out as a result byte followed by data, with no mode byte.
 */
package com.pelriro.deepsdk.protocol.pack;

import java.util.Arrays;

public class GeneralGetRspNoMode {
    public byte ret;
    public byte[] data;
    public byte[] bytes;

    public GeneralGetRspNoMode(byte[] bytes){
        // The raw input is kept regardless of length. With fewer than 2 bytes, ret stays 0 and
        // data stays null.
        this.bytes = bytes;
        if(bytes.length >= 2) {
            ret = bytes[0];
            data = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
    }

}
