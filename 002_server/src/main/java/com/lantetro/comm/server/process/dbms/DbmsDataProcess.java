/*
 * Writes EVPS communication and service data to the database through a bounded in-memory queue.
 * Callers enqueue jobs with add, which never blocks, and worker loops started by run take each
 * DbmsData and hand it through DbmsDataAsyncTask back into runJob. Process-state jobs go directly
 * to processMapper, and every other type goes to process. There the payload is cast to the DTO its
 * type code expects and written by a mapper or a batch DAO. Each database call is wrapped so that
 * a failure is logged and not rethrown. Nothing queued is written until run has started the
 * workers, and stop interrupts them.
 */
package com.lantetro.comm.server.process.dbms;

import com.lantetro.comm.server.config.ThreadPoolInitializer;
import com.lantetro.comm.server.dao.mapper.EvpsCenterMapper;
import com.lantetro.comm.server.dao.mapper.EvpsServiceMapper;
import com.lantetro.comm.server.dao.mapper.ProcessMapper;
import com.lantetro.comm.server.dao.mapper.batch.EvpCommServerDao;
import com.lantetro.comm.server.entity.TbRegionCenterComm;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.kafka.dto.KafkaEvpsEventDto;
import com.lantetro.common.kafka.dto.KafkaEvpsNodeDto;
import com.lantetro.common.kafka.dto.KafkaEvpsPhaseDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.kafka.dto.KafkaEvpsSignalDto;
import com.lantetro.common.protocol.eEvpsOpCode;
import com.torvaren.common.spring.SpringUtils;
import com.torvaren.common.utils.Elapsed;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

@Service
public class DbmsDataProcess
{
  private static final Logger log = LoggerFactory.getLogger(DbmsDataProcess.class);
  /**
   * Capacity is 1000; because add uses offer, any job arriving while 1000 are waiting is dropped
   * and add returns false.
   */
  private final LinkedBlockingQueue<DbmsData> dbmsDataBlockingQueue = new LinkedBlockingQueue<>(1000);
  /**
   * The worker loops run on this single-thread pool, and stop shuts it down with shutdownNow.
   */
  private final ThreadPoolExecutor taskExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

  private final DbmsDataAsyncTask        asyncTask;
  private final ProcessMapper            processMapper;
  private final EvpsServiceMapper        serviceMapper;
  private final EvpCommServerDao         evpCommServerDao;
  private final EvpsCenterMapper         evpsCenterMapper;

  public void run()
  {
    log.info("DbmsDataProcess.run: Start.");
    ThreadPoolInitializer poolInitializer = SpringUtils.getBean(ThreadPoolInitializer.class);
    // The number of worker loops comes from ThreadPoolInitializer's dbms setting; a value of zero
    // starts none, so queued jobs are never taken.
    int executePool = poolInitializer.getDbms();

    for(int ii = 0; ii < executePool; ++ii)
    {
      log.info("DbmsDataProcess.Task: {}", ii);
      // take blocks until a job arrives. An exception escaping a job, for example a
      // ClassCastException when type and data disagree, is logged and the loop goes on. Only an
      // interrupt ends it, with the interrupt flag set again.
      taskExecutor.execute(() -> {
        boolean isRunning = true;
        while (isRunning) {
          try {
            DbmsData data = dbmsDataBlockingQueue.take();
            // The job runs on this worker thread, and the next take happens only after the job
            // returns.
            asyncTask.run(this, data);
          }
          catch (Exception e) {
            log.error("DbmsDataProcess.Task: Exception: {}", e.getMessage(), e);
            if (e instanceof InterruptedException) {
              Thread.currentThread().interrupt();
              isRunning = false;
            }
          }
        }
      });
    }

    log.info("DbmsDataProcess.run: ..End.");
  }

  @PreDestroy
  public void stop() {
    // shutdownNow interrupts the worker blocked in take, which makes its loop exit; jobs still
    // waiting in the queue are not written.
    taskExecutor.shutdownNow();
  }

  public void runJob(DbmsData data) {
    // Type 0 carries a String process id and is handled here, because process has no case for it.
    if (data.getType() == DbmsData.DBMS_DATA_PROCESS_STTS) {
      String processId = (String)data.getData();
      processMapper.updateProcessState(processId);
    }
    else {
      process(data);
    }
  }

