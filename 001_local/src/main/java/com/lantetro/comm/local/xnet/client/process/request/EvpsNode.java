/*
 * Builds a node frame from a KafkaEvpsNodeDto. The header carries the node opcode, and the
 * big-endian body holds a 2-byte node count, then each node's id, 100-byte name, scaled position
 * and phase list. The body size is computed from the list sizes first, so the buffer is allocated
 * exactly and the header length is set before any field is written. Writing more bytes than that
 * sum would throw a BufferOverflowException.
 */
package com.lantetro.comm.local.xnet.client.process.request;

import com.lantetro.common.kafka.dto.EvpsNodeInfo;
import com.lantetro.common.kafka.dto.EvpsPhaseInfo;
import com.lantetro.common.kafka.dto.KafkaEvpsNodeDto;
import com.lantetro.common.protocol.eEvpsOpCode;
import com.torvaren.common.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 교차로 신호정보 요청
 * 체계 -> 신호기
 */
public class EvpsNode extends EvpsFrameData {

    /**
     * Constructor...
     * @param node : KafkaEvpsNodeDto
     */
    public EvpsNode(KafkaEvpsNodeDto node) {
        super(eEvpsOpCode.EVPS_NODE.getValue(), node.getServiceId());

        /////////////////////////////////////////////////////////////////////////////////////
        // Evps Node Body Size...
        int bodySize = 2;
        // Each node takes 114 fixed bytes: 4 for the id, 100 for the name, 4 for lat, 4 for lng
        // and 2 for the phase count. Each phase adds 32 bytes: four one-byte codes, six 4-byte
        // coordinates and two 2-byte angles.
        int lcList = node.getNodeList().size();
        for(int ii = 0; ii < lcList; ii++) {
            // For example, two nodes with 3 and 1 phases give 2 + (114 + 96) + (114 + 32) = 358
            // bytes.
            bodySize += 114 + (node.getNodeList().get(ii).getPhaseList().size() * 32);
        }

        body = ByteBuffer.allocate(bodySize);
        body.order(ByteOrder.BIG_ENDIAN);
        // The header stores only the low 16 bits of this size.
        this.setLength(bodySize);

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // nodeList
        body.putShort((short)(lcList & 0xFFFF)); // nodeList (2)

        for(int ii = 0; ii < lcList; ii++) {
            EvpsNodeInfo nodeInfo = node.getNodeList().get(ii);

            //////////////////////////////////////////////////////////////////////////////
            // 교차로 아이디
            body.putInt((int)nodeInfo.getNodeId().longValue()); // nodeId (4)

            //////////////////////////////////////////////////////////////////////////////
            // 교차로 명
            byte[] intNameArr = new byte[100];
            ByteUtils.copyStringToByteArray(intNameArr, nodeInfo.getNodeNm());
            body.put(intNameArr); // nodeNm (100)

            //////////////////////////////////////////////////////////////////////////////
            // 교차로 Latitude
            body.putInt((int)(nodeInfo.getLat() * 1000000)); // lat (4) degree*1,000,000

            //////////////////////////////////////////////////////////////////////////////
            // 교차로 Longitude
            body.putInt((int)(nodeInfo.getLng() * 1000000)); // lng (4) degree*1,000,000

            //////////////////////////////////////////////////////////////////////////////
            // 교차로 당 신호 페이즈 리스트
            int phaseList = nodeInfo.getPhaseList().size();
            body.putShort((short)(phaseList & 0xFFFF)); // phaseList (2)

            for(int jj = 0; jj < phaseList; jj++) {
                EvpsPhaseInfo phaseInfo = nodeInfo.getPhaseList().get(jj);

                // Each Integer code is narrowed to its low 8 bits.
                body.put(phaseInfo.getRing().byteValue()); // 링 번호 (A, B 링 구분)
                body.put(phaseInfo.getPhaseNo().byteValue()); // 페이즈 번호 (진입 링크 페이즈 번호)
                body.put(phaseInfo.getPlanClass().byteValue()); // 운영 계획 그룹 번호
                body.put(phaseInfo.getFlowNo().byteValue()); // 링크 교통 흐름 번호

                body.putInt((int)(phaseInfo.getHeadLat() * 1000000)); // headLat (4) degree*1,000,000
                body.putInt((int)(phaseInfo.getHeadLng() * 1000000)); // headLng (4) degree*1,000,000

                body.putInt((int)(phaseInfo.getMidLat() * 1000000)); // midLat (4) degree*1,000,000 : 제어점 위치
                body.putInt((int)(phaseInfo.getMidLng() * 1000000)); // midLng (4) degree*1,000,000 : 제어점 위치

                body.putInt((int)(phaseInfo.getEndLat() * 1000000)); // endLat (4) degree*1,000,000
                body.putInt((int)(phaseInfo.getEndLng() * 1000000)); // endLng (4) degree*1,000,000


                // Each angle keeps only its low 16 bits.
                body.putShort((short)(phaseInfo.getHeadAngle() & 0xFFFF)); //  headAngle (2) degree
                body.putShort((short)(phaseInfo.getEndAngle() & 0xFFFF)); // endAngle (2) degree // 북쪽(“0”)기준
            }
        }
    }

    @Override
    public String getMsgType() {
        return "EvpsNode";
    }

    @Override
    public ByteBuffer getByteBuffer() {

        ByteBuffer frame =  ByteBuffer.allocate(this.getHeadSize() + this.getBodySize());
        frame.put(this.getHeadBuffer().array());
        frame.put(this.getBodyBuffer().array());

        return frame;
    }
}
