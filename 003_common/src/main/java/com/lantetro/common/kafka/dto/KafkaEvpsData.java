package com.lantetro.common.kafka.dto;

/**
 * Every DTO published to the utic-evps topic.
 */
public interface KafkaEvpsData {
}
