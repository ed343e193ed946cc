package com.lantetro.common.protocol;

import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.utils.EvpsByteUtils;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;

import lombok.Getter;

/**
 * One received frame: the 37-byte head (STX 'U' 'E', opcode, sequence, current, total, year to
 * second, 19-byte service id, 2-byte body length; big-endian) and the body.
 */
@Getter
public class EvpsCommPacket {

    public static final int HEAD_SIZE = 37;

    private final EvpsCenter center;
    private final int frameLength;
    private final byte[] headBuffer;
    private final byte[] buffer;
    private final byte stx1;
    private final byte stx2;
    private final byte opCode;
    private final int sequence;
    private final int current;
    private final int total;
    private final String commDate;
    private final String serviceId;
    private final int bodyLength;

    public EvpsCommPacket(EvpsCenter center, ByteBuf byteBuf) {
        this.center = center;
        this.frameLength = byteBuf.readableBytes();
        this.headBuffer = new byte[HEAD_SIZE];
        byteBuf.readBytes(headBuffer);
        this.buffer = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(buffer);

        int idx = 0;
        stx1 = headBuffer[idx++];
        stx2 = headBuffer[idx++];
        opCode = headBuffer[idx++];
        sequence = getUnsignedShort(idx); idx += 2;
        current = getUnsignedShort(idx); idx += 2;
        total = getUnsignedShort(idx); idx += 2;
        int year = getUnsignedShort(idx); idx += 2;
        commDate = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                year, headBuffer[idx++], headBuffer[idx++], headBuffer[idx++], headBuffer[idx++], headBuffer[idx++]);
        serviceId = EvpsByteUtils.toString(Arrays.copyOfRange(headBuffer, idx, idx + 19)); idx += 19;
        bodyLength = getUnsignedShort(idx);
    }

    public String getOpCodeDesc() {
        return eEvpsOpCode.getValue(opCode).getDesc();
    }

    /**
     * The STX bytes are 'U' 'E' and the head's body length is the body that came with it.
     */
    public boolean isValid() {
        return stx1 == 'U' && stx2 == 'E' && bodyLength == buffer.length;
    }

    private int getUnsignedShort(int idx) {
        return ((headBuffer[idx] & 0xFF) << 8) | (headBuffer[idx + 1] & 0xFF);
    }
}
