/*
 * Receives per-intersection signal information for a service, possibly spread over several frames
 * joined in the center's signal buffer. The joined bytes hold a 16-bit node count followed by 13
 * bytes per node, decoded into a list of signal entries. A non-empty list is published to Kafka
 * and queued for database insertion. If the service is registered in ApplicationRepository, its
 * last communication time is refreshed.
 */
package com.lantetro.comm.server.xnet.server.process.response;

import com.lantetro.comm.server.kafka.KafkaProducerService;
import com.lantetro.comm.server.process.dbms.DbmsData;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.kafka.dto.EvpsSignalInfo;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.kafka.dto.KafkaEvpsSignalDto;
import com.lantetro.common.protocol.response.EvpsCommResponse;
import com.lantetro.common.protocol.response.RecvPacketDto;
import com.lantetro.common.utils.EvpsUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 구간별 신호 정보 수신
 * - 서비스 ID, 교차로 수, 신호 정보(노드 ID, 잔여 거리, 상태, 계획주기, A현시, B현시, 점등 보류 현시)
 */
public class EvpsSignal implements EvpsCommResponse {
    private static final Logger log = LoggerFactory.getLogger(EvpsSignal.class);

    private final DbmsDataProcess dbmsDataProcess;
    private final KafkaProducerService kafkaProducerService;

    @Override
    public boolean response(RecvPacketDto recvPacketDto) {
        boolean result = true;
        try {
            log.info("[{}]. EvpsSignal.response. Service Id: {}.", recvPacketDto.getCenter().getLogKey(), recvPacketDto.getPacket().getServiceId());

            if (recvPacketDto.getPacket().getCurrent() == 1 && recvPacketDto.getPacket().getTotal() == 1) {
                return makeData(recvPacketDto, recvPacketDto.getPacket().getBuffer());
            }

            // Frame 1 resets the signal buffer, later frames append, and the frame whose current
            // equals total triggers the parse.
            if (recvPacketDto.getPacket().getCurrent() == 1) {
                recvPacketDto.getCenter().clearSignalBuffer();
            }

            recvPacketDto.getCenter().addSignalBuffer(recvPacketDto.getPacket().getBuffer());
            if (recvPacketDto.getPacket().getCurrent() == recvPacketDto.getPacket().getTotal()) {

                log.info("[{}]. EvpsSignal.response: Service Id: {}, Recv All Frames. Sequence: Curr: ({}), Tot: ({})"
                        , recvPacketDto.getCenter().getLogKey(), recvPacketDto.getPacket().getServiceId()
                        , recvPacketDto.getPacket().getCurrent(), recvPacketDto.getPacket().getTotal());

                result = makeData(recvPacketDto, recvPacketDto.getCenter().getSignalBuffer().array());
                // Skipped if makeData throws, in which case the old bytes remain until the next
                // frame 1.
                recvPacketDto.getCenter().clearSignalBuffer();
            }

        } catch (Exception e) {
            log.error("[{}]. EvpsSignal.response: Service Id: {}, Exception. will be closed. {}"
                    , recvPacketDto.getCenter().getLogKey(), recvPacketDto.getPacket().getServiceId(), e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Returns false, with no side effects, when the count header or node data is too short.
     * Otherwise returns true, even when the list is empty or the service is unknown.
     */
    private boolean makeData(RecvPacketDto recvPacketDto, byte[] buffer) {
        EvpsCenter center = recvPacketDto.getCenter();

        int MIN_DATA_LENGTH = 2;
        int idx             =   0;
        if (buffer == null || buffer.length < MIN_DATA_LENGTH) {
            log.error("[{}]. EvpsSignal.response: Service Id: {}, Data Length Error: Required minimum data length({}), Cur({}). will be closed."
                    , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), MIN_DATA_LENGTH, buffer == null ? 0 : buffer.length);
            return false;
        }

        String serviceId = recvPacketDto.getPacket().getServiceId();
        // Node count is an unsigned big-endian 16-bit value.
        int nodeCount = ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);

        // Each node takes 13 bytes: 4 for the node ID, 4 for the remaining distance, and 5
        // single-byte fields. For 2 nodes the buffer needs at least 2 + 26 = 28 bytes.
        int reqDataSize = (13 * nodeCount);
        // Unlike EvpsService, this only checks for too few bytes, so any bytes beyond the last
        // node are ignored.
        if (buffer.length - idx < reqDataSize) {
            log.error("[{}]. EvpsSignal.response: Service Id: {}, Data Length Error: nodeCount({}), Required data length({}), Cur({}). will be closed."
                    , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), nodeCount, reqDataSize, buffer.length - idx);
            return false;
        }

        KafkaEvpsSignalDto signalDto = KafkaEvpsSignalDto.builder()
                .serviceId(serviceId)
                .clctDt(EvpsUtils.getClctDt())
                .signalList(new ArrayList<>())
                .build();

        for (int ii = 0; ii < nodeCount; ii++) {
            // Casting the first byte to long keeps the node ID unsigned, from 0 to 4294967295,
            // while remDist below is built as a signed int.
            long nodeId = ((long) (buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16)
                    | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);

            int remDist = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16)
                    | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);

            // The five one-byte fields are read as unsigned values from 0 to 255.
            int state = buffer[idx++] & 0xFF;
            int planClass = buffer[idx++] & 0xFF;
            int aRingPhase = buffer[idx++] & 0xFF;
            int bRingPhase = buffer[idx++] & 0xFF;
            int holdPhase = buffer[idx++] & 0xFF;

            EvpsSignalInfo signal = EvpsSignalInfo.builder()
                    .serviceId(serviceId)
                    .nodeId(nodeId)
                    .seqNo(ii+1)
                    .remDist(remDist)
                    .state(state)
                    .planClass(planClass)
                    .aRingPhase(aRingPhase)
                    .bRingPhase(bRingPhase)
                    .holdPhase(holdPhase)
                    .build();

            signalDto.getSignalList().add(signal);
        }

        log.info("[{}]. EvpsSignal.response: Service Id: {}, Signal List {} EA."
                , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), signalDto.getSignalList().size());
        if (center.isDump()) {
            log.info("[{}]. EvpsSignal.response: Service Id: {}, Signal: {}."
                    , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), signalDto.getSignalList());
        }


        // A missing service is only logged; the signals are still published and queued.
        KafkaEvpsServiceDto serviceDto = ApplicationRepository.getService(signalDto.getServiceId());
        if (serviceDto==null) {
            log.error("[{}]. EvpsSignal.response: Not Found Service Information. Service Id: {}", center.getLogKey(), signalDto.getServiceId());
        } else {
            serviceDto.updateLastCommTime();
        }

        // A zero node count produces an empty list, so nothing is sent or queued, but the call
        // still counts as success.
        if (!signalDto.getSignalList().isEmpty()) {
            kafkaProducerService.sendEvpsSignalTopic(signalDto);
            dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_INS_SIGNAL, center, signalDto));
        }

        return true;
    }

    public EvpsSignal(DbmsDataProcess dbmsDataProcess, KafkaProducerService kafkaProducerService) {
        this.dbmsDataProcess            = dbmsDataProcess;
        this.kafkaProducerService       = kafkaProducerService;
    }
}
