/*
 * Signal state of one node for a service: remDist, state, planClass, and the A-ring, B-ring and
 * hold phase numbers.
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
public class EvpsSignalInfo {
    private String serviceId;
    private Long nodeId;
    private Integer seqNo;
    private Integer remDist;
    private Integer state;
    private Integer planClass;
    private Integer aRingPhase;
    private Integer bRingPhase;
    private Integer holdPhase;
}
