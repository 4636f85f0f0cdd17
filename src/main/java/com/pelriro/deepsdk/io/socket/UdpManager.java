/*
 * Exchanges protocol frames over UDP, acting as host or non-host according to DeepSDK.isHost.
 * start binds the socket and runs a receive thread that hands each datagram to native decoding;
 * decoded frames come back through callFromNative to onFrame. Outgoing frames go through
 * nativeSend. write posts a SendTask that sends to localhost, to a broadcast address or to a
 * registered address. The private getters and setters build general get and set requests to the
 * MCU for volume, brightness and ISP focus values. stop ends the receive thread and forgets the
 * registered address, and initCameraFocus runs its requests between start and stop.
 */
package com.pelriro.deepsdk.io.socket;

import android.util.Log;

import androidx.annotation.Keep;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.common.Utils;
import com.pelriro.deepsdk.io.wireless.NetworkManager;
import com.pelriro.deepsdk.protocol.BaseProtoClient;
import com.pelriro.deepsdk.protocol.ProtoFrame;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;
import com.pelriro.deepsdk.protocol.pack.GeneralGetRsp;
import com.pelriro.deepsdk.protocol.pack.GeneralGetRspNoMode;
import com.pelriro.deepsdk.protocol.pack.GeneralSetReq;
import com.pelriro.deepsdk.protocol.pack.VolumeTAS;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import static com.pelriro.deepsdk.protocol.ProtoConstants.*;

public class UdpManager extends BaseProtoClient {
    public static final String TAG = UdpManager.class.getSimpleName();
    /**
     * On the host, local sends go to MCU_PORT on localhost. HOST_PORT is the port the host binds
     * and the port a non-host sends to.
     */
    public static final int MCU_PORT = 19500;
    public static final int HOST_PORT = 19600;


    private static final Singleton<UdpManager> instance;

    static {
        // The library is loaded before the Singleton is built, so nativeInit is bound by the time
        // the constructor runs.
        System.loadLibrary("deepsdk");
        instance = new Singleton<UdpManager>() {
            @Override
            protected UdpManager create() {
                return new UdpManager();
            }
        };
    }

    private final byte senderType;
    /**
     * A value of 0 makes start bind any free port. After a bind it holds the real port, so a later
     * start on a non-host reuses that same port.
     */
    private int localPort = 0;
    private int remotePort;
    /**
     * Null means SendTask broadcasts; registerRemoteIp sets it and stop clears it.
     */
    private String remoteIp;
    private DatagramSocket socket;
    private RecvThread recvThread;

    private UdpManager() {
        // Native state is initialised with the host flag before anything can send or receive.
        nativeInit(DeepSDK.isHost);
        // Sender type is SDK on the host and USER otherwise; getRecvSeq matches on the same two
        // values.
        senderType = DeepSDK.isHost ? CLIENT_TYPE_SDK : CLIENT_TYPE_USER;
        remoteIp = null;
    }

    public static UdpManager getInstance() {
        return instance.get();
    }

    @Keep
    private void callFromNative(ProtoFrame pf) {
        onFrame(pf);
    }

    private native void nativeInit(boolean isHost);

    private native boolean nativeSend(ProtoFrame pf);

    private void setVolumeTas(byte base, byte attn) throws ProtocolException {
        // check base
        if (base < 0 || base > 5) {
            throw new ProtocolException(String.format(ERR_PARAM, "base", 0, 5));
        }
        // attn is a signed byte, so rejecting negatives is enough to keep it within the 0 to 127
        // the message states.
        if (attn < 0) {
            throw new ProtocolException(String.format(ERR_PARAM, "attn", 0, 127));
        }
        // base and attn are encoded by VolumeTAS and sent to the MCU glass command set in TAS2505
        // absolute-volume mode.
        GeneralSetReq generalSetReq = new GeneralSetReq(DMR_ARGLAS_VOLUME_MODE_TAS2505_ABS, new VolumeTAS(base, attn).toBytes());
        syncSet(CLIENT_TYPE_MCU, CMDSET_TOB_GLASS, DMR_ARGLASS_CMDID_SETPLAYSOUNDVOLUME, generalSetReq);
    }

