/*
 * A KafkaEvpsData message carrying the signal states of a service's nodes as EvpsSignalInfo
 * entries, stamped with clctDt.
 */
package com.lantetro.common.kafka.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KafkaEvpsSignalDto implements KafkaEvpsData {
    private String serviceId;
    private String clctDt;
    private List<EvpsSignalInfo> signalList;
}
