package com.pelriro.deepsdk.imageProcessor.ocrlibrary;

/**
 * The ID card's fields read so far: the 18-character resident ID number.
 */
public class IdInfo {
    private String id;

    /**
     * Takes one OCR line; keeps it and returns true only when, without spaces, it is 17 digits
     * followed by a digit or X.
     */
    public boolean setId(String text) {
        // Only spaces are removed; tabs or a lowercase x still fail the match.
        String candidate = text.replace(" ", "");
        if (!candidate.matches("\\d{17}[\\dX]")) {
            // A refused line leaves the id kept earlier in place.
            return false;
        }
        this.id = candidate;
        return true;
    }

    public String getId() {
        return id;
    }
}