    private VolumeTAS getVolumeTas() throws ProtocolException {
        // This reads in the same mode that setVolumeTas writes and parses the returned data with
        // VolumeTAS.
        GeneralGetRsp generalGetRsp = syncGet(CLIENT_TYPE_MCU, CMDSET_TOB_GLASS,
                DMR_ARGLASS_CMDID_GETPLAYSOUNDVOLUME, DMR_ARGLAS_VOLUME_MODE_TAS2505_ABS);
        return new VolumeTAS(generalGetRsp.data);

    }

    // 28 to 128
    private void setGainValue(int value) throws ProtocolException {
        // Both bounds are inclusive: 28 and 128 are accepted, 27 and 129 throw. The value is sent
        // with the brightness command in current mode.
        if (value >= 28 && value <= 128) {
            byte[] valueBytes = Utils.intToBytes(value);
            GeneralSetReq generalSetReq = new GeneralSetReq(DMR_ARGLAS_BRIGHTNESS_MODE_CURRENT, valueBytes);
            syncSet(CLIENT_TYPE_MCU, CMDSET_TOB_GLASS,
                    DMR_ARGLASS_CMDID_SETOPTOBRIGHTNESS, generalSetReq);
        } else {
            throw new ProtocolException(String.format(ERR_PARAM, "value", 28, 128));
        }
    }

    private int getGainValue() throws ProtocolException {
        GeneralGetRsp generalGetRsp = syncGet(CLIENT_TYPE_MCU, CMDSET_TOB_GLASS,
                DMR_ARGLASS_CMDID_GETOPTOBRIGHTNESS, DMR_ARGLAS_BRIGHTNESS_MODE_CURRENT);
        // The value is built from the first two response bytes, the same way getParamValue reads
        // the PWM value.
        return Utils.bytesToInt(generalGetRsp.data[0], generalGetRsp.data[1]);
    }

    // 256 to 1752
    private void setParamValue(int value) throws ProtocolException {
        // Range 256 to 1752 is inclusive; the value is sent with the same brightness command as
        // the gain, in PWM mode.
        if (value >= 256 && value <= 1752) {
            byte[] valueBytes = Utils.intToBytes(value);
            GeneralSetReq generalSetReq = new GeneralSetReq(DMR_ARGLAS_BRIGHTNESS_MODE_PWM, valueBytes);
            syncSet(CLIENT_TYPE_MCU, CMDSET_TOB_GLASS,
                    DMR_ARGLASS_CMDID_SETOPTOBRIGHTNESS, generalSetReq);
        } else {
            throw new ProtocolException(String.format(ERR_PARAM, "value", 256, 1752));
        }
    }

    private int getParamValue() throws ProtocolException {
        GeneralGetRsp generalGetRsp = syncGet(CLIENT_TYPE_MCU, CMDSET_TOB_GLASS,
                DMR_ARGLASS_CMDID_GETOPTOBRIGHTNESS, DMR_ARGLAS_BRIGHTNESS_MODE_PWM);
        return Utils.bytesToInt(generalGetRsp.data[0], generalGetRsp.data[1]);
    }


    // reads the two-byte value at the given index from the fetched ISP parameters
    private int getFocusValue(int index) throws ProtocolException {
        // The fetch command is a fixed four-byte payload sent without a mode. The response is read
        // as two bytes per parameter.
        byte[] ispParamFetchCmd = {8, 0, 8, 0};
        GeneralGetRspNoMode generalGetRspNoMode = syncGetNoMode(CLIENT_TYPE_MCU,
                CMDSET_GENERAL,
                DMR_GENERAL_CMDID_GETMUTIPLEPARAM, ispParamFetchCmd);
        // Parameter i occupies bytes 2i and 2i+1, so index 3 reads bytes 6 and 7.
        return Utils.bytesToInt(generalGetRspNoMode.data[index * 2], generalGetRspNoMode.data[index * 2 + 1]);


    }

