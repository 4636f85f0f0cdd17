package com.pelriro.deepsdk.io.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.Mcu;
import com.pelriro.deepsdk.camera.TofCommand;
import com.pelriro.deepsdk.protocol.ProtoFrame;
import com.pelriro.deepsdk.protocol.ProtocolManager;
import com.pelriro.deepsdk.protocol.StatusCallback;
import com.pelriro.deepsdk.protocol.StatusPushTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The glasses' side in one process, with the MCU stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
    /**
     * The Robolectric application serves as the context for every init in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Mcu mcu;

    /** The host's part of the device: its product name and the dummy sound's media. */
    public static void hostDevice() {
        // The product name is set before any init, and the first test checks that init then
        // reports isHost.
        ShadowBuild.setProduct("sdm660_64");
        // Every data source gets an empty MediaInfo, so a MediaPlayer given any source has media
        // info to work with under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * The app's start of the UDP link. On the JVM a socket closed while its receive blocks frees
     * its port a moment later, so a start right after a stop is tried again.
     */
    public static UdpManager startUdp() throws InterruptedException {
        UdpManager udp = UdpManager.getInstance();
        // Makes up to 40 tries, 50 ms apart, which is about 2 seconds. The manager is returned
        // even if every try fails.
        for (int i = 0; i < 40 && !udp.start(); i++) {
            Thread.sleep(50);
        }
        return udp;
    }

    @Before
    public void setUp() throws Exception {
        hostDevice();
        mcu = Mcu.start("750");
    }

    @After
    public void tearDown() throws Exception {
        mcu.stop();
        // UDP is stopped after each test so that the next startUdp can bind the port again.
        UdpManager.getInstance().stop();
    }

    @Test
    public void initSetsFixedFocusFromIspParameterZeroOr600() throws Exception {
        DeepSDK.getInstance().init(context);
        assertTrue(DeepSDK.isHost);
        // Init must switch autofocus to fixed, query the parameters, and then set absolute focus.
        // expect waits up to 600 x 50 ms = 30 s for each line.
        mcu.expect("SET_FOCUS_AUTO fixed");
        mcu.expect("GETMUTIPLEPARAM 8 8");
        mcu.expect("SET_FOCUS_ABSOLUTE 750");

        mcu.stop();
        // With no ISP parameter given, init sets the focus to 600.
        mcu = Mcu.start();
        DeepSDK.getInstance().init(context);
        mcu.expect("SET_FOCUS_ABSOLUTE 600");

        mcu.stop();
        // With no MCU listening at all, init must still return within 10 seconds.
        long start = System.currentTimeMillis();
        DeepSDK.getInstance().init(context);
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void statusPushReachesVersionCallback() throws Exception {
        DeepSDK.getInstance().init(context);
        UdpManager udp = startUdp();
        // The host is registered as its own remote, so the frame it sends comes back to it as
        // incoming.
        udp.registerRemoteIp("127.0.0.1:" + UdpManager.HOST_PORT);
        // each of two callbacks is told the new version and that it changed
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch both = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            StatusCallback callback = new StatusCallback() {
                @Override
                protected void onValue(Object value) {
                    seen.add(value + "/" + checkValueChanged());
                    both.countDown();
                }
            };
            callback.setTag(StatusPushTag.VERSION);
            ProtocolManager.getInstance().addStatusCallback(callback);
        }
        // The frame's last byte, 7, is the value that both callbacks must receive.
        udp.sendProtoFrame(new ProtoFrame((byte) 3, (byte) 1, (byte) 2, (byte) 1, (byte) 0, (byte) 0xF1,
                (short) 0, (byte) 0, (byte) 1, true, new byte[]{7}));
        assertTrue(both.await(5, TimeUnit.SECONDS));
        // Both callbacks see 7 with the changed flag true, so the first callback's check does not
        // clear the flag for the second.
        assertEquals(List.of("7/true", "7/true"), seen);
    }

    @Test
    public void damagedOrCutDatagramsAreDroppedAndReceivingGoesOn() throws Exception {
        DeepSDK.getInstance().init(context);
        UdpManager udp = startUdp();
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A 3-second timeout makes a missing answer fail the test instead of hanging it.
            phone.setSoTimeout(3000);
            // The host is pointed at this test socket, so everything it sends arrives here.
            udp.registerRemoteIp("127.0.0.1:" + phone.getLocalPort());
            // the version request as the host encodes it, caught on its way to the phone
            udp.sendProtoFrame(new ProtoFrame((byte) 3, (byte) 1, (byte) 2, (byte) 1, (byte) 0, (byte) 1,
                    (short) 5, (byte) 0, (byte) 2, false, new byte[]{0}));
            // The encoded request, captured here, is reused as the input for the datagrams below.
            byte[] request = receive(phone);

            byte[] damaged = request.clone();
            // Flipping one bit at offset 8 damages the frame without changing its length.
            damaged[8] ^= 0x40;
            byte[] noise = {1, (byte) 0xAA, 9};
            // mixed is the whole request with three noise bytes before it and three after: 3 +
            // length + 3 bytes.
            byte[] mixed = new byte[noise.length * 2 + request.length];
            System.arraycopy(noise, 0, mixed, 0, noise.length);
            System.arraycopy(request, 0, mixed, noise.length, request.length);
            System.arraycopy(noise, 0, mixed, noise.length + request.length, noise.length);
            // Three datagrams are sent: one with a bit flipped, one with its last 3 bytes cut off,
            // and the whole frame wrapped in noise. Only the last holds an intact frame.
            for (byte[] datagram : new byte[][]{damaged, Arrays.copyOf(request, request.length - 3), mixed}) {
                phone.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), UdpManager.HOST_PORT));
            }
            byte[] response = receive(phone);
            // The single answer is to the wrapped frame, and its third byte from the end must be
            // 123.
            assertEquals(123, response[response.length - 3]);
            phone.setSoTimeout(1000);
            try {
                // A second answer arriving within 1 s would mean the damaged or cut frame was
                // answered too.
                receive(phone);
                throw new AssertionError("a damaged or cut frame was answered");
            } catch (SocketTimeoutException expected) {
                // only the whole frame was answered
            }
        }
    }

    private static byte[] receive(DatagramSocket socket) throws Exception {
        // The 2048-byte buffer is larger than any frame here, and the copy keeps only the bytes
        // actually received.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static byte[] tofFrame(int distance, boolean goodHeader, boolean goodChecksum) {
        // Ten bytes: a 0x5A 0x5A header (the second byte is 0x5B for a bad header), then fixed
        // bytes, with the distance high byte first at indexes 4 and 5. For example, a distance of
        // 300 gives 0x01 0x2C.
        byte[] frame = {0x5A, (byte) (goodHeader ? 0x5A : 0x5B), 0x18, 0x04, (byte) (distance >> 8), (byte) distance, 3, 4, 0, 0};
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += frame[i] & 0xFF;
        }
        // The last byte is the low byte of the sum of bytes 0 to 8, made one too large to produce
        // a bad checksum.
        frame[9] = (byte) (goodChecksum ? sum : sum + 1);
        return frame;
    }

    @Test
    public void tofDistanceSetsTheFocusOnTheMcu() throws Exception {
        // These endpoints, interface and configuration build a fake USB serial device that is
        // added with permission granted, so the SDK's distance sensor manager can open it at init.
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 10, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 0xFF, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0xFF, 0, 0, "wch", "tof",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);

        DeepSDK.getInstance().init(context);
        mcu.expect("SET_FOCUS_ABSOLUTE 750");
        DeepSDK.getInstance().enableAutoFocusTof();
        // The driver and its connection are reached by field name so the test can read what was
        // sent and write replies into it.
        Object driver = ReflectionHelpers.getField(ReflectionHelpers.getField(DeepSDK.getInstance(), "tofManager"), "uartDriver");
        UsbDeviceConnection connection = ReflectionHelpers.getField(driver, "mDeviceConnection");
        DataInputStream sent = new DataInputStream(shadowOf(connection).getOutgoingDataStream());
        byte[] command = new byte[5];
        // Enabling must first send the 5-byte command for on.
        sent.readFully(command);
        assertArrayEquals(TofCommand.getCmd(true), command);

        int before = mcu.lines.size();
        // The first two frames have a bad header or a bad checksum. Afterwards there must be
        // exactly one new MCU line, and it must be focus 679.
        for (byte[] frame : new byte[][]{tofFrame(300, false, true), tofFrame(300, true, false),
                tofFrame(65300, true, true), tofFrame(65500, true, true), tofFrame(250, true, true)}) {
            shadowOf(connection).writeIncomingData(frame);
        }
        // Idling the main looper between sleeps lets work posted there run. The loop stops at the
        // first new MCU line or after about 5 s.
        for (int i = 0; i < 100 && mcu.lines.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        mcu.expect("SET_FOCUS_ABSOLUTE 679");
        assertEquals(before + 1, mcu.lines.size());

        // The read thread is taken before disabling so that the test can then wait for it to end.
        Thread reader = ReflectionHelpers.getField(ReflectionHelpers.getField(DeepSDK.getInstance(), "tofManager"), "readThread");
        DeepSDK.getInstance().disableAutoFocusTof();
        // Disabling must send the 5-byte command for off.
        sent.readFully(command);
        assertArrayEquals(TofCommand.getCmd(false), command);
        // After disabling, the read thread must end within 2 s, and a further frame must not add
        // any MCU line.
        shadowOf(connection).writeIncomingData(tofFrame(300, false, true));
        reader.join(2000);
        assertFalse(reader.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(before + 1, mcu.lines.size());
    }
}
