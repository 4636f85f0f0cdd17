/*
 * Camera view rectangle carried as an 8-byte payload of four two-byte fields, in the order x, y,
 * w, h. Parsing uses Utils.bytesToInt and packing uses Utils.intToBytes.
 */
package com.pelriro.deepsdk.protocol.pack;

import com.pelriro.deepsdk.common.Utils;
import com.pelriro.deepsdk.protocol.ProtoConstants;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;

public class CameraViewPos {
    public int x;
    public int y;
    public int w;
    public int h;

    public CameraViewPos(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Requires exactly 8 bytes and throws ProtocolException with ERR_CAM_POS otherwise. Each field
     * is read from the consecutive byte pair at offset 0, 2, 4 or 6.
     */
    public CameraViewPos(byte[] data) throws ProtocolException {
        if(data.length == 8){
            this.x = Utils.bytesToInt(data[0], data[1]);
            this.y = Utils.bytesToInt(data[2], data[3]);
            this.w = Utils.bytesToInt(data[4], data[5]);
            this.h = Utils.bytesToInt(data[6], data[7]);
        }else throw new ProtocolException(ProtoConstants.ERR_CAM_POS);
    }

    /**
     * Writes the first two bytes of Utils.intToBytes for each field, in the same x, y, w, h order
     * the parsing constructor reads them.
     */
    public byte[] toBytes(){
        return new byte[]{
                Utils.intToBytes(x)[0],
                Utils.intToBytes(x)[1],
                Utils.intToBytes(y)[0],
                Utils.intToBytes(y)[1],
                Utils.intToBytes(w)[0],
                Utils.intToBytes(w)[1],
                Utils.intToBytes(h)[0],
                Utils.intToBytes(h)[1]
        };
    }
}
