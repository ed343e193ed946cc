/*
 * One phase entry of a node, keyed by serviceId, seqNo and nodeId. It carries ring, phase, plan
 * class and flow numbers, head, mid and end coordinate pairs, and head and end angles.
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
public class EvpsPhaseInfo {
    private String serviceId;
    private Integer seqNo;
    private Long nodeId;
    private Integer ring;
    private Integer phaseNo;
    private Integer planClass;
    private Integer flowNo;
    private Double headLat;
    private Double headLng;
    private Double midLat;
    private Double midLng;
    private Double endLat;
    private Double endLng;
    private Integer headAngle;
    private Integer endAngle;
}
