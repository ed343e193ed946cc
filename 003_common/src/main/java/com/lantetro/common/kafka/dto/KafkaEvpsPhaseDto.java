/*
 * The phase list of one service; unlike its sibling DTOs it does not implement KafkaEvpsData.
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
public class KafkaEvpsPhaseDto {
    private String serviceId;
    private List<EvpsPhaseInfo> phaseList;
}
