/*
 * Receives an emergency-vehicle service report, which may arrive split over several frames. The
 * frames are joined in a buffer held on the sending center, and the joined bytes are decoded into
 * a service record with its route points. The record is registered in the shared
 * ApplicationRepository, published to Kafka, and queued as service, route and event rows for the
 * database. response handles framing and failures, and makeData does the fixed-layout decoding and
 * all publishing.
 */
package com.lantetro.comm.server.xnet.server.process.response;

import com.lantetro.comm.server.kafka.KafkaProducerService;
import com.lantetro.comm.server.process.dbms.DbmsData;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.kafka.dto.EvpsRouteInfo;
import com.lantetro.common.kafka.dto.KafkaEvpsEventDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.protocol.response.EvpsCommResponse;
import com.lantetro.common.protocol.response.RecvPacketDto;
import com.lantetro.common.utils.EvpsByteUtils;
import com.lantetro.common.utils.EvpsUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 긴급 차량 서비스 정보 수신
 * - 서비스 ID, 차량 번호, 현재 위치(위도, 경도), 서비스 명, 도착 위치, 차량 길이, 경로 목록
 */
public class EvpsService implements EvpsCommResponse {
    private static final Logger log = LoggerFactory.getLogger(EvpsService.class);

    /**
     * Queue of database work; each successfully decoded report adds two or three DbmsData items to
     * it.
     */
    private final DbmsDataProcess dbmsDataProcess;
    private final KafkaProducerService kafkaProducerService;

