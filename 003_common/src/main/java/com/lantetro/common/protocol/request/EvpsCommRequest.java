package com.lantetro.common.protocol.request;

/**
 * A frame the server sends to a center.
 */
public interface EvpsCommRequest {

    boolean makeCrc();

    byte[] getPacket();
}
