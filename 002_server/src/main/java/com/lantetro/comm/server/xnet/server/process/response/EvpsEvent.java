/*
 * Handles one received section-event packet. It checks that the payload is exactly 26 bytes and
 * decodes it into a KafkaEvpsEventDto holding vehicle number, position, speed and remaining
 * distance. That one DTO then feeds three outputs: a Kafka send, a queued DB insert, and an
 * in-place update of the matching service held in ApplicationRepository. response wraps makeData
 * so that any exception becomes a false result, makeData validates the payload and fans it out,
 * and getData does only the byte decoding.
 */
package com.lantetro.comm.server.xnet.server.process.response;

import com.lantetro.comm.server.kafka.KafkaProducerService;
import com.lantetro.comm.server.process.dbms.DbmsData;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.kafka.dto.KafkaEvpsEventDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.protocol.response.EvpsCommResponse;
import com.lantetro.common.protocol.response.RecvPacketDto;
import com.lantetro.common.utils.EvpsByteUtils;
import com.lantetro.common.utils.EvpsUtils;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

//    3.5. EVPS - LINUX
//        3.5.1. 구간 이벤트 수신 처리
@Slf4j
@RequiredArgsConstructor
public class EvpsEvent implements EvpsCommResponse {

    private final DbmsDataProcess dbmsDataProcess;

    private final KafkaProducerService kafkaProducerService;
    @Override
    public boolean response(final RecvPacketDto data) {
        boolean result = true;
        try {
            log.info("[{}]. EvpsEvent.response. Service Id: {}.", data.getCenter().getLogKey(), data.getPacket().getServiceId());
            // The packet's own buffer is decoded, and makeData's true or false is passed straight
            // back.
            result = makeData(data, data.getPacket().getBuffer());
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace. Any failure in decoding,
            // sending to Kafka or queueing ends as false.
            log.error("[{}]. EvpsEvent.response: Service Id: {}, Exception. will be closed. {}", data.getCenter().getLogKey(), data.getPacket().getServiceId(), e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Reads a fixed big-endian layout starting at ix: 10 bytes of vehicle number, then four 4-byte
     * signed ints for latitude, longitude, speed and remaining distance, 26 bytes in all. ix is a
     * local copy, so the caller's index does not move, and the caller must ensure 26 bytes remain.
     */
    private KafkaEvpsEventDto getData(final String serviceId, final byte[] buffer, int ix){

        // 차량 번호 10 byte
        final byte[] vehNoArr = Arrays.copyOfRange(buffer, ix, ix+10);
        ix+=10;

        // 3.5.1.1. 현재 위치 - 위도 4 BYTES INT
        int currentLat = (buffer[ix++] & 0xFF) << 24 |
                         (buffer[ix++] & 0xFF) << 16 |
                         (buffer[ix++] & 0xFF) << 8  |
                         (buffer[ix++] & 0xFF);
        // 3.5.1.2. 현재 위치 - 경도 4 BYTES INT
        int currentLng = (buffer[ix++] & 0xFF) << 24 |
                         (buffer[ix++] & 0xFF) << 16 |
                         (buffer[ix++] & 0xFF) << 8  |
                         (buffer[ix++] & 0xFF);
        // 3.5.1.3. 현재 속도(km/h) 4 BYTES INT
        int speed = (buffer[ix++] & 0xFF) << 24 |
                    (buffer[ix++] & 0xFF) << 16 |
                    (buffer[ix++] & 0xFF) << 8  |
                    (buffer[ix++] & 0xFF);
        // 3.5.1.4. 서비스 종료까지 남은 거리(m) 4 BYTES INT
        int distance = (buffer[ix++] & 0xFF) << 24 |
                        (buffer[ix++] & 0xFF) << 16 |
                        (buffer[ix++] & 0xFF) << 8  |
                        (buffer[ix++] & 0xFF);


        // Coordinates arrive as integer micro-degrees and are divided by 1,000,000, so 37566535
        // becomes 37.566535; a raw value with the top bit set decodes as negative. eventCd is
        // always 1 here, and the vehicle number is trimmed.
        return KafkaEvpsEventDto.builder()
                .clctDt(EvpsUtils.getClctDt())
                .serviceId(serviceId)
                .evNo(EvpsByteUtils.toString(vehNoArr).trim())
                .eventCd(1)
                .curLat(currentLat/1000000.0)
                .curLng(currentLng/1000000.0)
                .curSpd(speed)
                .remDist(distance)
                .build();


    }

    private boolean makeData(final RecvPacketDto data, final byte[] buffer) {

        final EvpsCenter center = data.getCenter();
        // 3.5.1.5. buffer 유효성 Chcek
        if (buffer != null && buffer.length == 26) {

            // Only offset 0 is read, because the length check allows exactly one 26-byte record.
            KafkaEvpsEventDto eventDto = getData(data.getPacket().getServiceId(), buffer, 0);
            if(center.isDump()){
                log.info("[{}]. EvpsEvent.response: Service Id: {}, {}",
                        center.getLogKey(), data.getPacket().getServiceId(), eventDto);
            }

            // KAFKA 로그 설비 상태 이벤트 정보 전송
            kafkaProducerService.sendEvpsEventTopic(eventDto);
            // DB INSERT 설비 상태 이벤트 정보 큐 입력
            dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_INS_EVENT, center, eventDto));

            // The repository update runs after the Kafka send and the DB queue, so a missing
            // service only logs an error and the method still returns true.
            final KafkaEvpsServiceDto service = ApplicationRepository.getService(eventDto.getServiceId());
            if(service == null) {
                log.error("[{}]. EvpsEvent.response: Service Id: {}, Not Found Service Information.",
                        center.getLogKey(), eventDto.getServiceId());
            } else {
                // Mutates the shared service object in place, so later readers of the repository
                // see the latest position and speed; remDist is stored as serviceDist.
                service.setCurLat(eventDto.getCurLat());
                service.setCurLng(eventDto.getCurLng());
                service.setCurSpd(eventDto.getCurSpd());
                service.setServiceDist(eventDto.getRemDist());
                service.updateLastCommTime();
            }


            return true;
        }
        else {
            // Any other length, including null (reported as 0), is rejected before decoding, so
            // getData is never reached with a short buffer.
            log.error("[{}]. EvpsEvent.response: Service Id: {}, Data Length Error: Required data length({}), Cur({}). will be closed."
                    , center.getLogKey(), data.getPacket().getServiceId()
                    , 26
                    , (buffer == null ? 0 : buffer.length));
            return false;
        }

    }
}
