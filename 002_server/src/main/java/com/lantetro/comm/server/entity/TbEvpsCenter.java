/*
 * Holds one center row with its id, name, IP address and use flag, and converts it into the shared
 * EvpsCenter DTO, trimming the text fields and turning the flag into a boolean.
 */
package com.lantetro.comm.server.entity;

import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.dto.NetState;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TbEvpsCenter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 센터 고유 아이디
     */
    private String centerId;

    /**
     * 센터명
     */
    private String centerNm;

    /**
     * IP 주소
     */
    private String ipAddress;

    /***
     * 사용여부
     */
    private String useYn;

    /**
     * centerId, centerNm and ipAddress must be non-null, since each one is trimmed.
     */
    public EvpsCenter toDto() {

        // Only an exact "Y" gives useYn true; "y", " Y" or null all give false. The DTO starts
        // with idx 0, dump off, null buffers and a fresh NetState.
        EvpsCenter dto = EvpsCenter.builder().idx(0)
                .centerId(this.centerId.trim())
                .centerNm(this.centerNm.trim())
                .ipAddress(this.ipAddress.trim())
                .useYn("Y".equals(this.useYn))
                .dump(false)
                .serviceBuffer(null)
                .nodeBuffer(null)
                .signalBuffer(null)
                .netState(new NetState())
                .build();

        return dto;
    }

}
