/*
 * Drives the local client on two cron schedules. Every 5 seconds it asks the manager service for a
 * keepalive ping, and at second 10 of every tenth minute it runs a full simulated data sequence.
 * Each method logs and swallows exceptions, so one failing trigger does not affect the next.
 */
package com.lantetro.comm.local.scheduler;

import com.lantetro.comm.local.service.EvpsLocalClientManagerService;

import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableScheduling
@Component
@Slf4j
@RequiredArgsConstructor
public class ApplicationScheduler {

    private final EvpsLocalClientManagerService evpsLocalClientManagerService;

    @PreDestroy
    public void onShutDown() {

        log.info("ApplicationScheduler.onShutDown: Shutting down...");

    }

    /**
     * Fires at hh:00:10, hh:10:10, hh:20:10 and so on; a run sleeps one second per signal, so it
     * lasts well beyond a single tick.
     */
    @Async
    @Scheduled(cron = "10 0/10 * * * *")
    public void sendEvpsCommLocalData(){
        try {
            evpsLocalClientManagerService.run();

        } catch ( Exception ex) {
            log.error("ApplicationScheduler.sendEvpsCommLocalData: Exception {}", ex.getMessage());
        }
    }

    /**
     * Fires every 5 seconds; sendPing itself decides whether the ping interval has passed and
     * skips while a run is in progress.
     */
    @Async
    @Scheduled(cron = "0/5 * * * * *")
    public void sendEvpsPing(){
        try {
            evpsLocalClientManagerService.sendPing();

        } catch ( Exception ex) {
            log.error("ApplicationScheduler.sendEvpsPing: Exception {}", ex.getMessage());
        }
    }

}
