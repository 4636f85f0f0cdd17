/*
 * Tag values for StatusCallback.setTag; ProtocolManager sends version pushes to callbacks tagged
 * VERSION.
 */
package com.pelriro.deepsdk.protocol;

public class StatusPushTag {
    public static final int VERSION = 1;
}
