/*
 * Wi-Fi credentials exchanged as text in the form "ssid;key". toBytes builds that string, and the
 * byte constructor splits it back into its two fields.
 */
package com.pelriro.deepsdk.protocol.pack;

import com.pelriro.deepsdk.protocol.ProtoConstants;

public class WifiAccess {

    public static final String TAG = WifiAccess.class.getSimpleName();

    public String ssid;
    public String key;

    public WifiAccess(String ssid, String key) {
        this.ssid = ssid;
        this.key = key;
    }

    /**
     * Null input, or text that does not split into the accepted shapes, throws an Exception with
     * ERR_WIFI_ACCESS. The bytes are decoded with the platform default charset, the same one
     * getBytes uses in toBytes.
     */
    public WifiAccess(byte[] data) throws Exception{
        if(data != null) {
            String str = new String(data);
            // String.split drops trailing empty strings. So "net;" yields one element, "net;pw"
            // yields two, and ";" yields none.
            String[] splits = str.split(";");
            if(splits.length == 2) {
                this.ssid = splits[0];
                this.key = splits[1];
            } else if (splits.length == 1 && str.endsWith(";")) {
                this.ssid = splits[0];
                this.key = "";
            } else {
                throw new Exception(ProtoConstants.ERR_WIFI_ACCESS);
            }
        }
        else {
            throw new Exception(ProtoConstants.ERR_WIFI_ACCESS);
        }
    }

    public byte[] toBytes(){
        return ssid.concat(";").concat(key).getBytes();
    }
}
