/*
 * Receives the node list of a service, which may be split over several frames, and turns it into
 * node and phase records. response reassembles the frames in the center's node buffer and calls
 * makeData once with the whole payload: the buffer is cleared on frame 1, appended on each frame,
 * and parsed and cleared on the last. makeData reads a 2-byte node count, then for each node a
 * 114-byte record followed by its 32-byte phase records, and attaches each node to the service in
 * ApplicationRepository. Finally it sends the nodes to Kafka and queues node and phase inserts.
 * Because the node buffer on EvpsCenter is state kept across calls, frames must arrive in order.
 */
package com.lantetro.comm.server.xnet.server.process.response;

import com.lantetro.comm.server.kafka.KafkaProducerService;
import com.lantetro.comm.server.process.dbms.DbmsData;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.kafka.dto.EvpsNodeInfo;
import com.lantetro.common.kafka.dto.EvpsPhaseInfo;
import com.lantetro.common.kafka.dto.KafkaEvpsNodeDto;
import com.lantetro.common.kafka.dto.KafkaEvpsPhaseDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.protocol.response.EvpsCommResponse;
import com.lantetro.common.protocol.response.RecvPacketDto;
import com.lantetro.common.utils.EvpsByteUtils;
import com.lantetro.common.utils.EvpsUtils;
import com.torvaren.common.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

//    3.3. EVPS - LINUX
//        3.3.1. 노드정보 수신 처리
@Slf4j
@RequiredArgsConstructor
public class EvpsNode implements EvpsCommResponse {

    private final DbmsDataProcess dbmsDataProcess;

    private final KafkaProducerService kafkaProducerService;

