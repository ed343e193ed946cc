package com.lantetro.comm.local.xnet.client.process.request;

import com.lantetro.common.kafka.dto.KafkaEvpsEventDto;
import com.lantetro.common.protocol.eEvpsOpCode;
import com.torvaren.common.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 응급차량 현재 위치 정보
 *  체계 -> 신호기
 */
public class EvpsEvent extends EvpsFrameData {

    /**
     * Constructor...
     * @param event : KafkaEvpsEventDto
     */
    public EvpsEvent(KafkaEvpsEventDto event) {
        super(eEvpsOpCode.EVPS_EVENT.getValue(), event.getServiceId());

        /////////////////////////////////////////////////////////////////////////////////////
        // Evps Event Body Size: evNo (10), then curLat, curLng, curSpd and remDist (4 each).
        int bodySize = 10 + 16;

        // Big-endian. Coordinates are degrees times 1,000,000, truncated to int: 37.5665123
        // becomes 37566512, and ±180 degrees fits in an int.
        body = ByteBuffer.allocate(bodySize);
        body.order(ByteOrder.BIG_ENDIAN);
        // The header's length field carries the body size.
        this.setLength(bodySize);

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // evNo (10)
        byte[] evNoArr = new byte[10];
        // The array is always 10 bytes, so the field width is fixed whatever the length of evNo.
        ByteUtils.copyStringToByteArray(evNoArr, event.getEvNo());
        body.put(evNoArr);

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // curLat Latitude // DUList[]로 주게 될 시, sizeof(double)
        body.putInt((int)(event.getCurLat() * 1000000)); // curLat (4) degree*1,000,000

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // curLng Longitude // DUList[]로 주게 될 시, sizeof(double)
        body.putInt((int)(event.getCurLng() * 1000000)); // curLng (4) degree*1,000,000

        body.putInt(event.getCurSpd()); // curSpd (4) unit : km/h

        body.putInt(event.getRemDist()); // remDist (4) unit : m
    }

    @Override
    public String getMsgType() {
        return "EvpsEvent";
    }

    /**
     * Head then body. The returned buffer's position is left at its end, so readers use array(),
     * as the encoder does.
     */
    @Override
    public ByteBuffer getByteBuffer() {

        ByteBuffer frame =  ByteBuffer.allocate(this.getHeadSize() + this.getBodySize());
        frame.put(this.getHeadBuffer().array());
        frame.put(this.getBodyBuffer().array());

        return frame;
    }
}
