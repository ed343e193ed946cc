/*
 * Holds a region center's communication state and an operation code with its description, as a
 * serializable Lombok data object with a builder.
 */
package com.lantetro.comm.server.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * @description : 지역센터 통신상태
 * @packageName : com.lantetro.comm.server.entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TbRegionCenterComm implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each call that builds this object gets these three fixed values, numbered 0 to 2.
     */
    public static final int CENTER_COMM_START = 0;  ///< 통신상태 : 통신시작
    public static final int CENTER_COMM_STOP = 1;   ///< 통신상태 : 통신중지
    public static final int CENTER_COMM_LAST = 2;   ///< 통신상태 : 최종상태
    private String centerId;
    private int commState;
    private byte opCode;
    private String opCodeDesc;
}
