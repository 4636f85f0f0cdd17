/*
 * Dispatches received protocol frames, answers incoming requests and tracks requests that are
 * waiting for a reply. onFrame handles frames addressed to localType and, in host role, relays
 * other frames over Bluetooth or UDP. handleFrame passes status pushes to the registered
 * StatusCallbacks and hands replies to matching entries in pendingFrames. It answers requests
 * through buildResponse and sendFrameByChannel. A sender calls expect, sends, then calls waitSync
 * or waitAsync, which wait on the shared FrameValue until handleFrame fills it or the timeout
 * passes. registerLocalType must run before frames arrive, because localType decides which frames
 * are handled locally.
 */
package com.pelriro.deepsdk.protocol;

import android.util.Log;

import androidx.annotation.Nullable;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.CallbackTask;
import com.pelriro.deepsdk.common.CancellableCallbackTask;
import com.pelriro.deepsdk.common.CommandCallback;
import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.io.bluetooth.BluetoothManager;
import com.pelriro.deepsdk.io.socket.UdpManager;
import com.pelriro.deepsdk.io.wireless.NetworkManager;
import com.pelriro.deepsdk.protocol.pack.CameraOffset;
import com.pelriro.deepsdk.protocol.pack.CameraViewPos;
import com.pelriro.deepsdk.protocol.pack.WifiAccess;
import com.pelriro.deepsdk.system.AudioManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import static com.pelriro.deepsdk.protocol.ProtoConstants.*;

public class ProtocolManager {

    /**
     * Identifies a pending request by its endpoints, command and encryption and command types. seq
     * and data are left out, so two outstanding requests that share these fields share one map
     * entry.
     */
    public static class FrameKey {
        public byte senderType;
        public byte senderSeq;
        public byte receiverType;
        public byte receiverSeq;
        public byte cmdSet;
        public byte cmdId;

        public byte encryptionType;
        public byte cmdType;

        public FrameKey(byte senderType, byte senderSeq, byte receiverType, byte receiverSeq,
                        byte cmdSet, byte cmdId,
                        byte encryptionType, byte cmdType) {
            this.senderType = senderType;
            this.senderSeq = senderSeq;
            this.receiverType = receiverType;
            this.receiverSeq = receiverSeq;
            this.cmdSet = cmdSet;
            this.cmdId = cmdId;
            this.encryptionType = encryptionType;
            this.cmdType = cmdType;
        }

