package com.pelriro.deepsdk.imageProcessor.ocrlibrary;

import java.util.ArrayList;

/**
 * What the OCR engine read, one block per line of text; built by native code.
 */
public class OcrResult {
    private final ArrayList<TextBlock> textBlocks;

    public OcrResult(ArrayList<TextBlock> textBlocks) {
        // The list is stored as given and the getter returns it, so a change made through either
        // shows in this result.
        this.textBlocks = textBlocks;
    }

    public ArrayList<TextBlock> getTextBlocks() {
        return textBlocks;
    }
}