    @Override
    public boolean response(RecvPacketDto recvPacketDto) {
        boolean result = true;
        try {
            log.info("[{}]. EvpsService.response. Service Id: {}.", recvPacketDto.getCenter().getLogKey(), recvPacketDto.getPacket().getServiceId());

            // A single-frame report (current 1 of total 1) is parsed straight from the packet,
            // bypassing the center's service buffer, so any partial data held there is left
            // untouched.
            if (recvPacketDto.getPacket().getCurrent() == 1 && recvPacketDto.getPacket().getTotal() == 1) {
                return makeData(recvPacketDto, recvPacketDto.getPacket().getBuffer());
            }

            // Frame 1 starts a new report, so bytes left from an earlier incomplete sequence are
            // discarded. Frames are appended in arrival order, and nothing checks that current
            // rises by one.
            if (recvPacketDto.getPacket().getCurrent() == 1) {
                recvPacketDto.getCenter().clearServiceBuffer();
            }

            recvPacketDto.getCenter().addServiceBuffer(recvPacketDto.getPacket().getBuffer());
            // For example, with total 3, frames 1 and 2 only append, and frame 3 triggers the
            // parse of all three payloads joined.
            if (recvPacketDto.getPacket().getCurrent() == recvPacketDto.getPacket().getTotal()) {
                log.info("[{}]. EvpsService.response: Service Id: {}, Recv All Frames. Sequence: Curr: ({}), Tot: ({})"
                        , recvPacketDto.getCenter().getLogKey(), recvPacketDto.getPacket().getServiceId()
                        , recvPacketDto.getPacket().getCurrent(), recvPacketDto.getPacket().getTotal());

                result = makeData(recvPacketDto, recvPacketDto.getCenter().getServiceBuffer().array());
                // Cleared after parsing whether makeData returned true or false. If makeData
                // throws, this line is skipped and the buffer is only reset when the next frame 1
                // arrives.
                recvPacketDto.getCenter().clearServiceBuffer();
            }
        } catch (Exception e) {
            log.error("[{}]. EvpsService.response: Service Id: {}, Exception. will be closed. {}"
                    , recvPacketDto.getCenter().getLogKey(), recvPacketDto.getPacket().getServiceId(), e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Decodes a big-endian layout: a 180-byte fixed header followed by routeCount points of 8
     * bytes each. Returns false, with no side effects, when either length check fails.
     */
    private boolean makeData(RecvPacketDto recvPacketDto, byte[] buffer) {
        EvpsCenter center = recvPacketDto.getCenter();

        // 180 is the sum of the header fields read below: 10 + 4 + 4 + 100 + 4 + 4 + 4 + 20 + 20 +
        // 4 + 4 + 2.
        int MIN_DATA_LENGTH = 180;
        int idx             =   0;
        if (buffer == null || buffer.length < MIN_DATA_LENGTH) {
            log.error("[{}]. EvpsService.response: Service Id: {}, Data Length Error: Required minimum data length({}), Cur({}). will be closed."
                    , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), MIN_DATA_LENGTH, buffer == null ? 0 : buffer.length);
            return false;
        }

        byte[] vehNoArr  = Arrays.copyOfRange(buffer, idx, idx+10); idx += 10;
        // Each four-byte field is assembled big-endian into a signed int; masking with 0xFF stops
        // each byte from sign-extending, so bytes 0x00 0x01 0x00 0x00 give 65536.
        int currentLat      = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16) | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);
        int currentLng      = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16) | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);
        byte[] serviceNameArr = Arrays.copyOfRange(buffer, idx, idx+100); idx += 100;
        int arrivalLat      = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16) | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);
        int arrivalLng      = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16) | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);

        int vehicleLength   = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16) | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);

        byte[] ocrNoArr = Arrays.copyOfRange(buffer, idx, idx+20); idx += 20;
        byte[] ocrTypeArr = Arrays.copyOfRange(buffer, idx, idx+20); idx += 20;
        int arrivalTime      = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16) | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);
        int distance      = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16) | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);
        // Route count is an unsigned 16-bit value, from 0 to 65535.
        int routeCount      = ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);
        log.info("[{}]. EvpsService.response: Service Id: {}, routeCount({})."
                , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), routeCount);

        int reqDataSize = (8 * routeCount);
        // The remaining bytes must equal the route data exactly, so trailing bytes are rejected as
        // well. For 3 routes idx is 180, and the buffer must be exactly 204 bytes long.
        if (buffer.length - idx != reqDataSize) {
            log.error("[{}]. EvpsService.response: Service Id: {}, Data Length Error: routeCount({}), Required data length({}), Cur({}). will be closed."
                    , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), routeCount, reqDataSize, buffer.length - idx);
            return false;
        }

        // Coordinates arrive as integer millionths of a degree, so 37566535 becomes 37.566535.
        // Text fields are converted with EvpsByteUtils and trimmed, and speed and status start at
        // the fixed values 0 and 1.
        KafkaEvpsServiceDto serviceDto = KafkaEvpsServiceDto.builder()
                .serviceId(recvPacketDto.getPacket().getServiceId())
                .clctDt(EvpsUtils.getClctDt())
                .evNo(EvpsByteUtils.toString(vehNoArr).trim())
                .curLat((double)currentLat / 1000000)
                .curLng((double)currentLng / 1000000)
                .serviceNm(EvpsByteUtils.toString(serviceNameArr).trim())
                .arrLat((double)arrivalLat / 1000000)
                .arrLng((double)arrivalLng / 1000000)
                .arrTm(arrivalTime)
                .vehLen(vehicleLength)
                .ocrNo(EvpsByteUtils.toString(ocrNoArr).trim())
                .ocrType(EvpsByteUtils.toString(ocrTypeArr).trim())
                .serviceDist(distance)
                .curSpd(0)
                .statusCd(1)
                .routeList(new ArrayList<>())
                .lastCommTime(System.currentTimeMillis())
                .centerObj(center)
                .build();

        if (center.isDump()) {
            log.info("[{}]. EvpsService.response: Service Id: {}, {}"
                    , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), serviceDto);
        }

        // Route points are numbered from 1 in the order received, and each carries the service ID.
        for (int ii = 0; ii < routeCount; ii++) {
            int routeLat = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16) | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);
            int routeLng = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16) | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);

            EvpsRouteInfo routeInfo = EvpsRouteInfo.builder()
                    .serviceId(serviceDto.getServiceId())
                    .seqNo(ii + 1)
                    .lat((double)routeLat / 1000000)
                    .lng((double)routeLng / 1000000)
                    .build();
            serviceDto.getRouteList().add(routeInfo);
        }

        log.info("[{}]. EvpsService.response: Service Id: {}, Route List {} EA."
                , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), serviceDto.getRouteList().size());
        if (center.isDump()) {
            log.info("[{}]. EvpsService.response: Service Id: {}, Route: {}."
                    , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), serviceDto.getRouteList());
        }

        // Registers the record in the shared repository under its service ID, which is where
        // EvpsSignal and EvpsServiceEnd later look it up with getService.
        ApplicationRepository.addService(serviceDto.getServiceId(), serviceDto);
        kafkaProducerService.sendEvpsServiceTopic(serviceDto);
        dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_INS_SERVICE, center, serviceDto));

        // Route rows are queued only when at least one point arrived. The service row is always
        // queued.
        if (!serviceDto.getRouteList().isEmpty()) {
            dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_INS_ROUTE, center, serviceDto));
        }

        // An event with code 0 is queued for the database only, not sent to Kafka, and copies the
        // speed and distance just stored in the service record.
        KafkaEvpsEventDto eventDto = KafkaEvpsEventDto.builder()
                .clctDt(EvpsUtils.getClctDt())
                .serviceId(serviceDto.getServiceId())
                .evNo(EvpsByteUtils.toString(vehNoArr).trim())
                .eventCd(0)
                .curLat(serviceDto.getCurLat())
                .curLng(serviceDto.getCurLng())
                .curSpd(serviceDto.getCurSpd())
                .remDist(serviceDto.getServiceDist())
                .build();
        dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_INS_EVENT, center, eventDto));

        return true;
    }

    public EvpsService(DbmsDataProcess dbmsDataProcess, KafkaProducerService kafkaProducerService) {
        this.dbmsDataProcess            = dbmsDataProcess;
        this.kafkaProducerService       = kafkaProducerService;
    }
}
