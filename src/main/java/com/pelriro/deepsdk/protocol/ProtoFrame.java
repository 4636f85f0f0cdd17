/*
 * Holds one protocol frame as plain public fields: the sender and receiver endpoints (each a type
 * plus a sequence byte), the command set and id, a sequence number, the encryption and command
 * type, a response flag and the payload. ProtocolManager routes frames on the receiver fields and
 * matches replies to pending requests on the endpoint and command fields.
 */
package com.pelriro.deepsdk.protocol;

public class ProtoFrame {
    public byte senderType;
    public byte senderSeq;
    public byte receiverType;
    public byte receiverSeq;
    public byte cmdSet;
    public byte cmdId;
    public short seq;

    public byte encryptionType;
    public byte cmdType;
    public boolean isResponse;

    public byte[] data;

    public ProtoFrame(byte senderType, byte senderSeq, byte receiverType, byte receiverSeq,
                      byte cmdSet, byte cmdId,
                      short seq,
                      byte encryptionType, byte cmdType, boolean isResponse,
                      byte[] data) {
        this.senderType = senderType;
        this.senderSeq = senderSeq;
        this.receiverType = receiverType;
        this.receiverSeq = receiverSeq;
        this.cmdSet = cmdSet;
        this.cmdId = cmdId;
        this.seq = seq;
        this.encryptionType = encryptionType;
        this.cmdType = cmdType;
        this.isResponse = isResponse;
        this.data = data;
    }

    /**
     * Builds a frame with no payload, so data stays null and any reader of data must handle null.
     */
    public ProtoFrame(byte senderType, byte senderSeq, byte receiverType, byte receiverSeq,
                      byte cmdSet, byte cmdId,
                      short seq,
                      byte encryptionType, byte cmdType, boolean isResponse) {
        this.senderType = senderType;
        this.senderSeq = senderSeq;
        this.receiverType = receiverType;
        this.receiverSeq = receiverSeq;
        this.cmdSet = cmdSet;
        this.cmdId = cmdId;
        this.seq = seq;
        this.encryptionType = encryptionType;
        this.cmdType = cmdType;
        this.isResponse = isResponse;
        this.data = null;
    }
}
