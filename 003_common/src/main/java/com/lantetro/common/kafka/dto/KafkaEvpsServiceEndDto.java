/*
 * A KafkaEvpsData message saying that a service ended, with its clctDt and an integer reason code.
 */
package com.lantetro.common.kafka.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KafkaEvpsServiceEndDto implements KafkaEvpsData {
    private String serviceId;
    private String clctDt;
    private Integer reason;
}
