/*
 * Base for the transport clients that talk to the glasses. A subclass supplies sendProtoFrame and
 * its own sender and receiver codes, and passes each frame it receives to onFrame. Each request
 * helper builds an unencrypted ProtoFrame stamped with the sender type and seq, the target type
 * and its seq, the command set and id, and a sequence number from DeepSDK. Request-reply helpers
 * register the frame with the shared ProtocolManager, send it, then block in waitSync for up to
 * SYNC_TIMEOUT_MS. Send failures, timeouts and error result codes surface as ProtocolException,
 * and the public methods at the end map camera, focus and volume settings onto these helpers.
 */
package com.pelriro.deepsdk.protocol;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Utils;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;
import com.pelriro.deepsdk.protocol.pack.CameraOffset;
import com.pelriro.deepsdk.protocol.pack.CameraViewPos;
import com.pelriro.deepsdk.protocol.pack.GeneralGetRsp;
import com.pelriro.deepsdk.protocol.pack.GeneralGetRspNoMode;
import com.pelriro.deepsdk.protocol.pack.GeneralSetReq;
import com.pelriro.deepsdk.protocol.pack.GeneralSetRsp;

import static com.pelriro.deepsdk.protocol.ProtoConstants.*;

public abstract class BaseProtoClient {

    public static final String TAG = BaseProtoClient.class.getSimpleName();

    protected void onFrame(ProtoFrame protoFrame) {
        // Hands the frame to the shared ProtocolManager, the same object that the sync helpers'
        // expect and waitSync calls use.
        ProtocolManager.getInstance().onFrame(protoFrame);
    }

    /**
     * Returns whether the frame went out; every caller in this class turns false into a
     * ProtocolException with ERR_SEND_FAIL.
     */
    public abstract boolean sendProtoFrame(ProtoFrame protoFrame);


    /*
     * Sync communication base methods.
     */
    protected GeneralGetRsp syncGet(byte type, byte cmdSet, byte cmdId) throws ProtocolException {
        // With no mode given, the payload is a single zero byte.
        byte[] data = new byte[1];
        data[0] = (byte) 0;
        return syncGet(type, cmdSet, cmdId, data);
    }

    protected GeneralGetRsp syncGet(byte type, byte cmdSet, byte cmdId, byte mode) throws ProtocolException {
        byte[] data = new byte[1];
        data[0] = mode;
        return syncGet(type, cmdSet, cmdId, data);
    }

    protected GeneralGetRsp syncGet(byte type, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        // Goes through syncGetRaw, so send failure and timeout throw there, and the raw reply
        // payload is then handed to GeneralGetRsp for parsing.
        return new GeneralGetRsp(syncGetRaw(type, cmdSet, cmdId, data));
    }

    protected GeneralGetRspNoMode syncGetNoMode(byte type, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        // The frame is unencrypted and flagged as needing a data reply, and a fresh sequence
        // number is taken from DeepSDK on every call.
        ProtoFrame pFrame = new ProtoFrame(getSenderType(),
                getSenderSeq(),
                type,
                getRecvSeq(type),
                cmdSet,
                cmdId,
                DeepSDK.getInstance().getSeq(),
                DMR_ENCRYTYPE_NOENCRYPTION,
                DMR_CMDTYPE_REQ_ACK_DATA,
                false,
                data
        );
        // The frame is registered before sending, so a reply that comes back before waitSync
        // starts can still be matched to this frame.
        ProtocolManager.getInstance().expect(pFrame);
        boolean suc = sendProtoFrame(pFrame);
        if (suc) {
            // A null result means nothing matched within SYNC_TIMEOUT_MS (2000 ms), and that is
            // reported as ERR_WAIT_TIMEOUT.
            ProtoFrame rsp = ProtocolManager.getInstance().waitSync(pFrame, SYNC_TIMEOUT_MS);
            if (rsp != null) {
                GeneralGetRspNoMode getRsp = new GeneralGetRspNoMode(rsp.data);
                // Codes 1 to 4 map to ERR_RET_1 to ERR_RET_4. OK (0) and any other value fall
                // through, so a ret of 5, for example, is returned to the caller as a success.
                switch (getRsp.ret) {
                    case DMR_GENERAL_BUSY:
                        throw new ProtocolException(ProtoConstants.ERR_RET_1);
                    case DMR_GENERAL_ERROR:
                        throw new ProtocolException(ProtoConstants.ERR_RET_2);
                    case DMR_GENERAL_NOT_SUPPORT:
                        throw new ProtocolException(ProtoConstants.ERR_RET_3);
                    case DMR_GENERAL_PRRAM_ERROR:
                        throw new ProtocolException(ProtoConstants.ERR_RET_4);
                    default:
                        // no logic.
                }
                return getRsp;
            } else {
                throw new ProtocolException(ProtoConstants.ERR_WAIT_TIMEOUT);
            }
        } else {
            throw new ProtocolException(ProtoConstants.ERR_SEND_FAIL);
        }
    }

