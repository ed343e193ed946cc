/*
 * Sends simulated emergency-vehicle service data and periodic net pings over the shared center
 * connection. run generates one service with EvpsDataSimGen and sends, in order, the service
 * start, the node info, signal and event pairs one second apart, and the service end, stamping
 * each message with a fresh collection time just before it goes out. Both methods require a center
 * net state of at least 1 and a non-null channel. They share the isRunning flag: run holds it for
 * its whole duration and sendPing returns early while it is set. A ping is sent only once the
 * center's last communication time is older than the configured interval.
 */
package com.lantetro.comm.local.service;

import com.lantetro.comm.local.config.ApplicationConfig;
import com.lantetro.comm.local.dto.CenterDto;
import com.lantetro.comm.local.repository.ApplicationRepository;
import com.lantetro.comm.local.xnet.client.process.request.EvpsEvent;
import com.lantetro.comm.local.xnet.client.process.request.EvpsNetPing;
import com.lantetro.comm.local.xnet.client.process.request.EvpsNode;
import com.lantetro.comm.local.xnet.client.process.request.EvpsService;
import com.lantetro.comm.local.xnet.client.process.request.EvpsServiceEnd;
import com.lantetro.comm.local.xnet.client.process.request.EvpsSignal;
import com.lantetro.common.kafka.dto.KafkaEvpsEventDto;
import com.lantetro.common.kafka.dto.KafkaEvpsNodeDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceEndDto;
import com.lantetro.common.kafka.dto.KafkaEvpsSignalDto;
import com.lantetro.common.utils.EvpsUtils;
import com.torvaren.common.utils.Elapsed;
import com.torvaren.common.utils.TimeUtils;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class EvpsLocalClientManagerService {

    /**
     * Supplies the region id used in ids and messages and the ping interval in seconds.
     */
    private final ApplicationConfig config;

    /**
     * True for the length of run(), cleared even when it fails. While it is set, sendPing does
     * nothing, so pings never interleave with the data sequence.
     */
    private boolean isRunning = false;

    @PostConstruct
    private void init() {
        isRunning = false;
    }

    public void sendPing() {
        if (isRunning) {
            log.info("Sending ping: Evps Data Sending....");
            return;
        }

        CenterDto center = ApplicationRepository.center;
        // A state below 1 or a missing channel means the center is not connected, so nothing is
        // sent.
        if (center.getNetState().getState() < 1 || center.getNetState().getChannel() == null) {
            log.info("Sending ping: Center communication failed.");
            return;
        }

        long currentTimeMilliSeconds = System.currentTimeMillis();
        // Example: with netPingSeconds 30 and lastCommTm 25 s ago, 25000 < 30000 so only a log
        // line is written; from 30 s on a ping is sent. lastCommTm is read here but not updated by
        // this method.
        if (currentTimeMilliSeconds - center.getLastCommTm() >= config.getNetPingSeconds() * 1000L) {
            String now = TimeUtils.getCurrentTimeString();
            // The service id is the region id, the current time string and a literal "00"; the
            // ping takes the next value from the center's shared PacketSequence.
            String serviceId = config.getRegionId() + now + "00";
            EvpsNetPing ping = new EvpsNetPing(serviceId, center.getSeq().nextValue());
            center.sendData(ping);

        } else {
            log.info("Sending ping: Last ping sent {} seconds ago. net ping duration {} seconds."
                , (currentTimeMilliSeconds - center.getLastCommTm()) / 1000L
                , config.getNetPingSeconds());
        }

    }

    public void run() {
        if (isRunning) {
            log.warn("EvpsLocalClientManagerService: Already running....................");
            return;
        }

        CenterDto center = ApplicationRepository.center;
        // Same connection check as sendPing; failing it returns before isRunning is set, so the
        // flag stays false.
        if (center.getNetState().getState() < 1 || center.getNetState().getChannel() == null) {
            log.info("EvpsLocalClientManagerService: Center communication failed.");
            return;
        }

        // Set only after both guards pass; the finally block clears it even when a send or the
        // generator throws.
        isRunning = true;

        try {
            Elapsed elapsed = new Elapsed();

            // makeEvpsKafkaSimulatorData must run before the getters below, since they read the
            // lists and DTOs it produces.
            EvpsDataSimGen simGenData = new EvpsDataSimGen(config.getRegionId(), "대종로 사거리", "74무5035", 2);
            simGenData.makeEvpsKafkaSimulatorData();

            // Start Service
            KafkaEvpsServiceDto serviceDto = simGenData.getServiceStartDto();
            // The collection time is set immediately before each send, so each message carries its
            // own send time rather than the time it was generated.
            serviceDto.setClctDt(EvpsUtils.getClctDt());
            EvpsService service = new EvpsService(serviceDto);
            center.sendData(service);

            // Node Info
            KafkaEvpsNodeDto nodeDto = simGenData.getEvpsNodeDto();
            nodeDto.setClctDt(EvpsUtils.getClctDt());
            EvpsNode node = new EvpsNode(nodeDto);
            center.sendData(node);

            // Signal and event data, one per second
            for (int ii = 0; ii < simGenData.getListSignalDto() .size(); ii++) {
                // The sleep comes before each pair, so the first signal goes out about one second
                // after the node info, and the run takes roughly one second per signal.
                TimeUtils.sleep(1000L);

                // 신호
                KafkaEvpsSignalDto signalDto = simGenData.getListSignalDto().get(ii);
                signalDto.setClctDt(EvpsUtils.getClctDt());
                EvpsSignal signal = new EvpsSignal(signalDto);
                center.sendData(signal);

                // 차량 이벤트
                KafkaEvpsEventDto eventDto = simGenData.getListEventDto().get(ii);
                eventDto.setClctDt(EvpsUtils.getClctDt());
                EvpsEvent event = new EvpsEvent(eventDto);
                center.sendData(event);
            }

            // End Service
            KafkaEvpsServiceEndDto endDto = simGenData.getServiceEndDto();
            endDto.setClctDt(EvpsUtils.getClctDt());
            EvpsServiceEnd serviceEnd = new EvpsServiceEnd(endDto);
            center.sendData(serviceEnd);

            // Logged only when every message was handed to sendData without an exception.
            log.info("EvpsLocalClientManagerService: Run completed. {}", elapsed.elapsedTimeStr());
        } finally {
            // Completed
            isRunning = false;
        }
    }

}