        public FrameKey(ProtoFrame frame) {
            this.senderType = frame.senderType;
            this.senderSeq = frame.senderSeq;
            this.receiverType = frame.receiverType;
            this.receiverSeq = frame.receiverSeq;
            this.cmdSet = frame.cmdSet;
            this.cmdId = frame.cmdId;
            this.encryptionType = frame.encryptionType;
            this.cmdType = frame.cmdType;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof FrameKey))
                return false;
            FrameKey compare = (FrameKey) obj;
            return (compare.senderType == senderType
                    && compare.senderSeq == senderSeq
                    && compare.receiverType == receiverType
                    && compare.receiverSeq == receiverSeq
                    && compare.cmdSet == cmdSet
                    && compare.cmdId == cmdId
                    && compare.encryptionType == encryptionType
                    && compare.cmdType == cmdType
            );
        }

        @Override
        public int hashCode() {
            // Hashes exactly the eight fields that equals compares, which keeps HashMap lookups
            // consistent with equality.
            return Objects.hash(senderType, senderSeq, receiverType, receiverSeq,
                    cmdSet, cmdId,
                    encryptionType, cmdType);
        }

        /**
         * Matches an incoming reply to this request key: the reply's receiver type must equal the
         * key's sender type and the reverse, with the same command set, id and encryption type.
         * Sequence bytes and cmdType are not compared.
         */
        public boolean isKeyTo(ProtoFrame frame) {
            if (senderType == frame.receiverType
                    && receiverType == frame.senderType
                    && cmdSet == frame.cmdSet
                    && cmdId == frame.cmdId
                    && encryptionType == frame.encryptionType)
                return true;
            return false;
        }
    }

    /**
     * Slot shared between a waiting task and handleFrame: protoFrame starts null and handleFrame
     * stores the reply in it under this object's monitor, then notifies.
     */
    public static class FrameValue {
        public CancellableCallbackTask task;
        public ProtoFrame protoFrame;

        public FrameValue(CancellableCallbackTask task, ProtoFrame frame) {
            this.task = task;
            this.protoFrame = frame;
        }
    }

    /**
     * Last pushed status values; version starts at 0 until a push records one.
     */
    public static class Status {
        public byte version;
    }

    private static final Singleton<ProtocolManager> singleton = new Singleton<ProtocolManager>() {
        @Override
        protected ProtocolManager create() {
            return new ProtocolManager();
        }
    };

    public static final String TAG = ProtocolManager.class.getSimpleName();

    /**
     * The status poll first runs this many ms after construction, then repeats every
     * TIMEOUT_INTERVAL ms.
     */
    public static final int TIMEOUT_DELAY = 1000; //ms
    public static final int TIMEOUT_INTERVAL = 2000;  //ms

    /**
     * Set by registerLocalType; when true, onFrame relays frames meant for other endpoints instead
     * of dropping them.
     */
    private boolean hostRole;
    /**
     * Endpoint type this side answers as; it is 0 until registerLocalType sets it.
     */
    private byte localType;
    /**
     * A copy-on-write set, so the timer thread and push handling can iterate it while callbacks
     * are being added.
     */
    private Set<StatusCallback> statusCallbacks = new CopyOnWriteArraySet<>();

    private Status status;

    /**
     * Supplied through enableProtocol to serve the camera get and set requests. While it is null,
     * those requests change nothing and produce no OK or data reply.
     */
    public interface ProtocolTask {
        CameraViewPos getCameraViewPos();
        void setCameraViewPos(CameraViewPos pos);
        CameraOffset getCameraOffset();
        void setCameraOffset(CameraOffset offset);
    }

    private ProtocolTask protocolTask;
    /**
     * Requests awaiting a reply. The map is concurrent because handleFrame scans it while waiting
     * tasks add and remove entries.
     */
    private Map<FrameKey, FrameValue> pendingFrames;
    private Timer pollTimer;

    public static ProtocolManager getInstance() {
        return singleton.get();
    }

    private ProtocolManager() {
        this.status = new Status();
        this.pendingFrames = new ConcurrentHashMap<>();
        this.pollTimer = new Timer();
        // On each tick, passes the stored version to every VERSION callback whose update flag a
        // push has set. checkUpdate clears the flag, so each push reaches a callback's onValue at
        // most once.
        this.pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Iterator<StatusCallback> itr = statusCallbacks.iterator();
                StatusCallback callback;

                while (itr.hasNext()) {
                    callback = itr.next();
                    if (callback.tag == StatusPushTag.VERSION) {
                        if (callback.checkUpdate()) {
                            callback.onValue(status.version);
                        }
                    }
                }
            }
        }, TIMEOUT_DELAY, TIMEOUT_INTERVAL);
    }

    /**
     * Picks the transport from senderSeq. buildResponse copies that value from the request's
     * receiverSeq, so a reply leaves on the channel the request was addressed to. Any other
     * sequence value sends nothing and returns false.
     */
    private boolean sendFrameByChannel(ProtoFrame frame) {
        if (frame.senderSeq == CLIENT_SEQ_BLUETOOTH) {
            return BluetoothManager.getInstance().sendProtoFrame(frame);
        }
        else if (frame.senderSeq == CLIENT_SEQ_UDP) {
            return UdpManager.getInstance().sendProtoFrame(frame);
        }
        return false;
    }

    private void handleFrame(ProtoFrame frame) {
        if (frame.isResponse) {
            // handle command response or ack from peer
            if (frame.cmdSet == CMDSET_GENERAL
                    && frame.cmdId == DMR_GENERAL_CMDID_PUSHSTATUS) {
                analyzeStatusPush(frame.data);
            }
            else {
                // Every pending entry whose key matches gets the frame, so several waiters for the
                // same command between the same types all receive it.
                Iterator<Map.Entry<FrameKey, FrameValue>> itr = pendingFrames.entrySet().iterator();
                Map.Entry<FrameKey, FrameValue> el;
                FrameValue originalVal;

                boolean ack;
                while (itr.hasNext()) {
                    el = itr.next();
                    if (el.getKey().isKeyTo(frame)) {
                        // Only replies typed REQ_ACK_NO carry a result. A pending request that was
                        // itself sent as REQ_ACK_NO expects no reply, so its entry is skipped.
                        ack = frame.cmdType == DMR_CMDTYPE_REQ_ACK_NO;
                        if (ack) {
                            if (el.getKey().cmdType == DMR_CMDTYPE_REQ_ACK_NO) {
                                Log.i(TAG, "analyze error:cannot find request frame of the ack received");
                                continue;
                            }

                            originalVal = el.getValue();
                            // Storing and notifying under the value's monitor pairs with the wait
                            // in waitSync and waitAsync. The entry stays in the map until the
                            // waiting task removes it.
                            synchronized (originalVal) {
                                originalVal.protoFrame = frame;
                                originalVal.notify();
                            }
                        } else {
                            Log.i(TAG, "analyze: error: response frame should not request ack.");
                        }
                    }
                }
            }
        }
        else {
            // A request is answered only when buildResponse returns a frame.
            ProtoFrame response = buildResponse(frame);
            if (response != null) {
                sendFrameByChannel(response);
            }
        }
    }

    /**
     * Performs the requested action, then shapes the reply by the request's cmdType. response
     * marks a set-style command that was handled; data collects any reply payload. REQ_ACK_PUSH
     * always gets an acknowledgement. REQ_ACK_DATA gets the data, or DMR_GENERAL_OK for a handled
     * set, or no reply. REQ_ACK_NO gets no reply.
     */
    private ProtoFrame buildResponse(ProtoFrame request) {
        boolean response = false;
        byte[] data = null;

        switch (request.cmdSet) {
            case CMDSET_GENERAL: {
                switch (request.cmdId) {
                    case DMR_GENERAL_CMDID_GETVERSION:
                        data = new byte[]{123};
                        break;

                    case DMR_GENERAL_CMDID_PUSHLOCALIP:
                        // Replies with the local IP encoded in the platform default charset. It
                        // records the sender's IP, decoded from the payload the same way, as the
                        // UDP peer.
                        data = NetworkManager.getInstance().getLocalIpAddress().getBytes();
                        UdpManager.getInstance().registerRemoteIp(new String(request.data));
                        break;

                    case DMR_GENERAL_CMDID_GETTWIFISTATE:
                        boolean enabled = NetworkManager.getInstance().isWifiEnabled();
                        // One byte: 1 when Wi-Fi is enabled, 0 otherwise.
                        data = new byte[]{(byte) (enabled ? 1 : 0)};
                        break;

                    case DMR_GENERAL_CMDID_ENABLEWIFI:
                        response = true;
                        NetworkManager.getInstance().enableWifi();
                        break;

                    case DMR_GENERAL_CMDID_DISABLEWIFI:
                        response = true;
                        NetworkManager.getInstance().disableWifi();
                        break;

                    case DMR_GENERAL_CMDID_CONNECTWIFI:
                        response = true;
                        try {
                            // A payload that WifiAccess cannot parse, or a failing connect, is
                            // caught here, so frame handling goes on.
                            WifiAccess access = new WifiAccess(request.data);
                            NetworkManager.getInstance().connect(access);
                        } catch (Exception ex) {
                            Log.e(TAG, String.valueOf(ex));
                            // a reply then tells the peer its parameters were refused
                            data = new byte[]{DMR_GENERAL_PRRAM_ERROR};
                        }
                        break;
                }
            }
            break;

            case CMDSET_TOB_GLASS: {
                switch (request.cmdId) {
                    case DMR_ARGLASS_CMDID_SETPLAYSOUNDVOLUME:
                        response = true;
                        // data[0] selects the mode, and in percentage mode data[1] carries the
                        // level. An unknown mode changes nothing, but the request still counts as
                        // handled.
                        if (request.data[0] == DMR_ARGLAS_VOLUME_MODE_PERCENTAGE) {
                            AudioManager.getInstance().setPercentageVolume(request.data[1]);
                        } else if (request.data[0] == DMR_ARGLAS_VOLUME_MODE_PLUS_ONE) {
                            AudioManager.getInstance().adjustVolume(true);
                        } else if (request.data[0] == DMR_ARGLAS_VOLUME_MODE_MINUS_ONE) {
                            AudioManager.getInstance().adjustVolume(false);
                        } else if (request.data[0] == DMR_ARGLAS_VOLUME_MODE_MUTE) {
                            AudioManager.getInstance().mute();
                        }

                        break;

                    case DMR_ARGLASS_CMDID_GETPLAYSOUNDVOLUME:
                        if (request.data[0] == DMR_ARGLAS_VOLUME_MODE_PERCENTAGE) {
                            // Only percentage mode is answered, with the OK status, the mode and
                            // the current volume cast to a byte. Other modes leave data null, so a
                            // REQ_ACK_DATA request gets no reply.
                            data = new byte[]{DMR_GENERAL_OK, DMR_ARGLAS_VOLUME_MODE_PERCENTAGE, (byte) AudioManager.getInstance().getRealVolume()};
                        }
                        break;

                    case DMR_ARGLASS_CMDID_SETCAMERAVIEWPOS:
                        if (protocolTask != null) {
                            response = true;
                            try {
                                // If the payload cannot be parsed, the error byte replaces the OK
                                // reply.
                                CameraViewPos viewPos = new CameraViewPos(request.data);
                                protocolTask.setCameraViewPos(viewPos);
                            }
                            catch (Exception ex) {
                                Log.e(TAG, String.valueOf(ex));
                                data = new byte[]{DMR_GENERAL_PRRAM_ERROR};
                            }
                        }
                        break;

                    case DMR_ARGLASS_CMDID_GETCAMERAVIEWPOS:
                        if (protocolTask != null) {
                            CameraViewPos pos = protocolTask.getCameraViewPos();
                            // A null position leaves data null, so no data reply is sent.
                            if (pos != null)
                                data = pos.toBytes();
                        }
                        break;

                    case DMR_ARGLASS_CMDID_SETCAMERAOFFSET:
                        if (protocolTask != null) {
                            response = true;
                            try {
                                // As with the view position, a payload that cannot be parsed makes
                                // the error byte the reply.
                                CameraOffset offset = new CameraOffset(request.data);
                                protocolTask.setCameraOffset(offset);
                            }
                            catch (Exception ex) {
                                Log.e(TAG, String.valueOf(ex));
                                data = new byte[]{DMR_GENERAL_PRRAM_ERROR};
                            }
                        }
                        break;

                    case DMR_ARGLASS_CMDID_GETCAMERAOFFSET:
                        if (protocolTask != null) {
                            CameraOffset offset = protocolTask.getCameraOffset();
                            // A null offset leaves data null, so no data reply is sent.
                            if (offset != null)
                                data = offset.toBytes();
                        }
                        break;
                }
            }
            break;

            default:
                break;
        }

        // An ack-push request is acknowledged with a fixed payload whatever the command's outcome,
        // and that payload replaces any collected data. The acknowledgement takes a fresh sequence
        // number from DeepSDK instead of echoing the request's.
        if (request.cmdType == DMR_CMDTYPE_REQ_ACK_PUSH) {
            // acknowledge the request
            data = new byte[]{(byte) 1};
            // Swaps the endpoints: the reply comes from localType at the sequence the request
            // addressed and goes back to the request's sender.
            return new ProtoFrame(localType, request.receiverSeq, request.senderType, request.senderSeq,
                    request.cmdSet, request.cmdId,
                    DeepSDK.getInstance().getSeq(),
                    DMR_ENCRYTYPE_NOENCRYPTION, DMR_CMDTYPE_REQ_ACK_PUSH, true,
                    data);
        }
        else if (request.cmdType == DMR_CMDTYPE_REQ_ACK_DATA) {
            if (data == null && response) {
                // a handled set-request that asks for a reply gets the general OK
                data = new byte[]{DMR_GENERAL_OK};
            }
            if (data != null) {
                // A data reply echoes request.seq and is typed REQ_ACK_NO, the cmdType that
                // handleFrame accepts as a result when replies come in.
                return new ProtoFrame(localType, request.receiverSeq, request.senderType, request.senderSeq,
                        request.cmdSet, request.cmdId,
                        request.seq,
                        DMR_ENCRYTYPE_NOENCRYPTION, DMR_CMDTYPE_REQ_ACK_NO, true,
                        data);
            }
            else {
                Log.i(TAG, "no data to response");
            }
        }
        else if (request.cmdType == DMR_CMDTYPE_REQ_ACK_NO) {
            if (!response)
                Log.i(TAG, "receive a frame but do nothing");
        }
        return null;
    }

    /**
     * Records a pushed version byte and flags each VERSION callback for the timer to deliver.
     * Example: stored version 0 and a push of [3] give update(true) and store 3. A second [3]
     * gives update(false), and the timer still calls onValue. With no VERSION callback registered,
     * the stored version is left unchanged.
     */
    private void analyzeStatusPush(byte[] data) {
        boolean updated;

        if (data != null && data.length > 0) {
            // compared once, so every callback is told of the change, not only the first
            updated = status.version != data[0];
            Iterator<StatusCallback> itr = statusCallbacks.iterator();
            StatusCallback callback;

            while (itr.hasNext()) {
                callback = itr.next();
                if (callback.tag == StatusPushTag.VERSION) {
                    callback.update(updated);
                    status.version = data[0];
                }
            }
        } else {
            Log.i(TAG, "analyzeStatusPush: get empty push data");
        }
    }

    /**
     * Entry point for received frames. A frame for localType is handled locally. In host role, a
     * frame for the user endpoint goes out on the channel named by receiverSeq, with Bluetooth
     * falling back to UDP when not ready. Frames for any other type go out by UDP. Without host
     * role, frames for other types are dropped.
     */
    public void onFrame(ProtoFrame frame) {
        if (frame.receiverType == localType)
            handleFrame(frame);
        else if (hostRole) {
            if (frame.receiverType == CLIENT_TYPE_USER) {
                if (frame.receiverSeq == CLIENT_SEQ_BLUETOOTH)
                {
                    if (BluetoothManager.getInstance().isReady())
                        BluetoothManager.getInstance().sendProtoFrame(frame);
                    else {
                        Log.i(TAG, "get frame supposed to user bluetooth, but its not enabled");
                        UdpManager.getInstance().sendProtoFrame(frame);
                    }
                }
                else if (frame.receiverSeq == CLIENT_SEQ_UDP)
                    UdpManager.getInstance().sendProtoFrame(frame);
            }
            else { //other receivers are forwarded by UDP
                UdpManager.getInstance().sendProtoFrame(frame);
            }
        }
    }

    /**
     * Registers a request before it is sent, so that an answer that comes back before waitSync
     * starts waiting is kept for it.
     */
    public void expect(ProtoFrame request) {
        // put replaces any entry under an equal key, which drops a reply already stored there.
        pendingFrames.put(new FrameKey(request), new FrameValue(null, null));
    }

    /**
     * Blocks the caller through DeepSDK.waitTask on a task that waits up to timeout ms for
     * handleFrame to fill the entry. It then removes the entry and returns the reply, or null
     * after a timeout or interrupt. A timeout of 0 makes Object.wait block until a reply arrives.
     */
    public ProtoFrame waitSync(ProtoFrame request, int timeout) {
        FrameKey key = new FrameKey(request);
        // the request may have been registered by expect before it was sent
        pendingFrames.putIfAbsent(key, new FrameValue(null, null));
        FrameValue value = pendingFrames.get(key);

        CallbackTask task = new CallbackTask(() -> {
            synchronized (value) {
                try {
                    // Checking under the lock before waiting catches a reply that handleFrame
                    // stored before this task ran.
                    if (value.protoFrame == null)
                        value.wait(timeout);
                } catch (InterruptedException ex) {
                    // nothing to do here
                }
            }

            // Removing the entry after the wait stops later matching replies from being stored for
            // this finished request.
            pendingFrames.remove(key);
            return value.protoFrame;
        }, null);

        return DeepSDK.getInstance().waitTask(task);
    }

    /**
     * The same wait as waitSync, but run through DeepSDK.postCallbackTask with callback attached
     * to the task, so the caller does not block.
     */
    public void waitAsync(ProtoFrame request, int timeout, CommandCallback callback) {
        FrameKey key = new FrameKey(request);
        // the request may have been registered by expect before it was sent
        pendingFrames.putIfAbsent(key, new FrameValue(null, null));
        FrameValue value = pendingFrames.get(key);

        CallbackTask task = new CallbackTask(() -> {
            synchronized (value) {
                try {
                    if (value.protoFrame == null)
                        value.wait(timeout);
                } catch (InterruptedException ex) {
                    // nothing to do here
                }
            }

            pendingFrames.remove(key);
            return value.protoFrame;
        }, callback);

        DeepSDK.getInstance().postCallbackTask(task);
    }

    /**
     * Host role makes this side the SDK endpoint and turns on relaying in onFrame; otherwise it is
     * the user endpoint.
     */
    public void registerLocalType(boolean hostRole) {
        this.hostRole = hostRole;
        this.localType = hostRole ? CLIENT_TYPE_SDK : CLIENT_TYPE_USER;
    }

    public boolean isHost() {
        return hostRole;
    }

    /**
     * A callback receives version pushes only if its tag is set to StatusPushTag.VERSION.
     */
    public void addStatusCallback(StatusCallback callback) {
        statusCallbacks.add(callback);
    }

    /**
     * Camera requests are served only while a task is set; disableProtocol clears it again.
     */
    public void enableProtocol(ProtocolTask task) {
        this.protocolTask = task;
    }

    public void disableProtocol() {
        this.protocolTask = null;
    }
}
