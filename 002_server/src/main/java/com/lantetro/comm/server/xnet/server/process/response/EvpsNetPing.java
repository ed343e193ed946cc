/*
 * Handles the keep-alive packet: response delegates to makeData, which accepts only a 4-byte
 * payload, decodes it as a sequence number and logs it. Nothing is sent to Kafka or the database.
 * A correct ping yields true, while an exception or a wrong length yields false.
 */
package com.lantetro.comm.server.xnet.server.process.response;

import com.lantetro.comm.server.kafka.KafkaProducerService;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.protocol.response.EvpsCommResponse;
import com.lantetro.common.protocol.response.RecvPacketDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

//    3.6. 소켓 유지용 명령어
//        3.6.1. TEST
@Slf4j
@RequiredArgsConstructor
public class EvpsNetPing implements EvpsCommResponse {

    private final DbmsDataProcess dbmsDataProcess;

    private final KafkaProducerService kafkaProducerService;

    @Override
    public boolean response(final RecvPacketDto data) {
        boolean result = true;
        try {
            log.info("[{}]. EvpsNetPing.response. Service Id: {}.", data.getCenter().getLogKey(), data.getPacket().getServiceId());
            result = makeData(data, data.getPacket().getBuffer());
        } catch (Exception e) {
            // Only the exception message is logged, and the failure reaches the caller as false.
            log.error("[{}]. EvpsNetPing.response: Service Id: {}, Exception. will be closed. {}", data.getCenter().getLogKey(), data.getPacket().getServiceId(), e.getMessage());
            result = false;
        }
        return result;
    }

    private boolean makeData(final RecvPacketDto data, final byte[] buffer) {

        final EvpsCenter center = data.getCenter();
        // 3.6.1.1. buffer 유효성 Chcek
        if (buffer != null && buffer.length == 4) {

            // The sequence number is built in a long so that the 4 big-endian bytes stay unsigned;
            // FF FF FF FF gives 4294967295 rather than -1.
            int ix = 0;

            // 3.6.1.1.1. 시퀀스 번호 4 BYTES LONG
            long sequenceNumber = ((long) (buffer[ix++] & 0xFF) << 24) |
                                  ((long) (buffer[ix++] & 0xFF) << 16) |
                                  ((long) (buffer[ix++] & 0xFF) <<  8) |
                                  ((long) (buffer[ix++] & 0xFF));


            log.info("[{}]. EvpsNetPing.response: Service Id: {}, SequenceNumber: {}",
                    center.getLogKey(), data.getPacket().getServiceId(), sequenceNumber);


            return true;
        }
        else {
            // A null buffer is logged as length 0, and any length other than 4 fails before
            // anything is read.
            log.error("[{}]. EvpsNetPing.response: Service Id: {}, Data Length Error: Required data length({}), Cur({}). will be closed."
                    , center.getLogKey(), data.getPacket().getServiceId()
                    , 4
                    , (buffer == null ? 0 : buffer.length));
            return false;
        }

    }
}