    /**
     * Returns the reply payload unparsed, with no check of any result code; parsing and validation
     * are left to the caller.
     */
    protected byte[] syncGetRaw(byte type, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        ProtoFrame pFrame = new ProtoFrame(getSenderType(),
                getSenderSeq(),
                type,
                getRecvSeq(type),
                cmdSet,
                cmdId,
                DeepSDK.getInstance().getSeq(),
                DMR_ENCRYTYPE_NOENCRYPTION,
                DMR_CMDTYPE_REQ_ACK_DATA,
                false,
                data
        );
        ProtocolManager.getInstance().expect(pFrame);
        boolean suc = sendProtoFrame(pFrame);
        if (suc) {
            ProtoFrame rsp = ProtocolManager.getInstance().waitSync(pFrame, SYNC_TIMEOUT_MS);
            if (rsp != null) {
                return rsp.data;
            } else {
                throw new ProtocolException(ProtoConstants.ERR_WAIT_TIMEOUT);
            }
        } else {
            throw new ProtocolException(ProtoConstants.ERR_SEND_FAIL);
        }
    }

    protected void syncSet(byte type, byte cmdSet, byte cmdId, GeneralSetReq setReq) throws ProtocolException {
        // The request is serialised with toBytes() and sent through the byte-array form.
        syncSet(type, cmdSet, cmdId, setReq.toBytes());
    }

    protected void syncSet(byte type, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        ProtoFrame pFrame = new ProtoFrame(getSenderType(),
                getSenderSeq(),
                type,
                getRecvSeq(type),
                cmdSet,
                cmdId,
                DeepSDK.getInstance().getSeq(),
                DMR_ENCRYTYPE_NOENCRYPTION,
                DMR_CMDTYPE_REQ_ACK_DATA,
                false,
                data
        );
        ProtocolManager.getInstance().expect(pFrame);
        boolean suc = sendProtoFrame(pFrame);
        if (suc) {
            ProtoFrame rsp = ProtocolManager.getInstance().waitSync(pFrame, SYNC_TIMEOUT_MS);
            if (rsp != null) {
                // Only the ret byte of the reply is used. A listed error code throws, anything
                // else returns normally, and the rest of the reply is dropped.
                GeneralSetRsp setRsp = new GeneralSetRsp(rsp.data);
                switch (setRsp.ret) {
                    case DMR_GENERAL_BUSY:
                        throw new ProtocolException(ProtoConstants.ERR_RET_1);
                    case DMR_GENERAL_ERROR:
                        throw new ProtocolException(ProtoConstants.ERR_RET_2);
                    case DMR_GENERAL_NOT_SUPPORT:
                        throw new ProtocolException(ProtoConstants.ERR_RET_3);
                    case DMR_GENERAL_PRRAM_ERROR:
                        throw new ProtocolException(ProtoConstants.ERR_RET_4);
                    default:
                        // no logic.
                }
            } else {
                throw new ProtocolException(ProtoConstants.ERR_WAIT_TIMEOUT);
            }
        } else {
            throw new ProtocolException(ProtoConstants.ERR_SEND_FAIL);
        }
    }

