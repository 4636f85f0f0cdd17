/*
 * Checks that the camera packs write 16-bit fields low byte first and read them back as unsigned
 * values.
 */
package com.pelriro.deepsdk.protocol.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pelriro.deepsdk.protocol.exception.ProtocolException;

import org.junit.Test;

public class PackTest {
    @Test
    public void cameraOffsetRoundTripsLowByteFirst() throws ProtocolException {
        byte[] bytes = new CameraOffset(2288, 1680).toBytes();
        // 2288 is 0x08F0 and 1680 is 0x0690, so the bytes are F0 08, then 90 06.
        assertArrayEquals(new byte[]{(byte) 0xF0, 0x08, (byte) 0x90, 0x06}, bytes);
        CameraOffset back = new CameraOffset(bytes);
        assertEquals(2288, back.dx);
        assertEquals(1680, back.dy);
        // A buffer shorter than the four bytes the two fields need is rejected.
        assertThrows(ProtocolException.class, () -> new CameraOffset(new byte[3]));
    }

    @Test
    public void cameraViewPosRoundTripsUnsigned16Bit() throws ProtocolException {
        CameraViewPos back = new CameraViewPos(new CameraViewPos(1, 255, 40000, 65535).toBytes());
        assertEquals(1, back.x);
        assertEquals(255, back.y);
        assertEquals(40000, back.w);
        assertEquals(65535, back.h);
    }
}
