/*
 * Builds a ping frame: the standard header with the ping opcode and the given service id, followed
 * by a 4-byte big-endian body that holds the sequence.
 */
package com.lantetro.comm.local.xnet.client.process.request;

import com.lantetro.common.protocol.eEvpsOpCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 패킷 유효성 체크
 * 체계 -> 신호기
 */
public class EvpsNetPing extends EvpsFrameData {

    /**
     * Constructor...
     */
    public EvpsNetPing(String serviceId, long sequence) {
        super(eEvpsOpCode.EVPS_NET_PING.getValue(), serviceId);

        /////////////////////////////////////////////////////////////////////////////////////
        // Evps Net Ping Body Size...
        int bodySize = 4;

        body = ByteBuffer.allocate(bodySize);
        body.order(ByteOrder.BIG_ENDIAN);
        this.setLength(bodySize);

        // The long sequence is cut to its low 32 bits.
        body.putInt((int) sequence);
    }

    @Override
    public String getMsgType() {
        return "EvpsNetPing";
    }

    @Override
    public ByteBuffer getByteBuffer() {

        // A 37-byte head plus a 4-byte body gives a 41-byte frame.
        ByteBuffer frame =  ByteBuffer.allocate(this.getHeadSize() + this.getBodySize());
        frame.put(this.getHeadBuffer().array());
        frame.put(this.getBodyBuffer().array());

        return frame;
    }
}
