/*
 * Volume setting packed into two bytes: the attenuation byte first, then base in the upper four
 * bits of the second byte.
 */
package com.pelriro.deepsdk.protocol.pack;

public class VolumeTAS {
    public byte base;
    public byte attn;
    public VolumeTAS(byte base, byte attn){
        this.base = base;
        this.attn = attn;
    }

    /**
     * Needs at least 2 bytes. For example, {10, 0x30} gives attn 10 and base 3.
     */
    public VolumeTAS(byte[] data){
        base = (byte) (data[1] >> 4);
        attn = data[0];
    }

    /**
     * For base 3 and attn 10 this produces {10, 0x30}.
     */
    public byte[] toBytes(){
        return new byte[]{ attn, (byte) (base << 4) };
    }
}
