/*
 * Keeps the server's in-memory registries. Centers are held twice, keyed by center id and by IP
 * address, and are refreshed from the database through loadDb. A static map holds active services
 * by service id and is shared by every caller. Static helpers attach a center to a Netty channel
 * and read it back. At shutdown, each known center is marked disconnected in the database.
 */
package com.lantetro.comm.server.repository;

import com.lantetro.comm.server.dao.mapper.EvpsCenterMapper;
import com.lantetro.comm.server.dao.mapper.EvpsServiceMapper;
import com.lantetro.comm.server.entity.TbEvpsCenter;
import com.lantetro.comm.server.entity.TbEvpsService;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.dto.NetState;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.torvaren.common.network.NettyUtils;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
@RequiredArgsConstructor
public class ApplicationRepository {
  private static final Logger log = LoggerFactory.getLogger(ApplicationRepository.class);

  /**
   * AttributeKey.valueOf returns the same key for the same name, so every channel's center is
   * stored and read under this one key.
   */
  public static final AttributeKey<EvpsCenter> CENTER_ATTRIBUTE_KEY = AttributeKey.valueOf("Region");
  /**
   * A fixed, built-in center record, separate from the maps. UnitSystService passes it as the
   * owner of process-status records.
   */
  public final static EvpsCenter center = EvpsCenter.builder()
      .idx(0)
      .useYn(true)
      .centerId("L00")
      .centerNm("UTIC EVPS 센터")
      .ipAddress("127.0.0.1")
      .netState(new NetState())
      .dump(false)
      .build();

  /**
   * Static, so it is shared across the application. loadServices fills it and
   * EvpsServiceManagerService removes timed-out entries from it.
   */
  private final static ConcurrentHashMap<String, KafkaEvpsServiceDto> serviceMap = new ConcurrentHashMap<>();
  public static void addService(String serviceId, KafkaEvpsServiceDto service) {
    serviceMap.put(serviceId, service);
  }
  public static void delService(String serviceId) {
    serviceMap.remove(serviceId);
  }
  public static KafkaEvpsServiceDto getService(String serviceId) {
    return serviceMap.get(serviceId);
  }

  /**
   * centerMap and ipAddrMap hold the same EvpsCenter objects, so a change made through one map is
   * seen through the other.
   */
  private final ConcurrentHashMap<String, EvpsCenter> centerMap = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, EvpsCenter> ipAddrMap = new ConcurrentHashMap<>();

  private final EvpsCenterMapper mapper;
  private final EvpsServiceMapper serviceMapper;

  private final DbmsDataProcess dbmsDataProcess;

  /**
   * Flushes, then disconnects and closes the channel. Any failure is logged and not rethrown, so
   * callers can use this during cleanup.
   */
  public static void closeChannel(EvpsCenter center, Channel channel) {
    try {
      if (center != null && center.getNetState().getState() > 1) {

      }
      if (channel != null) {
        channel.flush();
        channel.disconnect();
        channel.close();
      }
    } catch (Exception e) {
      log.error("ApplicationRepository.closeChannel Exception: {}", e.getMessage());
    }
  }

  public static void setCenterObject(Channel channel, EvpsCenter center) {
    channel.attr(CENTER_ATTRIBUTE_KEY).set(center);
  }

  /**
   * Returns null and closes the channel when no center was attached with setCenterObject, so
   * callers must check for null.
   */
  public static EvpsCenter getCenterObject(Channel channel) {
    EvpsCenter center = channel.attr(CENTER_ATTRIBUTE_KEY).get();
    if (center == null) {
      log.warn("ApplicationRepository.getCenterObject: {}, Not Found Channel Object. Will be closed.", NettyUtils.getAddress(channel));
      closeChannel(null, channel);
      return null;
    }
    return center;
  }

  public EvpsCenter getCenter(String centerId) {
    return centerMap.get(centerId);
  }

  @PostConstruct
  private void init() {

  }

  public EvpsCenter getIpAddrMap(String ipAddr) {
    return ipAddrMap.get(ipAddr);
  }

  /**
   * Marks every cached center unused before a reload. Centers that the database no longer returns
   * keep useYn false, because the loop in loadCenterInfo never updates them.
   */
  private void initCenterMap() {
    try {
      for (Map.Entry<String, EvpsCenter> e : centerMap.entrySet()) {
        EvpsCenter obj = e.getValue();
        obj.setUseYn(false);
      }
    } catch (Exception e) {
      log.error("ApplicationRepository.initCenterMap: Exception: {}.", e.toString());
    }
  }

