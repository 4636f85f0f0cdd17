/*
 * Set request packed as the mode byte followed by the optional data bytes.
 */
package com.pelriro.deepsdk.protocol.pack;

public class GeneralSetReq {
    public byte mode;
    public byte[] data;

    public GeneralSetReq(byte mode, byte[] data) {
        this.mode = mode;
        this.data = data;
    }

    public byte[] toBytes(){
        // For example, mode 3 with data {9, 8} gives {3, 9, 8}. When data is null, the result is
        // only {mode}.
        if(data != null) {
            byte[] bytes = new byte[data.length + 1];
            bytes[0] = this.mode;
            System.arraycopy(this.data, 0, bytes, 1, this.data.length);
            return bytes;
        }else{
            byte[] bytes = new byte[1];
            bytes[0] = this.mode;
            return bytes;
        }
    }
}
