package com.lantetro.common.protocol.response;

/**
 * Handles one received frame; false closes the center's connection.
 */
public interface EvpsCommResponse {

    boolean response(RecvPacketDto recvPacketDto);
}
