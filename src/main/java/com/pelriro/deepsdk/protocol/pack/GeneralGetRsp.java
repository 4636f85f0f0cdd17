/*
 * Parses a get response laid out as a result byte, then a mode byte, then the data.
 */
package com.pelriro.deepsdk.protocol.pack;

import java.util.Arrays;

public class GeneralGetRsp {
    public byte ret;
    public byte mode;
    public byte[] data;
    public GeneralGetRsp(byte[] bytes){
        // Inputs shorter than 3 bytes leave ret and mode at 0 and data null. The data copy starts
        // at index 2.
        if(bytes.length >= 3) {
            ret = bytes[0];
            mode = bytes[1];
            data = Arrays.copyOfRange(bytes, 2, bytes.length);
        }
    }
}