  public void process(DbmsData data) {
    // If a database call throws, result keeps its prior value, which is -1 when nothing succeeded
    // before it, and the summary line shows that value.
    int result   = -1;
    int type     = -1;
    String typeDesc = "";

    EvpsCenter center = data.getCenter();
    try {
      // The center's log key is stored under the MDC key id, so every log line of this job carries
      // it; center must be non-null.
      MDC.put("id", center.getLogKey());
      Elapsed elapsed = new Elapsed();
      type = data.getType();
      switch (type) {
        case DbmsData.DBMS_DATA_CENTER_STTS          -> {
          typeDesc = "DBMS_DATA_CENTER_STTS";
          TbRegionCenterComm stts = (TbRegionCenterComm) data.getData();
          try {
            switch (stts.getCommState()) {
              case TbRegionCenterComm.CENTER_COMM_START -> {
                typeDesc = "CENTER_COMM_START";
                result = evpsCenterMapper.updateCommStateConnect(stts.getCenterId());
                // result ends as the history insert count, overwriting the state update count;
                // history rows record "1" for connect and "0" for disconnect.
                result = evpsCenterMapper.insertEvpCommHs(stts.getCenterId(), "1", "");
              }
              case TbRegionCenterComm.CENTER_COMM_STOP -> {
                typeDesc = "CENTER_COMM_STOP";
                result = evpsCenterMapper.updateCommStateDisconnect(stts.getCenterId());
                result = evpsCenterMapper.insertEvpCommHs(stts.getCenterId(), "0", "");
              }
              case TbRegionCenterComm.CENTER_COMM_LAST -> {
                typeDesc = "CENTER_COMM_LAST";
                result = evpsCenterMapper.updateCommLastComm(stts.getCenterId());
                // Every message refreshes the last-communication time, but only non-ping opcodes
                // add a history row carrying the opcode description; for a ping, result is the
                // update count.
                if (stts.getOpCode() != eEvpsOpCode.EVPS_NET_PING.getValue())
                  result = evpsCenterMapper.insertEvpCommHs(stts.getCenterId(), "0", stts.getOpCodeDesc());
              }
              default -> typeDesc = "UNKNOWN DBMS_DATA_CENTER_STTS";
            }
          }
          catch(Exception e) {
            log.error("[{}]. DBMS_DATA_CENTER_STTS: {}, {}", center.getLogKey(), typeDesc, stts);
            log.error("[{}]. DBMS_DATA_CENTER_STTS: Exception: {}\r\n", center.getLogKey(), e.toString());
          }
        }
        case DbmsData.DBMS_DATA_INS_SERVICE           -> {
          typeDesc = "DBMS_DATA_INS_SERVICE";
          KafkaEvpsServiceDto newService = (KafkaEvpsServiceDto) data.getData();
          try {
            result = serviceMapper.insertEvpService(newService);
          }
          catch(Exception e) {
            log.error("[{}]. DBMS_DATA_INS_SERVICE: {}", center.getLogKey(), newService);
            log.error("[{}]. DBMS_DATA_INS_SERVICE: Exception: {}\r\n", center.getLogKey(), e.toString());
          }
        }
        case DbmsData.DBMS_DATA_UPD_SERVICE            -> {
          typeDesc = "DBMS_DATA_UPD_SERVICE";
          KafkaEvpsServiceDto updService = (KafkaEvpsServiceDto) data.getData();
          try {
            result = serviceMapper.updateEvpService(updService);
          }
          catch(Exception e) {
            log.error("[{}]. DBMS_DATA_UPD_SERVICE: {}", center.getLogKey(), updService);
            log.error("[{}]. DBMS_DATA_UPD_SERVICE: Exception: {}\r\n", center.getLogKey(), e.toString());
          }
        }
        case DbmsData.DBMS_DATA_INS_EVENT               -> {
          typeDesc = "DBMS_DATA_INS_EVENT";
          boolean insData = true;
          KafkaEvpsEventDto event = (KafkaEvpsEventDto) data.getData();

          // 이벤트 코드 2 미만은 서비스가 아직 진행 중일 때만 현재 테이블에 저장
          if (event.getEventCd() < 2) {
            // A null here means the service is no longer registered in the repository, so the
            // current-table row is skipped; for example, eventCd 1 for an ended service writes
            // only the history row below.
            KafkaEvpsServiceDto service = ApplicationRepository.getService(event.getServiceId());
            if (service == null) {
              insData = false;
              result = 0;
              log.warn("[{}]. DBMS_DATA_INS_EVENT: EVPS service has already ended. {}", center.getLogKey(), event);
            }
          }

          if (insData) {
            try {
              result = serviceMapper.insertEvpEventCurr(event);
            }
            catch(Exception e) {
              log.error("[{}]. DBMS_DATA_INS_EVENT_CURR: {}", center.getLogKey(), event);
              log.error("[{}]. DBMS_DATA_INS_EVENT_CURR: Exception: {}\r\n", center.getLogKey(), e.toString());
            }
          }

          try {
            // This runs whatever insData is, so every event reaches the history table, and result
            // ends as this insert's count.
            result = serviceMapper.insertEvpEvent(event);
          }
          catch(Exception e) {
            log.error("[{}]. DBMS_DATA_INS_EVENT: {}", center.getLogKey(), event);
            log.error("[{}]. DBMS_DATA_INS_EVENT: Exception: {}\r\n", center.getLogKey(), e.toString());
          }
        }
        case DbmsData.DBMS_DATA_INS_ROUTE              -> {
          typeDesc = "DBMS_DATA_INS_ROUTE";
          KafkaEvpsServiceDto service = (KafkaEvpsServiceDto) data.getData();
          try {
            result = evpCommServerDao.insertEvpRouteBatch(service);
          }
          catch(Exception e) {
            log.error("[{}]. DBMS_DATA_INS_ROUTE: {}", center.getLogKey(), service);
            log.error("[{}]. DBMS_DATA_INS_ROUTE: Exception: {}\r\n", center.getLogKey(), e.toString());
          }
        }
        case DbmsData.DBMS_DATA_INS_NODE               -> {
          typeDesc = "DBMS_DATA_INS_NODE";
          KafkaEvpsNodeDto nodeDto = (KafkaEvpsNodeDto) data.getData();
          try {
            result = evpCommServerDao.insertEvpNodeBatch(nodeDto);
          }
          catch(Exception e) {
            log.error("[{}]. DBMS_DATA_INS_NODE: {}", center.getLogKey(), nodeDto);
            log.error("[{}]. DBMS_DATA_INS_NODE: Exception: {}\r\n", center.getLogKey(), e.toString());
          }
        }
        case DbmsData.DBMS_DATA_INS_PHASE              -> {
          typeDesc = "DBMS_DATA_INS_PHASE";
          KafkaEvpsPhaseDto phaseDto = (KafkaEvpsPhaseDto) data.getData();
          try {
            result = evpCommServerDao.insertEvpPhaseBatch(phaseDto);
          }
          catch(Exception e) {
            log.error("[{}]. DBMS_DATA_INS_PHASE: {}", center.getLogKey(), phaseDto);
            log.error("[{}]. DBMS_DATA_INS_PHASE: Exception: {}\r\n", center.getLogKey(), e.toString());
          }
        }
        case DbmsData.DBMS_DATA_INS_SIGNAL             -> {
          typeDesc = "DBMS_DATA_INS_SIGNAL";
          KafkaEvpsSignalDto signalDto = (KafkaEvpsSignalDto) data.getData();
          try {
            // The current and history signal inserts are independent: if the first fails, the
            // failure is logged and the second still runs.
            result = evpCommServerDao.insertEvpSignalCurrBatch(signalDto);
          }
          catch(Exception e) {
            log.error("[{}]. insertEvpSignalCurr: {}", center.getLogKey(), signalDto);
            log.error("[{}]. insertEvpSignalCurr: Exception: {}\r\n", center.getLogKey(), e.toString());
          }

          try {
            result = evpCommServerDao.insertEvpSignalBatch(signalDto);
          }
          catch(Exception e) {
            log.error("[{}]. insertEvpSignal: {}", center.getLogKey(), signalDto);
            log.error("[{}]. insertEvpSignal: Exception: {}\r\n", center.getLogKey(), e.toString());
          }
        }
        // Any type without a case lands here, including 0 when process is called directly, and
        // result stays -1.
        default                               -> log.error("[{}]. DbmsDataProcess.process: Unknown Request {}.\r\n", center.getLogKey(), type);
      }
      // The count is from the last database call in the branch, not a total across calls.
      log.info("[{}]. DbmsDataProcess.run: Job: {}, {} EA. {}", center.getLogKey(), typeDesc, result, Elapsed.elapsedTimeStr(elapsed.nanoSeconds()));
    }
    finally {
      MDC.remove(center.getLogKey());
      // clear removes every MDC key on this thread, including id, so no context carries over to
      // the next job on the same worker.
      MDC.clear();
    }
  }

  public boolean add(DbmsData data) {
    boolean offer = false;
    try {
      // offer never waits; a null data makes it throw NullPointerException, which is caught and
      // logged, and add returns false.
      offer = dbmsDataBlockingQueue.offer(data);
      if (!offer) {
        log.error("DbmsDataProcess.add: Queue Full Error, Size: {} EA", dbmsDataBlockingQueue.size());
      }
    }
    catch (Exception e) {
      log.error("DbmsDataProcess.add: Exception: {}", e.getMessage(), e);
    }
    return offer;
  }

  public DbmsDataProcess(DbmsDataAsyncTask asyncTask, ProcessMapper processMapper, EvpsServiceMapper serviceMapper
    , EvpCommServerDao evpCommServerDao, EvpsCenterMapper evpsCenterMapper
  ) {
    this.asyncTask         = asyncTask;
    this.processMapper     = processMapper;
    this.serviceMapper     = serviceMapper;
    this.evpCommServerDao  = evpCommServerDao;
    this.evpsCenterMapper  = evpsCenterMapper;
  }
}
