/*
 * Buffers received packets in a bounded queue and hands them to worker loops, which dispatch each
 * one by opcode to a response handler. Producers call add, which enqueues without blocking. run
 * must be called to start the loops, and each loop takes packets from the queue and routes them
 * back into process through DataPacketAsyncTask. process picks a handler for the opcode and tags
 * log output with the center's log key while handling. It closes the center's channel when the
 * opcode has no handler, the handler reports failure, or an exception is thrown, and stop
 * interrupts the workers when the bean is destroyed.
 */
package com.lantetro.comm.server.xnet.server.process.work;

import com.lantetro.comm.server.config.ThreadPoolInitializer;
import com.lantetro.comm.server.kafka.KafkaProducerService;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.comm.server.xnet.server.process.response.EvpsEvent;
import com.lantetro.comm.server.xnet.server.process.response.EvpsNetPing;
import com.lantetro.comm.server.xnet.server.process.response.EvpsNode;
import com.lantetro.comm.server.xnet.server.process.response.EvpsService;
import com.lantetro.comm.server.xnet.server.process.response.EvpsServiceEnd;
import com.lantetro.comm.server.xnet.server.process.response.EvpsSignal;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.protocol.eEvpsOpCode;
import com.lantetro.common.protocol.response.EvpsCommResponse;
import com.lantetro.common.protocol.response.RecvPacketDto;
import com.lantetro.common.utils.EvpsUtils;
import com.torvaren.common.spring.SpringUtils;

import io.netty.channel.Channel;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DataPacketProcess {
    /**
     * Holds at most 2000 packets. Once it is full, add drops new packets instead of waiting, and
     * workers block on it while it is empty.
     */
    private final LinkedBlockingQueue<RecvPacketDto> dataQueue = new LinkedBlockingQueue<>(2000);
    /**
     * Single-thread executor that hosts the worker loops started by run; stop shuts it down.
     */
    private final ThreadPoolExecutor taskExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final DataPacketAsyncTask asyncTask;
    private final DbmsDataProcess dbmsDataProcess;
    private final KafkaProducerService kafkaProducerService;

    public void run() {
        log.info("DataPacketProcess.run: Start.");
        // The number of worker loops comes from the ThreadPoolInitializer bean's work setting,
        // looked up at call time rather than injected.
        ThreadPoolInitializer poolInitializer = SpringUtils.getBean(ThreadPoolInitializer.class);
        int executePool = poolInitializer.getWork();
        for (int ii = 0 ; ii < executePool ; ii++) {
            log.info("DataPacketProcess.Task: Idx: {}.", ii);
            taskExecutor.execute(() -> {
                boolean isRunning = true;
                while(isRunning) {
                    try {
                        // take blocks until a packet arrives. When stop interrupts the thread,
                        // take throws InterruptedException, which ends the loop below.
                        RecvPacketDto data = dataQueue.take();
                        asyncTask.run(this, data);
                    } catch (Exception e) {
                        log.error("DataPacketProcess.Task: Exception: {}, {}",
                                Thread.currentThread().getName(), e.getMessage(), e);
                        // Restores the interrupt flag and leaves the loop, so any exception
                        // reaching this point stops this worker for good.
                        Thread.currentThread().interrupt();
                        isRunning = false;
                    }
                }
            });
        }
        log.info("DataPacketProcess.run: ..End.");
    }

    @PreDestroy
    public void stop() {
        taskExecutor.shutdownNow();
    }

    public void process(RecvPacketDto packet) {
        boolean isError = false;
        // The channel is read before handling so that it can still be closed afterwards if
        // handling fails.
        Channel channel = packet.getCenter().getNetState().getChannel();
        EvpsCenter center = packet.getCenter();
        eEvpsOpCode opCode = eEvpsOpCode.getValue(packet.getPacket().getOpCode());

        try {
            // Log lines written while the packet is handled carry the center's log key under id.
            MDC.put("id", center.getLogKey());

            EvpsCommResponse response = null;
            // Each known opcode gets a fresh handler sharing the DB and Kafka services. Any other
            // opcode leaves response null, which counts as an error below.
            switch (opCode) {
                case EVPS_SERVICE -> response = new EvpsService(dbmsDataProcess, kafkaProducerService);
                case EVPS_NODE -> response = new EvpsNode(dbmsDataProcess, kafkaProducerService);
                case EVPS_SIGNAL -> response = new EvpsSignal(dbmsDataProcess, kafkaProducerService);
                case EVPS_EVENT -> response = new EvpsEvent(dbmsDataProcess, kafkaProducerService);
                case EVPS_SERVICE_END -> response = new EvpsServiceEnd(dbmsDataProcess, kafkaProducerService);
                case EVPS_NET_PING -> response = new EvpsNetPing(dbmsDataProcess, kafkaProducerService);
                default -> { }
            }

            if (response != null) {
                // A handler that returns false marks the packet as failed, but the END line is
                // still logged, showing false.
                if (!response.response(packet)) {
                    isError = true;
                }

                log.info("[{}]. Service Id: {}, {} END: {}, {}",
                        center.getLogKey(), packet.getPacket().getServiceId(), opCode, !isError, EvpsUtils.serviceEndString());
            } else {
                log.error("[{}]. DataPacketProcess.process: Service Id: {}, Unknown packet cmd: {}. will be closed.",
                        center.getLogKey(), packet.getPacket().getServiceId(), opCode);
                isError = true;
            }
        } catch (Exception e) {
            log.error("[{}]. DataPacketProcess.process: Service Id: {}, Exception, will be closed. {}",
                    center.getLogKey(), packet.getPacket().getServiceId(), e.getMessage());
            isError = true;
        } finally {
            MDC.remove(center.getLogKey());
            MDC.clear();
        }

        // This runs after the MDC has been cleared, so the closing log line lacks the id key.
        if (isError) {
            log.error("[{}]. DataPacketProcess.process: Service Id: {}, cmd: {}. Processing failed. will be closed.",
                    center.getLogKey(), packet.getPacket().getServiceId(), opCode);
            ApplicationRepository.closeChannel(center, channel);
        }
    }

    /**
     * Returns true only when the packet was queued. It returns false when the queue already holds
     * 2000 packets or when offer throws, for example on a null packet.
     */
    public boolean add(RecvPacketDto data) {
        boolean offer = false;
        try {
            offer = dataQueue.offer(data);
            if (!offer) {
                log.error("DataPacketProcess.add: Queue Full Error, Size: {} EA", dataQueue.size());
            }
        } catch (Exception e) {
            log.error("DataPacketProcess.add: Exception: {}", e.getMessage(), e);
        }
        return offer;
    }
}
