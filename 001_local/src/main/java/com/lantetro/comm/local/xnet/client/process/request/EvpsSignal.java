package com.lantetro.comm.local.xnet.client.process.request;

import com.lantetro.common.kafka.dto.EvpsSignalInfo;
import com.lantetro.common.kafka.dto.KafkaEvpsSignalDto;
import com.lantetro.common.protocol.eEvpsOpCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 응급차량 특정신호 전송
 * 체계 -> 신호기
 */
public class EvpsSignal extends EvpsFrameData {

    /**
     * Constructor...
     * @param signal : KafkaEvpsSignalDto
     */
    public EvpsSignal(KafkaEvpsSignalDto signal) {
        super(eEvpsOpCode.EVPS_SIGNAL.getValue(), signal.getServiceId());

        /////////////////////////////////////////////////////////////////////////////////////
        // Evps Signal Body Size...
        int signalList = signal.getSignalList().size();
        // The count takes 2 bytes, then 13 per signal: nodeId 4, remDist 4 and five one-byte
        // fields. Two signals: 2 + 26 = 28.
        int bodySize = 2 + (signalList * 13);

        body = ByteBuffer.allocate(bodySize);
        body.order(ByteOrder.BIG_ENDIAN);
        this.setLength(bodySize);

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // signalList
        body.putShort((short)(signalList & 0xFFFF)); // signalList (2)

        // Entries go out in list order, and their number must match the count written above.
        for(int ii = 0; ii < signalList; ii++) {
            EvpsSignalInfo signalInfo = signal.getSignalList().get(ii);

            // nodeId is narrowed to its low 32 bits.
            body.putInt((int)signalInfo.getNodeId().longValue()); // nodeId (4)

            body.putInt(signalInfo.getRemDist()); // remDist (4) unit : m

            //////////////////////////////////////////////////////////////////////////////////////////
            // 신호 제어 상태 정보(0 : 일반제어, 1 : 현시변경중, 2 : 5초 전(현시변경은 5초전부터 미리 보냄), 3 : 즉시전환)
            body.put(signalInfo.getState().byteValue()); // state (1) state 중에 신호변경 5초전 필요

            //////////////////////////////////////////////////////////////////////////////////////////
            // 운영 계획 그룹 번호
            body.put(signalInfo.getPlanClass().byteValue()); // planClass (1)

            //////////////////////////////////////////////////////////////////////////////////////////
            // A링 현시 비트 시그널 페이즈 번호, 페이즈 1-1 (Bit 0)
            body.put(signalInfo.getARingPhase().byteValue()); // aRingPhase (1)

            //////////////////////////////////////////////////////////////////////////////////////////
            // B-1링 현시 비트 시그널 페이즈 번호, 페이즈 2-1 (Bit 1)
            body.put(signalInfo.getBRingPhase().byteValue()); // bRingPhase (1)

            //////////////////////////////////////////////////////////////////////////////////////////
            // B-1링 현시 비트 시그널 페이즈 번호, 페이즈 2-2 (Bit 2)
            body.put(signalInfo.getHoldPhase().byteValue()); // holdPhase (1)
        }
    }

    @Override
    public String getMsgType() {
        return "EvpsSignal";
    }

    @Override
    public ByteBuffer getByteBuffer() {

        ByteBuffer frame =  ByteBuffer.allocate(this.getHeadSize() + this.getBodySize());
        frame.put(this.getHeadBuffer().array());
        frame.put(this.getBodyBuffer().array());

        return frame;
    }
}
