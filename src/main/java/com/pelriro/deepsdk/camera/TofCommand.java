/*
 * Builds a five-byte command that switches the TOF sensor on or off, with a checksum in the last
 * byte.
 */
package com.pelriro.deepsdk.camera;

public class TofCommand {
    public static byte[] getCmd(boolean enable) {
        byte[] send = new byte[5];
        send[0] = (byte) 0xa5;
        send[1] = (byte) 0x39;
        send[2] = (byte) (enable ? 1 : 0);
        send[3] = (byte) 0;
        int num = 0;
        // Adds the four bytes as unsigned values, then keeps the sum modulo 255.
        for (int i = 0; i < 4; i++) {
            if (send[i] < 0) {
                num += 256;
            }
            num += send[i];
        }
        send[4] = (byte) (num % 255);
        return send;
    }
}
