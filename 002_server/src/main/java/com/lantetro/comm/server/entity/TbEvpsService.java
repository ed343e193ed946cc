/*
 * Maps one row of the interface table between the EVPS processor and the relay server, with Lombok
 * generating accessors, a builder and both constructors. toDto copies every column into a
 * KafkaEvpsServiceDto, parses clctDt to get the last communication time, and fills the DTO fields
 * that have no column with fixed values.
 */
package com.lantetro.comm.server.entity;

import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.torvaren.common.utils.TimeUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @description : EVPS 처리기 <-> 중계서버 interface table
 * @packageName : com.lantetro.comm.server.entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TbEvpsService implements Serializable {
    /**
     * A fixed version id keeps already serialized instances readable after the class is
     * recompiled.
     */
    private static final long serialVersionUID = 1L;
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
    private Integer statusCd;

    /**
     * Kafka 전송용 DTO 로 변환 (clctDt 파싱 실패 시 현재 시각을 마지막 통신시각으로 사용)
     */
    public KafkaEvpsServiceDto toDto() {
        // The pattern expects clctDt with three millisecond digits after the seconds, as in
        // "yyyy-MM-dd HH:mm:ss.SSS".
        long lastCommTime = TimeUtils.getStringTimeToSeconds(this.clctDt,"yyyy-MM-dd HH:mm:ss.SSS", System.currentTimeMillis());
        // The table has no speed, route or center columns, so curSpd starts at 0, routeList starts
        // as a new empty list per call, and centerObj is null.
        return KafkaEvpsServiceDto.builder()
            .serviceId(serviceId)
            .clctDt(clctDt)
            .evNo(evNo)
            .curLat(curLat)
            .curLng(curLng)
            .serviceNm(serviceNm)
            .arrLat(arrLat)
            .arrLng(arrLng)
            .arrTm(arrTm)
            .vehLen(vehLen)
            .ocrNo(ocrNo)
            .ocrType(ocrType)
            .serviceDist(serviceDist)
            .curSpd(0)
            .statusCd(statusCd)
            .routeList(new ArrayList<>())
            .lastCommTime(lastCommTime)
            .centerObj(null)
            .build();
    }
}
