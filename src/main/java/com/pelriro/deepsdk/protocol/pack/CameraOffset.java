/*
 * Callback for an asynchronous camera-offset request, returning dx and dy.
 */
package com.pelriro.deepsdk.protocol.pack;

import com.pelriro.deepsdk.common.Utils;
import com.pelriro.deepsdk.protocol.ProtoConstants;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;

/**
 * Two-value camera offset packed as a 4-byte payload: dx in bytes 0 and 1, dy in bytes 2 and 3.
 * Each value is converted with Utils.
 */
public class CameraOffset {
    public int dx;
    public int dy;

    public CameraOffset(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * Accepts only a payload of exactly 4 bytes. Any other length throws ProtocolException with
     * ProtoConstants.ERR_CAM_OFFSET.
     */
    public CameraOffset(byte[] data) throws ProtocolException {
        if(data.length == 4){
            this.dx = Utils.bytesToInt(data[0], data[1]);
            this.dy = Utils.bytesToInt(data[2], data[3]);
        }else throw new ProtocolException(ProtoConstants.ERR_CAM_OFFSET);
    }

    /**
     * Uses only the first two bytes of each Utils.intToBytes result, so each value occupies two
     * bytes, dx first.
     */
    public byte[] toBytes(){
        return new byte[]{
                Utils.intToBytes(dx)[0],
                Utils.intToBytes(dx)[1],
                Utils.intToBytes(dy)[0],
                Utils.intToBytes(dy)[1]
        };
    }
}