    // writes the value to the ISP parameter at offset index + 8
    private void setFocusValue(int index, int value) throws ProtocolException {
        // Indexes 0 to 8 are allowed, and each is shifted by 8 before sending, so index 2 writes
        // offset 10.
        if (index < 0 || index > 8) {
            throw new ProtocolException(String.format(ERR_PARAM, "index", 0, 8));
        }
        byte[] indexBytes = Utils.intToBytes(index + 8);
        byte[] valueBytes = Utils.intToBytes(value);
        // The payload is a leading 0, the two offset bytes, then the two value bytes, sent with
        // mode 1.
        byte[] requestBytes = {0, indexBytes[0], indexBytes[1], valueBytes[0], valueBytes[1]};
        GeneralSetReq generalSetReq = new GeneralSetReq((byte) 1, requestBytes);
        syncSet(CLIENT_TYPE_MCU, CMDSET_GENERAL, DMR_GENERAL_CMDID_SETMUTIPLEPARAM, generalSetReq);
    }

    @Override
    public boolean sendProtoFrame(ProtoFrame pf) {
        // If there is no live receive thread or the socket is closed, start is called to rebuild
        // both, and its result is only logged. The frame is passed to nativeSend whether or not
        // the restart worked. socket.isClosed is reached only when recvThread exists, and start
        // assigns socket before it creates the thread.
        if (recvThread == null || !recvThread.isAlive() || socket.isClosed()) {
            Log.i(TAG, "sendProtoFrame: udp thread not alive");
            Log.e(TAG, "sendProtoFrame: udp thread start =" + start());
        }
        return nativeSend(pf);
    }

    @Override
    protected byte getSenderSeq() {
        return CLIENT_SEQ_UDP;
    }

    @Override
    protected byte getSenderType() {
        return senderType;
    }

    @Override
    protected byte getRecvSeq(byte receiverType) {
        // Only the SDK and USER client types, the two values senderType can take, map to the UDP
        // sequence. Every other receiver type gets 0.
        if (receiverType == CLIENT_TYPE_SDK || receiverType == CLIENT_TYPE_USER) {
            return CLIENT_SEQ_UDP;
        } else {
            return 0;
        }
    }


    public boolean start() {
        // The host listens on the fixed HOST_PORT. A non-host keeps localPort, which is 0 and so
        // any free port on first use, and targets HOST_PORT remotely.
        if (DeepSDK.isHost) {
            localPort = HOST_PORT;
        } else {
            remotePort = HOST_PORT;
        }
        // The old thread is shut down first because shutdown closes the current socket field.
        // Doing it after the new bind would close the new socket, and on the host it would leave
        // HOST_PORT still taken.
        if (recvThread != null && recvThread.isRunning()) {
            recvThread.shutdown();
        }
        try {
            socket = new DatagramSocket(localPort);
            // This records the port actually bound, which registerIp reports to the peer.
            localPort = socket.getLocalPort();
            recvThread = new RecvThread();
            recvThread.start();
        } catch (Exception e) {
            Log.e(TAG, "start: failed :" + e.getMessage());
            // On failure, stop ends any thread and clears remoteIp before false is returned.
            stop();
            return false;
        }
        return true;
    }

    public void stop() {
        // shutdown closes the socket, which unblocks receive. If the thread already ended on its
        // own, this method leaves both recvThread and the socket as they are.
        if (recvThread != null && recvThread.isRunning()) {
            recvThread.shutdown();
            recvThread = null;
        }
        remoteIp = null;
    }


    public void registerRemoteIp(String ipAndPort) {
        // The input must split into exactly two parts on ':'. Anything else, including an IPv6
        // literal, is ignored. A non-numeric port throws NumberFormatException from parseInt.
        String[] addressInfo = ipAndPort.split(":");
        if (addressInfo.length == 2) {
            remoteIp = addressInfo[0];
            remotePort = Integer.parseInt(addressInfo[1]);
        }
    }

