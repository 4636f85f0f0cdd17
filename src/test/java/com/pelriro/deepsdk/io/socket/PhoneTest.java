/*
 * Tests the phone side of the SDK's UDP link against a host in a child JVM and an MCU peer, both
 * started once for the class. setUp re-initialises the SDK and registers the loopback host before
 * each test. Results are checked three ways: through UdpManager's getters, through raw command
 * frames sent by request, and through the host's own STATE line, read back by hostState. Sets that
 * get no reply are polled with eventually.
 */
package com.pelriro.deepsdk.io.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.HostRole;
import com.pelriro.deepsdk.Mcu;
import com.pelriro.deepsdk.protocol.ProtoFrame;
import com.pelriro.deepsdk.protocol.ProtocolManager;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The phone's side in this process; the host (HostRole) and the MCU stand-in in their own. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    private static Mcu mcu;
    private static Mcu host;
    private String hostIp;

    @BeforeClass
    public static void startPeers() throws Exception {
        mcu = Mcu.start();
        // Runs HostRole's tests through JUnitCore in a new JVM, using this JVM's java binary,
        // classpath and native library path.
        host = new Mcu(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "org.junit.runner.JUnitCore", HostRole.class.getName());
        host.expect("HOST READY");
    }

    @AfterClass
    public static void stopPeers() throws Exception {
        host.stop();
        mcu.stop();
    }

    @Before
    public void setUp() throws Exception {
        HostRole.loopbackWifi(RuntimeEnvironment.getApplication());
        DeepSDK.getInstance().init(RuntimeEnvironment.getApplication());
        UdpManager udp = HostTest.startUdp();
        // Aims the link at the host on the loopback address and HOST_PORT; the first test expects
        // registerIp to give back 127.0.0.1.
        udp.registerRemoteIp("127.0.0.1:" + UdpManager.HOST_PORT);
        hostIp = udp.registerIp();
    }

    private static ProtoFrame request(int cmdId, byte[] data) {
        ProtoFrame frame = new ProtoFrame((byte) 3, (byte) 1, (byte) 2, (byte) 1, (byte) 0, (byte) cmdId,
                DeepSDK.getInstance().getSeq(), (byte) 0, (byte) 2, false, data);
        // The frame is registered as expected before it is sent, so a reply that arrives before
        // waitSync is called still has an entry to match; waitSync gives up after 2000 ms.
        ProtocolManager.getInstance().expect(frame);
        UdpManager.getInstance().sendProtoFrame(frame);
        return ProtocolManager.getInstance().waitSync(frame, 2000);
    }

    private static String hostState(String command) throws Exception {
        // Only lines printed after this count is taken are searched, so a STATE line from an
        // earlier command is not taken as this answer.
        int seen = host.lines.size();
        OutputStream in = host.process.getOutputStream();
        in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        // Polls up to 100 times, 50 ms apart, which is about 5 seconds, copying the line list on
        // each pass.
        for (int i = 0; i < 100; i++) {
            List<String> lines = new ArrayList<>(host.lines);
            for (String line : lines.subList(seen, lines.size())) {
                if (line.startsWith("STATE")) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the host did not answer");
    }

    interface Check {
        boolean holds() throws ProtocolException;
    }

    /** Fire-and-forget sets may arrive after the get that follows them. */
    private static void eventually(Check check) throws Exception {
        // Up to 50 tries 100 ms apart, so a set has about 5 seconds to take effect before the test
        // fails.
        for (int i = 0; i < 50; i++) {
            if (check.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("never held");
    }

    @Test
    public void hostAnswersThePhoneThroughItsServices() throws Exception {
        assertEquals("127.0.0.1", hostIp);
        UdpManager udp = UdpManager.getInstance();
        udp.setCameraViewPos(10, 20, 640, 480);
        eventually(() -> udp.getCameraViewPos().x == 10);
        assertEquals(480, udp.getCameraViewPos().h);
        udp.setCameraOffset(30, 40);
        eventually(() -> udp.getCameraOffset().dx == 30);
        assertEquals(40, udp.getCameraOffset().dy);

        udp.setVolume(7);
        eventually(() -> udp.getVolume() == 7);
        udp.mute();
        assertTrue(hostState("state").contains("muted=true"));

        // Command -125 makes -127 answer 0 and -126 makes it answer 1, so the two reads show both
        // states.
        request(-125, null);
        assertEquals(0, request(-127, null).data[0]);
        request(-126, null);
        assertEquals(1, request(-127, null).data[0]);
        request(-124, "HomeNet;secret".getBytes(StandardCharsets.UTF_8));
        assertTrue(hostState("state").contains("networks=HomeNet,"));
        assertEquals(123, request(1, new byte[]{0}).data[0]);

        // After the host is told to disable, a get that needs its reply throws ProtocolException
        // instead of returning; the disable command must itself be answered with a STATE line.
        hostState("disable");
        assertThrows(ProtocolException.class, udp::getCameraViewPos);
    }

    @Test
    public void focusCommandsReachTheMcuThroughTheHost() throws Exception {
        UdpManager udp = UdpManager.getInstance();
        udp.setFocusLength(512);
        mcu.expect("SET_FOCUS_ABSOLUTE 512");
        assertEquals(512, udp.getFocusLength());
        udp.setAutoFocusMode();
        mcu.expect("SET_FOCUS_AUTO auto");
        mcu.lines.clear();
        udp.setFixedFocusMode();
        mcu.expect("SET_FOCUS_AUTO fixed");

        // Lengths 1024 and -1 are refused with ProtocolException, and after the 300 ms wait the
        // MCU has printed no line, so neither reached it.
        mcu.lines.clear();
        assertThrows(ProtocolException.class, () -> udp.setFocusLength(1024));
        assertThrows(ProtocolException.class, () -> udp.setFocusLengthNoResponse(-1));
        Thread.sleep(300);
        assertEquals(0, mcu.lines.size());
    }
}
