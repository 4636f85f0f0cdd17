/*
 * Shared helper that holds the platform Wi-Fi service, obtained through the DeepSDK application
 * context when the single instance is built. The instance is reached through getInstance, which
 * goes through the instanceHolder Singleton. The class also declares a list for scan results and
 * an enum of Wi-Fi cipher categories.
 */
package com.pelriro.deepsdk.system;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Singleton;

import java.util.List;

public class NetworkHelper {
    public static final String TAG = NetworkHelper.class.getSimpleName();

    private static final Singleton<NetworkHelper> instanceHolder = new Singleton<NetworkHelper>() {
        @Override
        protected NetworkHelper create() {
            return new NetworkHelper();
        }
    };

    public static NetworkHelper getInstance() {
        return instanceHolder.get();
    }

    /**
     * Fetched once in the constructor with Context.WIFI_SERVICE. This requires DeepSDK to hold an
     * application context by that time.
     */
    private WifiManager wifiManager;
    private List<ScanResult> scanResults;

    private NetworkHelper() {
        wifiManager = (WifiManager)DeepSDK.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Cipher categories: WEP, WPA, open (no password), and invalid.
     */
    public enum WifiCipherType {
        WIFICIPHER_WEP,
        WIFICIPHER_WPA,
        WIFICIPHER_NOPASS,
        WIFICIPHER_INVALID
    }
}
