/*
 * Runs the server's periodic jobs on six-field cron schedules, where the first field is seconds.
 * It sends the process heartbeat, reloads trace settings, checks for service timeouts, logs the
 * center session table, and reloads the center data. Each job catches its own exception and logs
 * only the message, so a failure skips that run and later runs still go ahead.
 */
package com.lantetro.comm.server.scheduler;

import com.lantetro.comm.server.config.TraceConfig;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.comm.server.service.EvpsServiceManagerService;
import com.lantetro.comm.server.service.UnitSystService;

import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableScheduling
@Component
@RequiredArgsConstructor
public class ApplicationScheduler {
  private static final Logger log = LoggerFactory.getLogger(ApplicationScheduler.class);

  private final TraceConfig traceConfig;
  private final UnitSystService unitSystService;
  private final ApplicationRepository applicationRepository;
  private final EvpsServiceManagerService evpsServiceManagerService;

  @PreDestroy
  public void onShutDown() {
    log.info("ApplicationScheduler.onShutDown: Shutting down...");
  }

  @Async
  @Scheduled(cron = "0 * * * * *")
  public void updateProcessState() {
    try {
      unitSystService.updateUnitSystStts();
    } catch (Exception e) {
      log.error("ApplicationScheduler.updateProcessState: Exception {}", e.getMessage());
    }
  }

  @Async
  @Scheduled(cron = "30 * * * * *")
  public void loadTraceConfig() {
    try {
      traceConfig.loadTraceInfo();
    } catch (Exception e) {
      log.error("ApplicationScheduler.loadTraceConfig: Exception {}", e.getMessage());
    }
  }

  @Async
  @Scheduled(cron = "0/30 * * * * *")
  public void serviceManagerSchedule() {
    try {
      evpsServiceManagerService.checkServiceTimeout();
    } catch (Exception e) {
      log.error("ApplicationScheduler.serviceManagerSchedule: Exception {}", e.getMessage());
    }
  }

  @Async
  @Scheduled(cron = "20 * * * * *")
  public void reportCenterSessions() {
    try {
      applicationRepository.reportCenterSessions();
    } catch (Exception e) {
      log.error("ApplicationScheduler.reportCenterSessions: Exception {}", e.getMessage());
    }
  }

  @Async
  @Scheduled(cron = "10 0/5 * * * *")
  public void loadBaseDatabase() {
    try {
      applicationRepository.loadDb();
    } catch (Exception e) {
      log.error("ApplicationScheduler.loadBaseDatabase: Exception {}", e.getMessage());
    }
  }
}
