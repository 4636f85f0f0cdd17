/*
 * Checked exception for malformed protocol payloads, carrying only a message.
 */
package com.pelriro.deepsdk.protocol.exception;

public class ProtocolException extends Exception{
    public ProtocolException(String msg){
        super(msg);
    }
}
