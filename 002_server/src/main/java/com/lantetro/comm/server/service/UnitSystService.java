/*
 * Records this process's lifecycle in the database. At startup it marks the process as running and
 * at shutdown as stopped, using the process id from ApplicationConfig. Between those, each
 * heartbeat queues a status record through DbmsDataProcess instead of writing it directly. The
 * mapper calls use an MDC "id" of "unit" so that their log lines are tagged.
 */
package com.lantetro.comm.server.service;

import com.lantetro.comm.server.config.ApplicationConfig;
import com.lantetro.comm.server.dao.mapper.ProcessMapper;
import com.lantetro.comm.server.process.dbms.DbmsData;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.torvaren.common.spring.SpringUtils;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
@Getter
@RequiredArgsConstructor
public class UnitSystService {
  private static final Logger log = LoggerFactory.getLogger(UnitSystService.class);

  private final DbmsDataProcess dbmsDataProcess;
  private final ProcessMapper mapper;

  private String processId;

  @PostConstruct
  private void init() {
    log.info("UnitSystService.init: start.");
    // The config is fetched through SpringUtils rather than injected, and processId must be set
    // before updateUnitSystStart runs.
    ApplicationConfig applicationConfig = SpringUtils.getBean(ApplicationConfig.class);
    processId = applicationConfig.getProcessId();
    updateUnitSystStart();
    log.info("UnitSystService.init. processId: {}.", processId);
    log.info("UnitSystService.init: ..end.");
  }

  @PreDestroy
  public void destroyService() {
    log.error("UnitSystService.destroy. system terminated.......");
    updateUnitSystStop();
  }

  public void updateUnitSystStart() {
    String keyData = "unit";
    MDC.put("id", keyData);
    mapper.updateProcessRun(processId);
    MDC.remove(keyData);
    // MDC.clear removes every key from this thread's logging context, not only the one set above.
    MDC.clear();
  }

  public void updateUnitSystStop() {
    String keyData = "unit";
    MDC.put("id", keyData);
    mapper.updateProcessStop(processId);
    MDC.remove(keyData);
    MDC.clear();
  }

  public void updateUnitSystStts() {
    String keyData = "unit";
    MDC.put("id", keyData);
    // Queues the status record under the static center from ApplicationRepository. The write
    // happens later, when DbmsDataProcess handles the record.
    dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_PROCESS_STTS, ApplicationRepository.center, processId));
    MDC.remove(keyData);
    MDC.clear();
  }
}