    protected void sendNoResponse(byte type, byte cmdSet, byte cmdId, GeneralSetReq setReq) throws ProtocolException {
        sendNoResponse(type, cmdSet, cmdId, setReq.toBytes());
    }

    protected void sendNoResponse(byte type, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        // The frame is flagged as needing no reply and skips expect/waitSync. Success therefore
        // only means sendProtoFrame accepted the frame, not that the device acted on it.
        ProtoFrame pFrame = new ProtoFrame(getSenderType(),
                getSenderSeq(),
                type,
                getRecvSeq(type),
                cmdSet,
                cmdId,
                DeepSDK.getInstance().getSeq(),
                DMR_ENCRYTYPE_NOENCRYPTION,
                DMR_CMDTYPE_REQ_ACK_NO,
                false,
                data
        );
        boolean suc = sendProtoFrame(pFrame);
        if (!suc) {
            throw new ProtocolException(ProtoConstants.ERR_SEND_FAIL);
        }
    }

    protected byte[] syncTwoWay(byte type, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        // Builds, registers and waits exactly like syncGetRaw, and returns the raw reply payload.
        ProtoFrame pFrame = new ProtoFrame(getSenderType(),
                getSenderSeq(),
                type,
                getRecvSeq(type),
                cmdSet,
                cmdId,
                DeepSDK.getInstance().getSeq(),
                DMR_ENCRYTYPE_NOENCRYPTION,
                DMR_CMDTYPE_REQ_ACK_DATA,
                false,
                data
        );
        ProtocolManager.getInstance().expect(pFrame);
        boolean suc = sendProtoFrame(pFrame);
        if (suc) {
            ProtoFrame rsp = ProtocolManager.getInstance().waitSync(pFrame, SYNC_TIMEOUT_MS);
            if (rsp != null) {
                return rsp.data;
            } else {
                throw new ProtocolException(ProtoConstants.ERR_WAIT_TIMEOUT);
            }
        } else {
            throw new ProtocolException(ProtoConstants.ERR_SEND_FAIL);
        }
    }

    protected abstract byte getSenderType();

    protected abstract byte getSenderSeq();

    /**
     * Takes the receiver's client type, so an implementation can return a different seq per
     * target. The API below targets CLIENT_TYPE_SDK for camera and volume and CLIENT_TYPE_PROXY
     * for focus.
     */
    protected abstract byte getRecvSeq(byte recvType);

    /*
     * API methods.
     */
    public CameraViewPos getCameraViewPos() throws ProtocolException {
        // Sends a null payload and parses the raw reply into CameraViewPos.
        return new CameraViewPos(syncGetRaw(CLIENT_TYPE_SDK, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_GETCAMERAVIEWPOS, null));
    }

    public void setCameraViewPos(int x, int y, int w, int h) throws ProtocolException {
        // No reply is awaited, so this can return before the device applies the position
        // serialised by CameraViewPos.
        sendNoResponse(CLIENT_TYPE_SDK, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_SETCAMERAVIEWPOS, new CameraViewPos(x, y, w, h).toBytes());
    }

    public CameraOffset getCameraOffset() throws ProtocolException {
        return new CameraOffset(syncGetRaw(CLIENT_TYPE_SDK, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_GETCAMERAOFFSET, null));
    }

    public void setCameraOffset(int offsetX, int offsetY) throws ProtocolException {
        sendNoResponse(CLIENT_TYPE_SDK, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_SETCAMERAOFFSET, new CameraOffset(offsetX, offsetY).toBytes());
    }

