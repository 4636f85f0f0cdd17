/*
 * Controls a TOF sensor over a CH34x USB serial driver and turns its readings into camera focus.
 * The constructor opens and configures the serial port. enableAutoFocus starts a TofReadThread and
 * sends the on command; the thread's FOCUS messages reach CallbackHandler on its looper, which
 * forwards the value over UDP. disableAutoFocus sends the off command and stops the thread.
 */
package com.pelriro.deepsdk.camera;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.pelriro.deepsdk.io.socket.UdpManager;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;

public class TofManager {
    public static class CallbackHandler extends Handler {

        public CallbackHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // FOCUS carries the focus value in arg1, which is forwarded over UDP without waiting for
            // a reply; other message codes are ignored.
            if (msg.what == TofReadThread.FOCUS) {
                try {
                    Log.e(TAG, "callback:" + "set focus=" + msg.arg1);
                    UdpManager.getInstance().setFocusLengthNoResponse(msg.arg1);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final static String TAG = TofManager.class.getSimpleName();
    private static final String permissionAction = "com.pelriro.deepsdk.USB_PERMISSION";
    private final CallbackHandler callbackHandler;
    private final CH34xUARTDriver uartDriver;
    private TofReadThread readThread;


    public TofManager(Context context, CallbackHandler callbackHandler) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.uartDriver = new CH34xUARTDriver(usbManager, context, permissionAction);
        this.callbackHandler = callbackHandler;
        // The result is ignored, so a failed init still leaves a built manager with an
        // unconfigured port.
        uartInit();
    }

    public boolean uartInit() {
        // 0 means the device list was resumed; -1 is logged as an open failure, and any other
        // value as missing permission.
        int retval = uartDriver.ResumeUsbList();
        if (retval == 0) {
            // With code 0 but no device connection, the method returns false without logging.
            if (uartDriver.mDeviceConnection != null) {
                if (!uartDriver.UartInit()) {//对串口设备进行初始化操作
                    Log.e(TAG, "uartInit: failed");
                    return false;
                }
                uartDriver.SetConfig(115200, (byte) 8,//配置串口波特率
                        (byte) 1, (byte) 0, (byte) 0);
                return true;
            }
        } else if (retval == -1) {//打开设备失败
            Log.e(TAG, "uartInit: open failed");
        } else {
            Log.e(TAG, "uartInit: no permission");
        }
        return false;
    }

    public void enableAutoFocus() {
        // A live read thread is reused, but the enable command is written on every call.
        if (readThread == null || !readThread.isAlive()) {
            readThread = new TofReadThread(uartDriver, callbackHandler);
            readThread.start();
        }
        // enable tof
        byte[] bytes = TofCommand.getCmd(true);
        uartDriver.WriteData(bytes, bytes.length);
    }

    public void disableAutoFocus() {
        // disable tof
        byte[] bytes = TofCommand.getCmd(false);
        // The off command is sent before the thread is asked to exit, and the field is cleared
        // either way, so the next enable starts a fresh thread.
        uartDriver.WriteData(bytes, bytes.length);

        if (readThread != null && readThread.isAlive()) {
            readThread.exit();
        }
        readThread = null;
    }
}
