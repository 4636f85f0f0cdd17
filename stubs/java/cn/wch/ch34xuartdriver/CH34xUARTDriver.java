package cn.wch.ch34xuartdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the CH34x USB-serial chip's driver (not served): opens the chip through Android's
 * USB host API and moves the serial data over its bulk endpoints.
 */
public class CH34xUARTDriver {
    private static final int VENDOR_ID = 0x1A86;
    private static final int TIMEOUT_MS = 100;

    public UsbDeviceConnection mDeviceConnection;
    private final UsbManager usbManager;
    private final Context context;
    private final String permissionAction;
    private UsbDevice device;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private UsbRequest readRequest;
    private ByteBuffer pendingPacket;

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    /**
     * 0 when an attached chip was opened; -1 when none is attached or it could not be opened; -2
     * when permission is missing, which is then asked for.
     */
    public int ResumeUsbList() {
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (candidate.getVendorId() != VENDOR_ID) {
                continue;
            }
            if (!usbManager.hasPermission(candidate)) {
                usbManager.requestPermission(candidate, PendingIntent.getBroadcast(context, 0,
                        new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
                return -2;
            }
            mDeviceConnection = usbManager.openDevice(candidate);
            if (mDeviceConnection == null) {
                return -1;
            }
            device = candidate;
            return 0;
        }
        return -1;
    }

    /** Claims the chip's interface and finds its bulk endpoints. */
    public boolean UartInit() {
        if (mDeviceConnection == null || device.getInterfaceCount() == 0) {
            return false;
        }
        UsbInterface usbInterface = device.getInterface(0);
        if (!mDeviceConnection.claimInterface(usbInterface, true)) {
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                bulkIn = endpoint;
            } else {
                bulkOut = endpoint;
            }
        }
        if (bulkIn == null || bulkOut == null) {
            return false;
        }
        readRequest = new UsbRequest();
        return readRequest.initialize(mDeviceConnection, bulkIn);
    }

    /**
     * Writes the line settings to the chip's registers: 0x1312 the baud rate's prescaler and
     * divisor, 0x2518 the line control (data bits 5 to 8, parity 0 none, 1 odd, 2 even; 2 stop
     * bits).
     */
    public boolean SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        if (mDeviceConnection == null || baud <= 0) {
            return false;
        }
        long factor = 1532620800L / baud;
        int divisor = 3;
        while (factor > 0xfff0 && divisor > 0) {
            factor >>= 3;
            divisor--;
        }
        factor = 0x10000 - factor;
        int baudValue = (int) ((factor & 0xff00) | divisor);
        int lineControl = 0xC0 | (dataBits - 5) & 0x03;
        if (stopBits == 2) {
            lineControl |= 0x04;
        }
        if (parity == 1) {
            lineControl |= 0x08;
        } else if (parity == 2) {
            lineControl |= 0x18;
        }
        int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        return mDeviceConnection.controlTransfer(requestType, 0x9A, 0x1312, baudValue, null, 0, TIMEOUT_MS) >= 0
                && mDeviceConnection.controlTransfer(requestType, 0x9A, 0x2518, lineControl, null, 0, TIMEOUT_MS) >= 0;
    }

    public int WriteData(byte[] buffer, int length) {
        if (mDeviceConnection == null || bulkOut == null) {
            return -1;
        }
        return mDeviceConnection.bulkTransfer(bulkOut, buffer, length, TIMEOUT_MS);
    }

    /**
     * Reads one packet of the bulk in endpoint into buffer, at most length bytes: the bytes read,
     * 0 when none came in time (the request stays queued for the next call), or -1.
     */
    public int ReadData(byte[] buffer, int length) {
        if (mDeviceConnection == null || readRequest == null) {
            return -1;
        }
        if (pendingPacket == null) {
            pendingPacket = ByteBuffer.allocate(bulkIn.getMaxPacketSize());
            if (!readRequest.queue(pendingPacket)) {
                pendingPacket = null;
                return -1;
            }
        }
        try {
            if (mDeviceConnection.requestWait(TIMEOUT_MS) != readRequest) {
                return -1;
            }
        } catch (TimeoutException e) {
            return 0;
        }
        // the packet may have been queued by an earlier call with another buffer
        int received = Math.min(pendingPacket.position(), length);
        System.arraycopy(pendingPacket.array(), 0, buffer, 0, received);
        pendingPacket = null;
        return received;
    }
}