    public void setFocusLengthNoResponse(int focus) throws ProtocolException {
        // The range check happens before anything is sent, so focus 1024 throws with the message
        // "Illegal parameter:focus,Out of range 0 to 1023." Valid values go out as mode byte 0
        // followed by the value converted by Utils.intToBytes.
        if (focus >= 0 && focus <= 1023) {
            sendNoResponse(CLIENT_TYPE_PROXY, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_SET_FOCUS_ABSOLUTE,
                    new GeneralSetReq((byte) 0, Utils.intToBytes((short) focus)));
        } else {
            throw new ProtocolException(String.format(ProtoConstants.ERR_PARAM, "focus", 0, 1023));
        }
    }

    public void setFocusLength(int focus) throws ProtocolException {
        // Uses the same check and payload as setFocusLengthNoResponse, but waits for the reply and
        // throws on an error code.
        if (focus >= 0 && focus <= 1023) {
            syncSet(CLIENT_TYPE_PROXY, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_SET_FOCUS_ABSOLUTE,
                    new GeneralSetReq((byte) 0, Utils.intToBytes((short) focus)));
        } else {
            throw new ProtocolException(String.format(ProtoConstants.ERR_PARAM, "focus", 0, 1023));
        }
    }

    public int getFocusLength() throws ProtocolException {
        // Sends a two-byte zero payload and rebuilds the result from the first two reply data
        // bytes via Utils.bytesToInt. A reply with fewer than two data bytes throws
        // ArrayIndexOutOfBoundsException.
        byte[] param = new byte[2];
        param[0] = 0;
        param[1] = 0;
        GeneralGetRsp rsp = syncGet(CLIENT_TYPE_PROXY, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_GET_FOCUS_ABSOLUTE, param);
        return Utils.bytesToInt(rsp.data[0], rsp.data[1]);
    }

    public void setFixedFocusMode() throws ProtocolException {
        byte[] param = new byte[1];
        param[0] = 0;
        // Uses the same command as setAutoFocusMode and differs only in the mode byte, 0 here and
        // 1 there, with a one-byte zero payload in both.
        syncSet(CLIENT_TYPE_PROXY, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_SET_FOCUS_AUTO,
                new GeneralSetReq((byte) 0, param));
    }

    public void setAutoFocusMode() throws ProtocolException {
        byte[] param = new byte[1];
        param[0] = 0;
        syncSet(CLIENT_TYPE_PROXY, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_SET_FOCUS_AUTO,
                new GeneralSetReq((byte) 1, param));
    }

    public void setVolume(int volume) throws ProtocolException {
        // Volume 0 to 15 is sent as one byte in percentage mode without waiting for a reply, while
        // 16 or -1 throws before anything is sent.
        if (volume >= 0 && volume <= 15) {
            byte[] param = new byte[1];
            param[0] = (byte) volume;
            sendNoResponse(CLIENT_TYPE_SDK, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_SETPLAYSOUNDVOLUME,
                    new GeneralSetReq(DMR_ARGLAS_VOLUME_MODE_PERCENTAGE, param));
        } else {
            throw new ProtocolException(String.format(ProtoConstants.ERR_PARAM, "volume", 0, 15));
        }
    }

    public int getVolume() throws ProtocolException {
        GeneralGetRsp rsp = syncGet(CLIENT_TYPE_SDK, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_GETPLAYSOUNDVOLUME, DMR_ARGLAS_VOLUME_MODE_PERCENTAGE);
        // The byte is widened with sign extension, so values 0 to 15 come back unchanged but a
        // byte of 0xF0 would read as -16.
        return rsp.data[0];
    }

    public void mute() throws ProtocolException {
        // Unlike setVolume, mute waits for the device's reply, and it sends mute mode with a null
        // payload.
        syncSet(CLIENT_TYPE_SDK, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_SETPLAYSOUNDVOLUME,
                new GeneralSetReq(DMR_ARGLAS_VOLUME_MODE_MUTE, null));
    }
}
