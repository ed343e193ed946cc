/*
 * Handles a service-end message whose 4-byte payload carries only an end reason. The reason
 * becomes an end record, and the service that EvpsService stored in ApplicationRepository is
 * stamped with it and then removed. An event and the end record are published to Kafka, and an
 * event insert followed by a service update are queued for the database.
 */
package com.lantetro.comm.server.xnet.server.process.response;

import com.lantetro.comm.server.kafka.KafkaProducerService;
import com.lantetro.comm.server.process.dbms.DbmsData;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.kafka.dto.KafkaEvpsEventDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceEndDto;
import com.lantetro.common.protocol.response.EvpsCommResponse;
import com.lantetro.common.protocol.response.RecvPacketDto;
import com.lantetro.common.utils.EvpsUtils;
import com.torvaren.common.utils.TimeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 서비스 종료 정보 수신
 * - 서비스ID, 종료 사유
 */
public class EvpsServiceEnd implements EvpsCommResponse {
    private static final Logger log = LoggerFactory.getLogger(EvpsServiceEnd.class);

    private final DbmsDataProcess dbmsDataProcess;
    private final KafkaProducerService kafkaProducerService;

    @Override
    public boolean response(RecvPacketDto recvPacketDto) {
        boolean result = true;
        try {
            log.info("[{}]. EvpsServiceEnd.response. Service Id: {}.", recvPacketDto.getCenter().getLogKey(), recvPacketDto.getPacket().getServiceId());
            return makeData(recvPacketDto, recvPacketDto.getPacket().getBuffer());
        } catch (Exception e) {
            log.error("[{}]. EvpsServiceEnd.response: Service Id: {}, Exception. will be closed. {}"
                    , recvPacketDto.getCenter().getLogKey(), recvPacketDto.getPacket().getServiceId(), e.getMessage());
            result = false;
        }

        return result;
    }

    private KafkaEvpsServiceEndDto getData(String serviceId, byte[] buffer, int idx) {
        // Reads the reason as a big-endian 32-bit signed int from buffer[idx] to buffer[idx+3];
        // makeData passes idx 0.
        int status = ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16)
                | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);

        return KafkaEvpsServiceEndDto.builder()
                .serviceId(serviceId)
                .clctDt(EvpsUtils.getClctDt())
                .reason(status)
                .build();
    }

    private boolean makeData(RecvPacketDto recvPacketDto, byte[] buffer) {
        EvpsCenter center = recvPacketDto.getCenter();

        int MIN_DATA_LENGTH = 4;
        int idx             =   0;
        // The payload must be exactly 4 bytes; a shorter or longer one is rejected before anything
        // is read.
        if (buffer == null || buffer.length != MIN_DATA_LENGTH) {
            log.error("[{}]. EvpsServiceEnd.response: Service Id: {}, Data Length Error: Required data length({}), Cur({}). will be closed."
                    , center.getLogKey(), recvPacketDto.getPacket().getServiceId(), MIN_DATA_LENGTH, buffer == null ? 0 : buffer.length);
            return false;
        }

        KafkaEvpsServiceEndDto serviceEndDto = getData(recvPacketDto.getPacket().getServiceId(), buffer, idx);
        log.info("[{}]. EvpsServiceEnd.response: Service Id: {}, {}"
                , center.getLogKey(), serviceEndDto.getServiceId(), serviceEndDto);

        // Event code 2. The vehicle number, position, speed and distance are filled in below from
        // the stored service.
        KafkaEvpsEventDto eventDto = KafkaEvpsEventDto.builder()
                .serviceId(serviceEndDto.getServiceId())
                .clctDt(EvpsUtils.getClctDt())
                .eventCd(2)
                .build();

        KafkaEvpsServiceDto serviceInfo = ApplicationRepository.getService(serviceEndDto.getServiceId());
        // When no service is registered, a placeholder with vehicle number "-" and zero position,
        // speed and distance lets the event and update still be produced.
        if (serviceInfo == null) {
            log.error("[{}]. EvpsServiceEnd.response: Service Id: {}, Not Found Service Information.", center.getLogKey(), serviceEndDto.getServiceId());
            serviceInfo = new KafkaEvpsServiceDto();
            serviceInfo.setServiceId(serviceEndDto.getServiceId());
            serviceInfo.setEvNo("-");
            serviceInfo.setCurLat(0.0);
            serviceInfo.setCurLng(0.0);
            serviceInfo.setCurSpd(0);
            serviceInfo.setServiceDist(0);
        }
        // When found, serviceInfo is the repository's own object, so these changes are made on it
        // before it is deleted. The status code becomes the received reason value.
        serviceInfo.updateLastCommTime();
        serviceInfo.setStatusCd(serviceEndDto.getReason());

        eventDto.setEvNo(serviceInfo.getEvNo());
        eventDto.setCurLat(serviceInfo.getCurLat());
        eventDto.setCurLng(serviceInfo.getCurLng());
        eventDto.setCurSpd(serviceInfo.getCurSpd());
        eventDto.setRemDist(serviceInfo.getServiceDist());

        // Blocks the handling thread for 500 ms before the service is removed from the repository.
        TimeUtils.sleep(500L);
        ApplicationRepository.delService(serviceInfo.getServiceId());

        // Both Kafka sends happen only after the repository entry is removed.
        kafkaProducerService.sendEvpsEventTopic(eventDto);
        kafkaProducerService.sendEvpsServiceEndTopic(serviceEndDto);

        // The event row is queued 200 ms ahead of the service row.
        dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_INS_EVENT, center, eventDto));

        TimeUtils.sleep(200L);
        dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_UPD_SERVICE, center, serviceInfo));

        return true;
    }

    public EvpsServiceEnd(DbmsDataProcess dbmsDataProcess, KafkaProducerService kafkaProducerService) {
        this.dbmsDataProcess            = dbmsDataProcess;
        this.kafkaProducerService       = kafkaProducerService;
    }
}
