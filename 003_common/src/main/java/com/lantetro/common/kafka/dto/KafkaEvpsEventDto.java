/*
 * A KafkaEvpsData message carrying one event of a service: clctDt, evNo, eventCd, the current
 * position and speed, and remDist.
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
public class KafkaEvpsEventDto implements KafkaEvpsData {
    private String serviceId;
    private String clctDt;
    private String evNo;
    private Integer eventCd;
    private Double curLat;
    private Double curLng;
    private Integer curSpd;
    private Integer remDist;
}
