/*
 * One route point of a service: a sequence number and a latitude-longitude pair.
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
public class EvpsRouteInfo {
    private String serviceId;
    private Integer seqNo;
    private Double lat;
    private Double lng;
}
