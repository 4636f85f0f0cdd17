/*
 * Parses a set response; only a 1-byte input fills ret.
 */
package com.pelriro.deepsdk.protocol.pack;

public class GeneralSetRsp {
    public byte ret;
    public GeneralSetRsp(byte[] bytes){
        if(bytes.length == 1){
            ret = bytes[0];
        }
    }
}
