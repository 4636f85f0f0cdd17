/*
 * Renders one line of text with the host's Java imaging, copies it into an Android bitmap, and
 * checks that the OCR engine returns exactly that line as a single block.
 */
package com.pelriro.deepsdk.imageProcessor.ocrlibrary;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.pelriro.deepsdk.Frames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;

@RunWith(RobolectricTestRunner.class)
public class OcrEngineTest {
    @Test
    public void detectBitmapReadsItsLineOfText() {
        BufferedImage image = Frames.text("DEEP SDK 2026", 700, 90);
        // getRGB gives packed ARGB ints in the same layout that setPixels takes, so the pixels go
        // across without conversion.
        int[] pixels = image.getRGB(0, 0, 700, 90, null, 0, 700);
        Bitmap bitmap = Bitmap.createBitmap(700, 90, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 700, 0, 0, 700, 90);
        OcrResult result = new OcrEngine(RuntimeEnvironment.getApplication()).detectBitmap(bitmap);
        assertEquals(1, result.getTextBlocks().size());
        // trim removes any spaces the engine adds around the line before the text is compared.
        assertEquals("DEEP SDK 2026", result.getTextBlocks().get(0).getText().trim());
    }
}
