/*
 * Ends services that have gone quiet for too long, removing them from the shared service map and
 * queuing a database update for each. A service ends only when two conditions both hold: its last
 * communication is older than the configured silence limit, and its start time is at least the
 * auto-end period in the past. Candidates are collected first and handled in a second pass.
 */
package com.lantetro.comm.server.service;

import com.lantetro.comm.server.config.ApplicationConfig;
import com.lantetro.comm.server.process.dbms.DbmsData;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.torvaren.common.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class EvpsServiceManagerService {
  private static final Logger log = LoggerFactory.getLogger(EvpsServiceManagerService.class);

  private final ApplicationConfig config;
  private final DbmsDataProcess dbmsDataProcess;

  public void checkServiceTimeout() {
    // An auto-end setting of zero turns the check off completely.
    if (config.getAutoEndMinutes() == 0) return;
    List<String> timeoutServiceList = new ArrayList<>();
    long timeoutSeconds = config.getLastCommTimeoutSeconds();
    // For example, an auto-end of 30 minutes gives 1800 seconds. A service that has been silent
    // past lastCommTimeoutSeconds ends only once 1800 seconds have passed since its clctDt.
    long autoTimeoutSeconds = config.getAutoEndMinutes() * 60L;
    long currentTimeSeconds = System.currentTimeMillis() / 1000;
    ConcurrentHashMap<String, KafkaEvpsServiceDto> serviceMap = ApplicationRepository.getServiceMap();
    serviceMap.forEach((key, service) -> {
      String serviceId = service.getServiceId();
      EvpsCenter center = (EvpsCenter) service.getCenterObj();
      long lastCommTime = service.getLastCommTime() / 1000;
      if (currentTimeSeconds - lastCommTime >= timeoutSeconds) {
        // clctDt is parsed with millisecond precision, and the current time is passed as the last
        // argument.
        long serviceStartTime = TimeUtils.getStringTimeToSeconds(service.getClctDt(), "yyyy-MM-dd HH:mm:ss.SSS", currentTimeSeconds);
        if (currentTimeSeconds - serviceStartTime >= autoTimeoutSeconds) {
          log.warn("[{}]. checkServiceTimeout: Service Id: {}, ClctDt: {}, Service Timeout: {} seconds.", center.getLogKey(), serviceId, service.getClctDt(), currentTimeSeconds - serviceStartTime);
          timeoutServiceList.add(serviceId);
        }
      }
    });

    for (String serviceId : timeoutServiceList) {
      // The service is fetched again because another thread may have removed it after the scan. In
      // that case it is skipped.
      KafkaEvpsServiceDto service = ApplicationRepository.getService(serviceId);
      if (service == null) {
        log.warn("checkServiceTimeout: Service Id: {}, Timeout Service not found information.", serviceId);
        continue;
      }
      EvpsCenter center = (EvpsCenter) service.getCenterObj();
      log.warn("[{}]. checkServiceTimeout: Service Id: {}, Service Auto Timeout: ClctDt: {}.", center.getLogKey(), serviceId, service.getClctDt());
      // The status is set to 16 before the record is queued, so the queued update carries that
      // code.
      service.setStatusCd(16);
      ApplicationRepository.delService(service.getServiceId());
      dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_UPD_SERVICE, center, service));
    }
  }

}
