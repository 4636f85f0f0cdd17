/*
 * Plays the glasses' side for tests that cross the link. It fakes a loopback Wi-Fi, marks the
 * device as host, initialises the SDK, starts UDP and enables the protocol with a task that only
 * stores the camera view position and offset it is given. After printing HOST READY it reads
 * standard input until it closes. For each line it prints one STATE line with Wi-Fi on or off, the
 * configured networks' SSIDs, and the music stream's volume and mute flag.
 */
package com.pelriro.deepsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelriro.deepsdk.io.socket.HostTest;
import com.pelriro.deepsdk.protocol.ProtocolManager;
import com.pelriro.deepsdk.protocol.pack.CameraOffset;
import com.pelriro.deepsdk.protocol.pack.CameraViewPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

/**
 * Test helper: the glasses' side as a process of its own (run by JUnitCore in a child JVM) for
 * tests that cross the link. Prints "HOST READY", then answers each line on its input with its
 * state; the line "disable" first disables the protocol task.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRole {
    /** This device's Wi-Fi: address 127.0.0.1, so nothing is sent past the loopback. */
    public static WifiManager loopbackWifi(Context context) {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        return wifi;
    }

    @Test
    public void serve() throws Exception {
        // The host's device settings are put in place before init runs.
        HostTest.hostDevice();
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = loopbackWifi(context);
        DeepSDK.getInstance().init(context);
        HostTest.startUdp();
        DeepSDK.getInstance().enableProtocol(new ProtocolManager.ProtocolTask() {
            // Starts as a 1920x1080 view at the origin with no offset, and each setter replaces
            // the held object, so a later get returns whatever was last set.
            private CameraViewPos pos = new CameraViewPos(0, 0, 1920, 1080);
            private CameraOffset offset = new CameraOffset(0, 0);

            @Override
            public CameraViewPos getCameraViewPos() {
                return pos;
            }

            @Override
            public void setCameraViewPos(CameraViewPos pos) {
                this.pos = pos;
            }

            @Override
            public CameraOffset getCameraOffset() {
                return offset;
            }

            @Override
            public void setCameraOffset(CameraOffset offset) {
                this.offset = offset;
            }
        });
        // Printed only once UDP and the protocol are up, so a process reading this output can wait
        // for it before it sends lines.
        System.out.println("HOST READY");
        AudioManager audio = context.getSystemService(AudioManager.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Blocks for each line, and the test ends only when standard input is closed.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("disable")) {
                // The protocol is disabled before this line's STATE is printed, and nothing here
                // enables it again.
                DeepSDK.getInstance().disableProtocol();
            }
            StringBuilder networks = new StringBuilder();
            for (WifiConfiguration configuration : wifi.getConfiguredNetworks()) {
                networks.append(configuration.SSID).append(',');
            }
            System.out.println("STATE wifi=" + wifi.isWifiEnabled() + " networks=" + networks
                    + " volume=" + audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    + " muted=" + audio.isStreamMute(AudioManager.STREAM_MUSIC));
        }
    }
}
