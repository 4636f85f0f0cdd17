package com.pelriro.deepsdk.imageProcessor.ocrlibrary;

/**
 * One line of text read by the OCR engine; built by native code.
 */
public class TextBlock {
    private final String text;

    public TextBlock(String text) {
        // Kept as given, untrimmed; the OCR test trims before comparing.
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
