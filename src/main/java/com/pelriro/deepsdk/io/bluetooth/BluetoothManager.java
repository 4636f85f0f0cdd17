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
    /**
     * The constructor is private: getInstance is the only way to get one.
     */
    private BluetoothManager() {
    }

    public static BluetoothManager getInstance() {
        return instance.get();
    }

    /** Whether a link is open: none is, as nothing opens one. */
    public boolean isReady() {
        return false;
    }

    /** Sends over the open link; false while none is open. */
    public boolean sendProtoFrame(ProtoFrame protoFrame) {
        // The frame is never sent; the result is isReady's, which is always false.
        return isReady();
    }
}
