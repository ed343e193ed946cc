/*
 * The state of one service, sent as a KafkaEvpsData message: the vehicle and its position, the
 * destination, distance, speed, status, route points and nodes.
 */
package com.lantetro.common.kafka.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KafkaEvpsServiceDto implements KafkaEvpsData {
    private String serviceId;
    private String clctDt;
    private String evNo;
    private Double curLat;
    private Double curLng;
    private String serviceNm;
    private Double arrLat;
    private Double arrLng;
    private Integer arrTm;
    private Integer vehLen;
    private String ocrNo;
    private String ocrType;
    private Integer serviceDist;
    private Integer curSpd;
    private Integer statusCd;
    private List<EvpsRouteInfo> routeList;
    @Builder.Default
    private List<EvpsNodeInfo> nodeList = new ArrayList<>();
    /**
     * Epoch milliseconds of the last updateLastCommTime call; unlike centerObj, it goes into the
     * JSON.
     */
    private long lastCommTime;
    /**
     * centerObj is left out of both the JSON and toString, so the object it holds never appears in
     * either.
     */
    @JsonIgnore
    @ToString.Exclude
    private Object centerObj;

    public void updateLastCommTime() {
        this.lastCommTime = System.currentTimeMillis();
    }
}
