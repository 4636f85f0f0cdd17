/*
 * Get request whose whole payload is the single mode byte.
 */
package com.pelriro.deepsdk.protocol.pack;

public class GeneralGetReq {
    public byte mode;
    public GeneralGetReq(byte mode){
        this.mode = mode;
    }

    public byte[] toBytes(){
        return new byte[]{mode};
    }
}
