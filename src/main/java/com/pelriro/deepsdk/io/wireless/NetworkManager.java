/*
 * Wraps the system WifiManager for the SDK. It checks and switches Wi-Fi power, joins a network
 * from a WifiAccess record, and reports the current SSID and addresses. One lazily built instance
 * is shared through getInstance(). Its constructor reads the WifiManager from the application
 * context held by DeepSDK, so DeepSDK must be set up before the first call. getIp scans every
 * network interface with java.net, while getLocalIpAddress and getBroadcastAddress read the Wi-Fi
 * connection and DHCP data instead.
 */
package com.pelriro.deepsdk.io.wireless;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.protocol.pack.WifiAccess;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkManager {

    public static final String TAG = NetworkManager.class.getSimpleName();

    /**
     * Singleton calls create() to build the instance, and the private constructor leaves
     * getInstance() as the only way to obtain one.
     */
    private static final Singleton<NetworkManager> singleton = new Singleton<NetworkManager>() {
        @Override
        protected NetworkManager create() {
            return new NetworkManager();
        }
    };

    private WifiManager wifiManager;


    private NetworkManager() {
        wifiManager = (WifiManager) DeepSDK.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static NetworkManager getInstance() {
        return singleton.get();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void enableWifi() {
        wifiManager.setWifiEnabled(true);
    }

    public void disableWifi() {
        wifiManager.setWifiEnabled(false);
    }

    public void connect(WifiAccess wifiAccess) {
        // The key is wrapped in double quotes, the form WifiConfiguration takes for a text
        // passphrase, while the SSID is passed through unchanged. hiddenSSID makes the system
        // probe for the network by name. addNetwork returns -1 when the configuration is refused,
        // and then the method returns without any signal.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = wifiAccess.ssid;
        wifiConfig.preSharedKey = "\"" + wifiAccess.key + "\"";
        wifiConfig.hiddenSSID = true;
        int netId = wifiManager.addNetwork(wifiConfig);
        if (netId != -1) {
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
        }
    }

    public String getCurrentSSID() {
        return wifiManager.getConnectionInfo().getSSID();
    }


    public String getIp() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    // Returns the first non-loopback address whose text has no colon, that is the
                    // first IPv4 one in interface order. It returns null if there is none or if
                    // enumeration throws.
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public InetAddress getBroadcastAddress() throws IOException {
        int intAddr =
                wifiManager.getDhcpInfo().ipAddress & wifiManager.getDhcpInfo().netmask
                        | ~wifiManager.getDhcpInfo().netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Copies the lowest byte into quads[0], so the int is read with its first octet in the
            // low byte, the same order Formatter.formatIpAddress uses.
            quads[k] = (byte) ((intAddr >> k * 8) & 0xff);
        }
        return InetAddress.getByAddress(quads);
    }

    public String getLocalIpAddress() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return Formatter.formatIpAddress(ipAddress);
    }
}