    @Override
    public boolean response(final RecvPacketDto data) {
        boolean result = true;
        try {
            log.info("[{}]. EvpsNode.response. Service Id: {}.", data.getCenter().getLogKey(), data.getPacket().getServiceId());
            // 1 Frame 일때 처리
            if(data.getPacket().getCurrent() == 1 && data.getPacket().getTotal() == 1){
                // Single-frame message: the payload is parsed directly and the center's node
                // buffer is left untouched.
                result = makeData(data, data.getPacket().getBuffer());
            }
            else{
                if(data.getPacket().getCurrent() == 1){
                    // Frame 1 starts a new message and discards bytes left from an earlier
                    // incomplete one. A later frame that arrives without its frame 1 is appended
                    // to whatever is already buffered.
                    data.getCenter().clearNodeBuffer();
                }

                // Frames before the last are only appended, and the call returns true without
                // parsing. With total 3, frames 1 and 2 return true and frame 3 triggers parsing.
                data.getCenter().addNodeBuffer(data.getPacket().getBuffer());

                // 마지막 Frame일 경우 처리
                if(data.getPacket().getCurrent() == data.getPacket().getTotal()){
                    log.info("[{}]. EvpsNode.response: Service Id: {}, Recv All Frames. Sequence: Curr: ({}), Tot: ({})",
                            data.getCenter().getLogKey(), data.getPacket().getServiceId(),
                            data.getPacket().getCurrent(), data.getPacket().getTotal());
                    // Parses the concatenation of all buffered frames, then clears the buffer
                    // whether parsing returned true or false. If makeData throws, the clear is
                    // skipped and the catch returns false.
                    result = makeData(data, data.getCenter().getNodeBuffer().array());
                    data.getCenter().clearNodeBuffer();
                }
            }
        } catch (Exception e) {
            log.error("[{}]. EvpsNode.response: Service Id: {}, Exception. will be closed. {}",
                    data.getCenter().getLogKey(), data.getPacket().getServiceId(), e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Returns false on any length shortfall and true otherwise. The checks use >=, so bytes beyond
     * the last declared phase are not read.
     */
    private boolean makeData(final RecvPacketDto data, final byte[] buffer) {
        final EvpsCenter center = data.getCenter();
        // 3.3.1.1. buffer 유효성 Chcek
        if (buffer != null && buffer.length >= 2) {
            final String serviceId = data.getPacket().getServiceId();

            // ix is the single read cursor, advanced through the node counts, node records and
            // phase records in order.
            int ix = 0;
            // 3.3.1.1.1. node 갯수 2 BYTES UNSIGNED SHORT
            int nodeCount = (buffer[ix++] & 0xFF) << 8 |
                    (buffer[ix++] & 0xFF);
            log.info("[{}]. EvpsNode.response: Service Id: {}, nodeCount({}).", center.getLogKey(), data.getPacket().getServiceId(), nodeCount);

            // Each node record up to its phases is 4 (node id) + 100 (name) + 4 + 4 (lat, lng) + 2
            // (phase count) = 114 bytes, so 3 nodes need at least 342 bytes after the count; phase
            // bytes are checked separately per node. The count is at most 65535, so the product
            // fits in an int.
            int reqDataSize = 114 * nodeCount;
            if((buffer.length - ix) >= reqDataSize){
                // KAFKA 노드 & 단계 전송 객체
                KafkaEvpsNodeDto nodeDto = KafkaEvpsNodeDto.builder()
                        .serviceId(serviceId)
                        .clctDt(EvpsUtils.getClctDt())
                        .nodeList(new ArrayList<>())
                        .build();
                // Phases of all nodes are gathered here for a single DB insert; they are not sent
                // to Kafka.
                KafkaEvpsPhaseDto phaseDto = KafkaEvpsPhaseDto.builder()
                        .serviceId(serviceId)
                        .phaseList(new ArrayList<>())
                        .build();

                // The pause runs on the thread handling this packet, before the service lookup and
                // before any node record is read.
                TimeUtils.sleep(200);

                // A missing service is only logged. Parsing and the Kafka and DB output still go
                // ahead, but the nodes are not attached to anything in the repository.
                final KafkaEvpsServiceDto service = ApplicationRepository.getService(nodeDto.getServiceId());
                if(service == null) {
                    log.error("[{}]. EvpsNode.response: Service Id: {}, Not Found Service Information.",
                            center.getLogKey(), nodeDto.getServiceId());
                }
                else{
                    service.updateLastCommTime();
                }

                for(int ii=0; ii<nodeCount;ii++){
                    // 2.1.1.1.1. 구간 시작 노드번호 4 BYTES UNSIGNED INT
                    long nodeId = ((long) (buffer[ix++] & 0xFF) << 24) |
                            ((long) (buffer[ix++] & 0xFF) << 16) |
                            ((long) (buffer[ix++] & 0xFF) << 8) |
                            ((long) (buffer[ix++] & 0xFF));

                    // 2.1.1.1.2. 노드명 100 BYTES
                    final byte[] nodeNmArr = Arrays.copyOfRange(buffer, ix, ix+100);
                    ix+=100;

                    // 2.1.1.1.3. 노드 위도 4 BYTES INT
                    int currentLat = (buffer[ix++] & 0xFF) << 24 |
                            (buffer[ix++] & 0xFF) << 16 |
                            (buffer[ix++] & 0xFF) << 8  |
                            (buffer[ix++] & 0xFF);
                    // 2.1.1.1.4. 노드 경도 4 BYTES INT
                    int currentLng = (buffer[ix++] & 0xFF) << 24 |
                            (buffer[ix++] & 0xFF) << 16 |
                            (buffer[ix++] & 0xFF) << 8  |
                            (buffer[ix++] & 0xFF);

                    // seqNo is the 1-based position of the node in the message, and it is also
                    // stamped on every phase of that node.
                    int seqNo = ii + 1;
                    final EvpsNodeInfo node = EvpsNodeInfo.builder()
                            .serviceId(nodeDto.getServiceId())
                            .seqNo(seqNo)
                            .nodeId(nodeId)
                            .nodeNm(EvpsByteUtils.toString(nodeNmArr))
                            .lat(currentLat/1000000.0)
                            .lng(currentLng/1000000.0)
                            .phaseList(new ArrayList<>())
                            .build();
                    // The same EvpsNodeInfo object goes into the Kafka DTO and into the service's
                    // node list, so phases added to it later show up in both.
                    nodeDto.getNodeList().add(node);
                    if(service != null) {
                        // The service's list is appended to and not cleared here, so a repeated
                        // node message adds further entries.
                        service.getNodeList().add(node);
                    }

                    // 2.1.1.1.5. 구간 단계 수 2 BYTES UNSIGNED SHORT
                    int phaseCount = (buffer[ix++] & 0xFF) << 8 |
                            (buffer[ix++] & 0xFF);
                    log.info("[{}]. EvpsNode.response: Service Id: {}, node({}), phaseCount({}).", center.getLogKey(), data.getPacket().getServiceId(), nodeId, phaseCount);

                    // Checked per node against the bytes still left. Each phase is 4 one-byte
                    // fields + 6 four-byte coordinates + 2 two-byte angles = 32 bytes, so 3 phases
                    // need 96 bytes. Bytes needed by later nodes are not part of this check.
                    int reqPhaseDataSize = 32 * phaseCount;
                    if((buffer.length - ix) >= reqPhaseDataSize){
                        for(int jj=0;jj<phaseCount;jj++){
                            // 2.1.1.1.5.1. 설비그룹번호 1 BYTE UNSIGNED CHAR
                            int ring = buffer[ix++] & 0xFF;
                            // 2.1.1.1.5.2. 설비번호 1 BYTE UNSIGNED CHAR
                            int phaseNo = buffer[ix++] & 0xFF;
                            // 2.1.1.1.5.3. 기종 1 BYTE UNSIGNED CHAR
                            int planClass = buffer[ix++] & 0xFF;
                            // 2.1.1.1.5.4. 설비방향 1 BYTE UNSIGNED CHAR
                            int flowNo = buffer[ix++] & 0xFF;
                            // 2.1.1.1.5.5. 설비 위치 좌표  - 전면 위도 4 BYTES INT
                            int headLat = (buffer[ix++] & 0xFF) << 24 |
                                    (buffer[ix++] & 0xFF) << 16 |
                                    (buffer[ix++] & 0xFF) << 8  |
                                    (buffer[ix++] & 0xFF);
                            // 2.1.1.1.5.6. 설비 위치 좌표  - 전면 경도 4 BYTES INT
                            int headLng = (buffer[ix++] & 0xFF) << 24 |
                                    (buffer[ix++] & 0xFF) << 16 |
                                    (buffer[ix++] & 0xFF) << 8  |
                                    (buffer[ix++] & 0xFF);

                            // 2.1.1.1.5.7. 설비 위치 좌표  - 중심 위도 4 BYTES INT
                            int midLat = (buffer[ix++] & 0xFF) << 24 |
                                    (buffer[ix++] & 0xFF) << 16 |
                                    (buffer[ix++] & 0xFF) << 8  |
                                    (buffer[ix++] & 0xFF);
                            // 2.1.1.1.5.8. 설비 위치 좌표  - 중심 경도 4 BYTES INT
                            int midLng = (buffer[ix++] & 0xFF) << 24 |
                                    (buffer[ix++] & 0xFF) << 16 |
                                    (buffer[ix++] & 0xFF) << 8  |
                                    (buffer[ix++] & 0xFF);

                            // 2.1.1.1.5.9. 설비 위치 좌표  - 후면 위도 4 BYTES INT
                            int endLat = (buffer[ix++] & 0xFF) << 24 |
                                    (buffer[ix++] & 0xFF) << 16 |
                                    (buffer[ix++] & 0xFF) << 8  |
                                    (buffer[ix++] & 0xFF);
                            // 2.1.1.1.5.10. 설비 위치 좌표  - 후면 경도 4 BYTES INT
                            int endLng = (buffer[ix++] & 0xFF) << 24 |
                                    (buffer[ix++] & 0xFF) << 16 |
                                    (buffer[ix++] & 0xFF) << 8  |
                                    (buffer[ix++] & 0xFF);

                            // 2.1.1.1.5.11. 전면부 설비 방향  - 전면 각도 2 BYTES UNSIGNED SHORT
                            int headAngle = (buffer[ix++] & 0xFF) << 8 |
                                    (buffer[ix++] & 0xFF);

                            // 2.1.1.1.5.12. 전면부 설비 방향  - 후면 각도 2 BYTES UNSIGNED SHORT
                            int endAngle = (buffer[ix++] & 0xFF) << 8 |
                                    (buffer[ix++] & 0xFF);

                            // Phase coordinates use the same micro-degree scaling as the nodes,
                            // while the angles stay raw unsigned shorts from 0 to 65535.
                            final EvpsPhaseInfo phase = EvpsPhaseInfo.builder()
                                    .serviceId(nodeDto.getServiceId())
                                    .seqNo(seqNo)
                                    .nodeId(nodeId)
                                    .ring(ring)
                                    .phaseNo(phaseNo)
                                    .planClass(planClass)
                                    .flowNo(flowNo)
                                    .headLat(headLat/1000000.0)
                                    .headLng(headLng/1000000.0)
                                    .midLat(midLat/1000000.0)
                                    .midLng(midLng/1000000.0)
                                    .endLat(endLat/1000000.0)
                                    .endLng(endLng/1000000.0)
                                    .headAngle(headAngle)
                                    .endAngle(endAngle)
                                    .build();
                            // The phase object is shared between its node (reachable through the
                            // Kafka node DTO and the service) and the phase DTO used for the DB
                            // insert.
                            node.getPhaseList().add(phase);
                            phaseDto.getPhaseList().add(phase);
                        }
                    } else{
                        log.error("[{}]. EvpsNode.response: Service Id: {}, Phase Data Length Error: Required data length({}), Cur({}). will be closed."
                                , center.getLogKey(), data.getPacket().getServiceId()
                                , reqPhaseDataSize
                                , (buffer.length - ix));
                        // Returning here skips all Kafka and DB output, but nodes already appended
                        // to the service's node list stay there.
                        return false;
                    }
                } // Node for End.
                log.info("[{}]. EvpsNode.response: Service Id: {}, Node List {} EA.", center.getLogKey(), data.getPacket().getServiceId(), nodeDto.getNodeList().size());
                if(center.isDump()){
                    log.info("[{}]. EvpsNode.response: Service Id: {}, Node: {}.", center.getLogKey(), data.getPacket().getServiceId(), nodeDto.getNodeList());
                }

                // With nodeCount 0, a 2-byte payload passes every check, produces no output and
                // returns true; the service's last communication time was still updated above.
                if(!nodeDto.getNodeList().isEmpty()){
                    // KAFKA 로그 처리
                    kafkaProducerService.sendEvpsNodeTopic(nodeDto);
                    // DB INSERT 처리 큐 입력
                    dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_INS_NODE, center, nodeDto));
                }
                // Phases go only to the DB queue, and only when at least one node declared a
                // phase.
                if(!phaseDto.getPhaseList().isEmpty()){
                    // DB INSERT 처리 큐 입력
                    dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_INS_PHASE, center, phaseDto));
                }
            } // if Data Length Check End.
            else{
                // Too few bytes for the declared nodes: the message is rejected before any node is
                // read and before the service's last communication time is touched.
                log.error("[{}]. EvpsNode.response: Service Id: {}, Data Length Error: nodeCount({}), Required data length({}), Cur({}). will be closed."
                        , center.getLogKey(), data.getPacket().getServiceId()
                        , nodeCount
                        , reqDataSize
                        , (buffer.length - ix));
                return false;
            }

            return true;
        }
        else {
            // Fewer than 2 bytes, or null (logged as 0), cannot hold the node count.
            log.error("[{}]. EvpsNode.response: Service Id: {}, Data Length Error: Required minimum data length({}), Cur({}). will be closed."
                    , center.getLogKey(), data.getPacket().getServiceId()
                    , 2
                    , (buffer == null ? 0 : buffer.length));
            return false;
        }

    }
}
