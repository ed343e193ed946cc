/*
 * Publishes EVPS service, service-end, node, signal and event DTOs to one topic through a single
 * JSON KafkaTemplate. init builds that template from KafkaConfig. Each send method uses a fixed
 * event name as the record key and returns quietly when no template exists. It catches and logs
 * any exception thrown by the send call, so callers never see one. Unless KafkaConfig's props
 * override the acks and retries defaults, a logged send means only that the record was handed to
 * the producer, not that a broker stored it.
 */
package com.lantetro.comm.server.kafka;

import com.lantetro.comm.server.config.KafkaConfig;
import com.lantetro.common.kafka.dto.KafkaEvpsData;
import com.lantetro.common.kafka.dto.KafkaEvpsEventDto;
import com.lantetro.common.kafka.dto.KafkaEvpsNodeDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceEndDto;
import com.lantetro.common.kafka.dto.KafkaEvpsSignalDto;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class KafkaProducerService
{
  private static final Logger log = LoggerFactory.getLogger(KafkaProducerService.class);
  private final KafkaConfig config;

  private final String topicName = "utic-evps";
  /**
   * init replaces the template passed to the constructor with one built from KafkaConfig's
   * bootstrap servers and props.
   */
  private KafkaTemplate<String, KafkaEvpsData> uticEvpsProducer;

  @PostConstruct void init()
  {
    // Overrides from config.props are applied on top of the factory's fire-and-forget defaults.
    uticEvpsProducer = KafkaProducerFactory.createJsonTemplate(config.getBootstrapServers(), config.props);
    log.info("[{}] ------------------", getClass().getSimpleName());
    log.info("[{}]   serviceProducer: {}", getClass().getSimpleName(), uticEvpsProducer);
  }

  public void sendEvpsServiceTopic(KafkaEvpsServiceDto data) {
    if (uticEvpsProducer == null)
      return;

    try {
      String eventName = "evps-service";
      // The key is the event name, so every record of one kind shares a key and, under Kafka's
      // default partitioner, lands on the same partition in send order.
      uticEvpsProducer.send(topicName, eventName, data);
      log.info("sendEvpsServiceTopic   : Key: {},     ServiceId: {}, Data: {}", eventName, data.getServiceId(), data);
    }
    catch (Exception e) {
      // Only exceptions thrown while calling send are caught here; a delivery failure reported
      // later through the returned future is not logged.
      log.error("sendEvpsServiceTopic   : {}, {}: {}", "evps-service", data.getServiceId(), e.toString());
    }
  }

  public void sendEvpsServiceEndTopic(KafkaEvpsServiceEndDto data) {
    if (uticEvpsProducer != null) {
      try {
        String eventName = "evps-service-end";
        uticEvpsProducer.send(topicName, eventName, data);
        log.info("sendEvpsServiceEndTopic: Key: {}, ServiceId: {}, Data: {}", eventName, data.getServiceId(), data);
      }
      catch (Exception e) {
        log.error("sendEvpsServiceEndTopic: {}, {}: {}", "evps-service-end", data.getServiceId(), e.toString());
      }
    }
    // This separator is logged even when no template exists and the send was skipped.
    log.info("==================================\r\n");
  }

  public void sendEvpsNodeTopic(KafkaEvpsNodeDto data) {
    if (uticEvpsProducer == null)
      return;

    try {
      String eventName = "evps-node";
      uticEvpsProducer.send(topicName, eventName, data);
      log.info("sendEvpsNodeTopic      : Key: {},        ServiceId: {}, Data: {}", eventName, data.getServiceId(), data);
    }
    catch (Exception e) {
      log.error("sendEvpsNodeTopic      : {}, {}: {}", "evps-node", data.getServiceId(), e.toString());
    }
  }

  public void sendEvpsSignalTopic(KafkaEvpsSignalDto data) {
    if (uticEvpsProducer == null)
      return;

    try {
      String eventName = "evps-signal";
      uticEvpsProducer.send(topicName, eventName, data);
      log.info("sendEvpsSignalTopic    : Key: {},      ServiceId: {}, Data: {}", eventName, data.getServiceId(), data);
    }
    catch (Exception e) {
      log.error("sendEvpsSignalTopic    : {}, {}: {}", "evps-signal", data.getServiceId(), e.toString());
    }
  }

  public void sendEvpsEventTopic(KafkaEvpsEventDto data) {
    if (uticEvpsProducer == null)
      return;

    try {
      String eventName = "evps-event";
      uticEvpsProducer.send(topicName, eventName, data);
      log.info("sendEvpsEventTopic     : Key: {},       ServiceId: {}, Data: {}", eventName, data.getServiceId(), data);
    }
    catch (Exception e) {
      log.error("sendEvpsEventTopic     : {}, {}: {}", "evps-event", data.getServiceId(), e.toString());
    }
  }

  public void shutdown()
  {
    // A failure while destroying the template is logged and swallowed, so the caller's shutdown
    // sequence continues.
    try {
      if (uticEvpsProducer != null) {
        uticEvpsProducer.destroy();
      }
    }
    catch (Exception e) {
      log.error("Failed to shutdown: {}", e.getMessage());
    }
  }

  public KafkaProducerService(KafkaConfig config, KafkaTemplate<String, KafkaEvpsData> uticEvpsProducer) {
    this.config = config;
    this.uticEvpsProducer = uticEvpsProducer;
  }
}
