package com.lantetro.common.dto;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One center known to the server, its live link state and the buffers in which a message sent
 * over several frames is gathered.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvpsCenter {

    private int idx;
    private String centerId;
    private String centerNm;
    private String ipAddress;
    private boolean useYn;
    private boolean dump;
    private ByteBuffer serviceBuffer;
    private ByteBuffer nodeBuffer;
    private ByteBuffer signalBuffer;
    private NetState netState;

    public String getLogKey() {
        return centerId;
    }

    /**
     * Takes a reloaded row's settings and keeps the live link state, dump flag and buffers.
     */
    public void update(EvpsCenter dto) {
        this.centerNm = dto.getCenterNm();
        this.ipAddress = dto.getIpAddress();
        this.useYn = dto.isUseYn();
    }

    public void addServiceBuffer(byte[] data) {
        serviceBuffer = append(serviceBuffer, data);
    }

    public void clearServiceBuffer() {
        serviceBuffer = null;
    }

    public void addNodeBuffer(byte[] data) {
        nodeBuffer = append(nodeBuffer, data);
    }

    public void clearNodeBuffer() {
        nodeBuffer = null;
    }

    public void addSignalBuffer(byte[] data) {
        signalBuffer = append(signalBuffer, data);
    }

    public void clearSignalBuffer() {
        signalBuffer = null;
    }

    private static ByteBuffer append(ByteBuffer buffer, byte[] data) {
        int size = (buffer == null) ? 0 : buffer.capacity();
        ByteBuffer result = ByteBuffer.allocate(size + data.length);
        if (buffer != null) {
            result.put(buffer.array());
        }
        result.put(data);
        return result;
    }
}
