/*
 * One node on a service's route, with its position and its list of phase entries. Lombok generates
 * the accessors, the builder and both constructors.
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
public class EvpsNodeInfo {
    private String serviceId;
    private Integer seqNo;
    private Long nodeId;
    private String nodeNm;
    private Double lat;
    private Double lng;
    private List<EvpsPhaseInfo> phaseList;
}
