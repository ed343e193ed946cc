/*
 * Immutable bundle, made with the builder, of one parsed frame, the center it came from and its
 * receive time.
 */
package com.lantetro.common.protocol.response;

import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.protocol.EvpsCommPacket;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class RecvPacketDto {
    private final long recvTime;
    private final EvpsCenter center;
    private final EvpsCommPacket packet;
}