    public void write(byte[] buffer, boolean isLocal) {
        // The buffer is silently dropped unless the receive thread is alive. Otherwise the send
        // runs later on DeepSDK's runnable queue, not on the caller's thread.
        if (recvThread != null && recvThread.isAlive()) {
            DeepSDK.getInstance().postRunnable(new SendTask(buffer, isLocal));
        }
    }

    public void initCameraFocus() {
        start();
        try {
            setFixedFocusMode();
            int distance = getFocusValue(0);
            // A stored distance outside 0 to 1023 is replaced with 600 before it is applied.
            if (distance < 0 || distance > 1023) {
                Log.e(TAG, "initCameraFocus: no valid param.");
                distance = 600;
            }
            setFocusLength(distance);
            Log.i(TAG, "initCameraFocus: success");
        } catch (ProtocolException e) {
            Log.e(TAG, "initCameraFocus: " + e.getMessage());
        }
        stop();
    }

    public String registerIp() throws ProtocolException {
        // This sends "localIp:localPort" to the SDK client type and decodes the reply with the
        // default charset. localPort is only meaningful after start has bound the socket.
        byte[] info = syncTwoWay(CLIENT_TYPE_SDK,
                CMDSET_GENERAL,
                DMR_GENERAL_CMDID_PUSHLOCALIP,
                NetworkManager.getInstance().getLocalIpAddress().concat(":").concat(String.valueOf(localPort)).getBytes());
        return new String(info);
    }


    private class SendTask implements Runnable {
        private byte[] buffer;
        private boolean isLocal;


        public SendTask(byte[] buffer, boolean isLocal) {
            this.buffer = buffer;
            this.isLocal = isLocal;
        }


        @Override
        public void run() {
            try {
                // A local send from the host always goes to MCU_PORT on localhost, whatever
                // address is registered.
                if (DeepSDK.isHost && isLocal) {
                    Log.i(TAG, "send to " + InetAddress.getLocalHost().toString() + ":" + MCU_PORT);
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getLocalHost(), MCU_PORT);
                    socket.send(packet);
                } else {
                    DatagramPacket packet;
                    // With no registered address, the packet is broadcast to remotePort. On the
                    // host, remotePort only gets a value from registerRemoteIp.
                    if (remoteIp == null) {
                        packet = new DatagramPacket(buffer, buffer.length, NetworkManager.getInstance().getBroadcastAddress(), remotePort);
                    } else {
                        Log.i(TAG, "send to " + remoteIp + ":" + remotePort);
                        packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(remoteIp), remotePort);
                    }
                    socket.send(packet);
                }
            } catch (IOException e) {
                Log.e(TAG, "sendThread error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * UDP接收数据线程
     */
    private class RecvThread extends Thread {
        private boolean running;

        public RecvThread() {
            this.running = true;
        }

        private native void nativeDecode(byte[] data, int len);

        private native void nativeStart();

        private native void nativeStop();


        @Override
        public void run() {
            nativeStart();
            // One 2048-byte buffer is reused for every datagram, and longer datagrams are
            // truncated to it. Only the received length is passed to nativeDecode.
            byte[] temp = new byte[2048];
            DatagramPacket datagramPacket = new DatagramPacket(temp, temp.length);
            while (running) {
                try {
                    // This blocks until a datagram arrives, or throws once shutdown closes the
                    // socket.
                    socket.receive(datagramPacket);
                    nativeDecode(datagramPacket.getData(), datagramPacket.getLength());
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException, including the one caused by closing the socket, ends the
                    // loop so that nativeStop runs.
                    running = false;
                }
            }
            nativeStop();
        }


        /**
         * 停止接收UDP数据
         */
        public void shutdown() {
            // The socket is closed first so that a thread blocked in receive wakes up. Setting
            // running to false alone would leave it blocked.
            if (socket != null) {
                socket.close();
            }
            running = false;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
