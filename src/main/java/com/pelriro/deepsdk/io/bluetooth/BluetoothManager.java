package com.pelriro.deepsdk.io.bluetooth;

import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.protocol.ProtoFrame;

/**
 * The Bluetooth channel of the protocol. No link is opened by the SDK, so it is never ready and
 * ProtocolManager sends over UDP instead.
 */
public class BluetoothManager {
    public static final String TAG = BluetoothManager.class.getSimpleName();
    private static final Singleton<BluetoothManager> instance = new Singleton<BluetoothManager>() {
        @Override
        protected BluetoothManager create() {
            return new BluetoothManager();
        }
    };
    private boolean linkOpen;

    private BluetoothManager() {
    }

    public static BluetoothManager getInstance() {
        return instance.get();
    }

    public boolean isReady() {
        return linkOpen;
    }

    public boolean sendProtoFrame(ProtoFrame protoFrame) {
        return linkOpen;
    }
}
