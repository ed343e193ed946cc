/*
 * Binds the "application" properties, including fields inherited from NettyServerConfig, then
 * normalises them once in init(). The normalisation fills in CPU-based worker counts, clamps the
 * timeouts into fixed ranges and forces a single accept thread. It then logs the resulting
 * settings. getQueueSize supplies a default when the queue size is unset.
 */
package com.lantetro.comm.server.config;

import com.torvaren.common.network.tcp.server.NettyServerConfig;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@ToString
@Component
@ConfigurationProperties(prefix = "application")
public class ApplicationConfig extends NettyServerConfig {
    private static final Logger log = LoggerFactory.getLogger(ApplicationConfig.class);

    private boolean loggingThread = false;
    private String processId = "evps-comm-server";
    private int autoEndMinutes = 20;
    private int lastCommTimeoutSeconds = 60;
    private int maxConnection = 0;

    private int packetWorkers = 0;
    private int loggingWorkers = 0;
    private int dbmsWorkers = 0;

    private int queueSize = 0;

    @PostConstruct
    private void init() {
        this.configure();

        // A worker count of 0 means automatic: packet workers are half the processors, and logging
        // and DBMS workers a quarter, each at least 1. With 8 processors that gives 4, 2 and 2;
        // with 2 processors it gives 1, 0→1 and 0→1.
        if (packetWorkers == 0)
            packetWorkers = Runtime.getRuntime().availableProcessors() / 2;
        if (packetWorkers == 0)
            packetWorkers = 1;

        if (loggingWorkers == 0)
            loggingWorkers = Runtime.getRuntime().availableProcessors() / 4;
        if (loggingWorkers == 0)
            loggingWorkers = 1;

        if (dbmsWorkers == 0)
            dbmsWorkers = Runtime.getRuntime().availableProcessors() / 4;
        if (dbmsWorkers == 0)
            dbmsWorkers = 1;

        // readerIdleTimeSeconds is inherited; any value below 10, such as 5, becomes 12, while 10
        // and above are kept.
        if (readerIdleTimeSeconds < 10)
            readerIdleTimeSeconds = 12;

        // 0 is left untouched and skips the clamp; any other value is held to 10..60, so 5 becomes
        // 10, -1 becomes 10 and 90 becomes 60.
        if (autoEndMinutes != 0) {
            if (autoEndMinutes < 10)
                autoEndMinutes = 10;
            if (autoEndMinutes > 60)
                autoEndMinutes = 60;
        }

        // Unlike autoEndMinutes there is no zero exception: 0 becomes 20 and 300 becomes 180.
        if (lastCommTimeoutSeconds < 20)
            lastCommTimeoutSeconds = 20;
        if (lastCommTimeoutSeconds > 180)
            lastCommTimeoutSeconds = 180;

        // The accept thread count is overwritten whatever value was bound from the properties.
        acceptThreads = 1;

        log.info("[{}] -------------------------", this.getClass().getSimpleName());
        log.info("[{}]         maxConnection: {}", this.getClass().getSimpleName(), maxConnection);
        log.info("[{}]         loggingThread: {}", this.getClass().getSimpleName(), loggingThread);
        log.info("[{}]         packetWorkers: {}", this.getClass().getSimpleName(), packetWorkers);
        log.info("[{}]        loggingWorkers: {}", this.getClass().getSimpleName(), loggingWorkers);
        log.info("[{}] readerIdleTimeSeconds: {}", this.getClass().getSimpleName(), readerIdleTimeSeconds);
        log.info("{}", super.toString());
    }

    /**
     * Replaces the Lombok getter for this field. 0 yields 1000 and any other value, including a
     * negative one, is returned as bound.
     */
    public int getQueueSize() {
        if (queueSize == 0) {
            return 1000;
        }

        return queueSize;
    }
}