  public void loadDb() {
    loadCenterInfo();
  }

  /**
   * Only touches centers already in centerMap, so it has an effect only after loadDb has run.
   */
  public void initEvpsCenterStts() {
    centerMap.forEach((key, center) -> mapper.updateCommInit(center.getCenterId()));
  }

  /**
   * Existing center objects are updated in place instead of being replaced, so references held by
   * channels and services stay valid.
   */
  private void loadCenterInfo() {
    initCenterMap();
    try {
      List<TbEvpsCenter> lists = mapper.selectAll();
      for (TbEvpsCenter entity : lists) {
        EvpsCenter dto = entity.toDto();
        EvpsCenter center = centerMap.get(dto.getCenterId());
        if (center != null) {
          String oldIpAddress = center.getIpAddress();
          center.update(dto);
          if (!center.getIpAddress().equals(oldIpAddress)) {
            ipAddrMap.remove(oldIpAddress);
            ipAddrMap.put(center.getIpAddress(), center);
          }
        } else {
          center = dto;
          centerMap.put(dto.getCenterId(), center);
          ipAddrMap.put(dto.getIpAddress(), center);
        }
      }
    } catch (Exception e) {
      log.error("ApplicationRepository.loadCenterInfo: {}.", e.toString());
    }
  }

  /**
   * Loads services into the static map, linking each one to the center named by the first three
   * characters of its service id. A service id shorter than three characters throws, which is
   * caught below and ends the load.
   */
  public void loadServices() {
    try {
      List<TbEvpsService> lists = serviceMapper.selectAll();
      log.info("ApplicationRepository.loadServices: {} EA", lists.size());
      for (TbEvpsService entity : lists) {
        KafkaEvpsServiceDto dto = entity.toDto();
        String centerId = dto.getServiceId().substring(0, 3);
        EvpsCenter center = centerMap.get(centerId);
        // When no cached center matches the prefix, centerObj is set to null. Load centers first
        // so these links resolve.
        dto.setCenterObj(center);
        addService(dto.getServiceId(), dto);
      }
    } catch (Exception e) {
      log.error("ApplicationRepository.loadServices: {}.", e.toString());
    }
  }

  @PreDestroy
  public void destroyService() {
    log.error("ApplicationRepository.destroy. system terminated.......");
    // Runs at shutdown. It updates each center's communication state in the database, one mapper
    // call per center.
    centerMap.forEach((key, center) -> mapper.updateCommStateDisconnect(center.getCenterId()));
  }

  public void reportCenterSessions() {
    log.info("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
    log.info("Center IpAddress       NetState Connected Connect_Time         Disconnect_Time      Remote_Address                    Dump  Name       ");
    log.info("-----------------------------------------------------------------------------------------------------------------------------------------");
    // Copies and sorts the keys so that rows print in center-id order.
    List<String> keySet = new ArrayList<>(centerMap.keySet());
    Collections.sort(keySet);
    for (String key : keySet) {
      EvpsCenter center = centerMap.get(key);
      // Prints the remote address only for an active connection, and "---" otherwise.
      String channelIpAddress = (center.getNetState().isActive()) ? NettyUtils.getRemoteAddress(center.getNetState().getChannel()) : "---";
      log.info("{}",
          String.format(
          "%-6s %-15s %-8s %9d %s  %s  %-33s %-5s %s",
          center.getCenterId(),
          center.getIpAddress(),
          center.getNetState().isActive(),
          center.getNetState().getConnectCount(),
          center.getNetState().getConnectTimeString(),
          center.getNetState().getDisconnectTimeString(),
          channelIpAddress,
          center.isDump(),
          center.getCenterNm()));
    }
    log.info("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
  }

  /**
   * Returns the live map, not a copy, so changes made by callers affect the shared registry.
   */
  public ConcurrentHashMap<String, EvpsCenter> getCenterMap() {
    return centerMap;
  }

  public ConcurrentHashMap<String, EvpsCenter> getIpAddrMap() {
    return ipAddrMap;
  }

  public EvpsCenterMapper getMapper() {
    return mapper;
  }

  public EvpsServiceMapper getServiceMapper() {
    return serviceMapper;
  }

  public DbmsDataProcess getDbmsDataProcess() {
    return dbmsDataProcess;
  }

  public static ConcurrentHashMap<String, KafkaEvpsServiceDto> getServiceMap() {
    return serviceMap;
  }
}
