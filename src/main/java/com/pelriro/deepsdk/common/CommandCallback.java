/*
 * Receives a command's outcome: the frame on success, or onFailure otherwise.
 */
package com.pelriro.deepsdk.common;

import com.pelriro.deepsdk.protocol.ProtoFrame;

public interface CommandCallback {
    void onSuccess(ProtoFrame frame);

    void onFailure();
}
