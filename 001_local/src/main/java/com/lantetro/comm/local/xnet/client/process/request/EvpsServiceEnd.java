/*
 * Builds a service-end frame from a KafkaEvpsServiceEndDto. It is the header with the service-end
 * opcode and the DTO's service id, followed by a 4-byte big-endian body that carries the reason
 * code.
 */
package com.lantetro.comm.local.xnet.client.process.request;

import com.lantetro.common.kafka.dto.KafkaEvpsServiceEndDto;
import com.lantetro.common.protocol.eEvpsOpCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 응급차량 운행정보 해지
 * 체계 -> 신호기
 */
public class EvpsServiceEnd extends EvpsFrameData {

    /**
     * Constructor...
     * @param service : KafkaEvpsServiceEndDto
     */
    public EvpsServiceEnd(KafkaEvpsServiceEndDto service) {
        super(eEvpsOpCode.EVPS_SERVICE_END.getValue(), service.getServiceId());

        /////////////////////////////////////////////////////////////////////////////////////
        // Evps Service End Body Size...
        int bodySize = 4;

        body = ByteBuffer.allocate(bodySize);
        body.order(ByteOrder.BIG_ENDIAN);
        // Sets the header length to the 4-byte body size before the reason is written.
        this.setLength(bodySize);

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        //Reason 사유(0 : 정상해지, 1 : 시스템 해지, 2 : Center 해지, 3 : Backup System 해지)
        body.putInt(service.getReason()); // reason (4)
    }

    @Override
    public String getMsgType() {
        return "EvpsServiceEnd";
    }

    @Override
    public ByteBuffer getByteBuffer() {

        // The frame is 37 + 4 = 41 bytes, copied from both backing arrays, and its position is
        // left at the end.
        ByteBuffer frame =  ByteBuffer.allocate(this.getHeadSize() + this.getBodySize());
        frame.put(this.getHeadBuffer().array());
        frame.put(this.getBodyBuffer().array());

        return frame;
    }
}
