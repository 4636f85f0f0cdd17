/*
 * Collects the barcode formats a BarcodeScanner should look for. Builder calls append format flags
 * to a list in call order, and build copies that list into a BarcodeFormat.
 * BarcodeScanner.createClient then turns the list into ML Kit scanner options, treating the first
 * entry apart from the rest.
 */
package com.pelriro.deepsdk.imageProcessor.scan.barcodeScan;

import java.util.ArrayList;
import java.util.List;

public class BarcodeFormat {
    /**
     * Each named format is a distinct power of two, so flags can be combined with bitwise OR. The
     * values -1 and 0 are not single bits; they mark unknown and all formats.
     */
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 0x0001;
    public static final int FORMAT_CODE_39 = 0x0002;
    public static final int FORMAT_CODE_93 = 0x0004;
    public static final int FORMAT_CODABAR = 0x0008;
    public static final int FORMAT_DATA_MATRIX = 0x0010;
    public static final int FORMAT_EAN_13 = 0x0020;
    public static final int FORMAT_EAN_8 = 0x0040;
    public static final int FORMAT_ITF = 0x0080;
    public static final int FORMAT_QR_CODE = 0x0100;
    public static final int FORMAT_UPC_A = 0x0200;
    public static final int FORMAT_UPC_E = 0x0400;
    public static final int FORMAT_PDF417 = 0x0800;
    public static final int FORMAT_AZTEC = 0x1000;

    private List<Integer> supportTypes;

    /**
     * Private, so instances come only from Builder.build.
     */
    private BarcodeFormat(List<Integer> supportTypes) {
        this.supportTypes = supportTypes;
    }

    /**
     * Returns the list this object holds, in the order the builder added its entries; createClient
     * relies on that order.
     */
    public List<Integer> getSupportTypes() {
        return supportTypes;
    }

    /**
     * Every method appends without checking for repeats, so calling CODE_128 twice stores 0x0001
     * twice.
     */
    public static class Builder {
        private List<Integer> supportTypes = new ArrayList<>();

        public Builder CODE_128() {
            supportTypes.add(FORMAT_CODE_128);
            return this;
        }

        public Builder CODE_39() {
            supportTypes.add(FORMAT_CODE_39);
            return this;
        }

        public Builder CODE_93() {
            supportTypes.add(FORMAT_CODE_93);
            return this;
        }

        public Builder CODABAR() {
            supportTypes.add(FORMAT_CODABAR);
            return this;
        }

        public Builder DATA_MATRIX() {
            supportTypes.add(FORMAT_DATA_MATRIX);
            return this;
        }

        public Builder EAN_13() {
            supportTypes.add(FORMAT_EAN_13);
            return this;
        }

        public Builder EAN_8() {
            supportTypes.add(FORMAT_EAN_8);
            return this;
        }

        public Builder ITF() {
            supportTypes.add(FORMAT_ITF);
            return this;
        }

        public Builder QR_CODE() {
            supportTypes.add(FORMAT_QR_CODE);
            return this;
        }

        public Builder UPC_A() {
            supportTypes.add(FORMAT_UPC_A);
            return this;
        }

        public Builder UPC_E() {
            supportTypes.add(FORMAT_UPC_E);
            return this;
        }

        public Builder PDF417() {
            supportTypes.add(FORMAT_PDF417);
            return this;
        }

        public Builder AZTEC() {
            supportTypes.add(FORMAT_AZTEC);
            return this;
        }

        /**
         * Drops earlier picks and stores 0 alone, but later calls still append after it:
         * ALL().QR_CODE() yields [0, 0x0100].
         */
        public Builder ALL(){
            supportTypes.clear();
            supportTypes.add(FORMAT_ALL_FORMATS);
            return this;
        }

        /**
         * The built object gets its own copy of the list, so later builder calls leave an already
         * built format as it is.
         */
        public BarcodeFormat build() {
            return new BarcodeFormat(new ArrayList<>(supportTypes));
        }
    }

}
