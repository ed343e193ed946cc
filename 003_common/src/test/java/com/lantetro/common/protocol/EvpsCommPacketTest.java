/*
 * Builds frames byte by byte and checks how EvpsCommPacket parses the head and validates STX and
 * body length, and that eEvpsOpCode maps unknown codes to EVPS_UNKNOWN.
 */
package com.lantetro.common.protocol;

import static org.assertj.core.api.Assertions.assertThat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EvpsCommPacketTest {

    /**
     * Writes the 37-byte head in EvpsCommPacket's field order: 'U', stx2, opcode, sequence 7,
     * current 2, total 3, the date, the 19-byte id and the declared length. It then writes
     * bodyLength zero bytes, so a declaredLength that differs from bodyLength gives a mismatched
     * frame.
     */
    static ByteBuf frame(byte stx2, byte opCode, int declaredLength, int bodyLength) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte('U').writeByte(stx2).writeByte(opCode);
        buf.writeShort(7).writeShort(2).writeShort(3);
        buf.writeShort(2026).writeByte(12).writeByte(17).writeByte(9).writeByte(5).writeByte(30);
        byte[] serviceId = new byte[19];
        byte[] id = "1862026121709053000".getBytes(StandardCharsets.UTF_8);
        // Only 17 of the 19 id bytes are copied and the last two stay zero, so the parsed id stops
        // at the first NUL and is 17 characters long.
        System.arraycopy(id, 0, serviceId, 0, 17);
        buf.writeBytes(serviceId);
        buf.writeShort(declaredLength);
        buf.writeBytes(new byte[bodyLength]);
        return buf;
    }

    @Test
    void readsTheHeadAndBodyOfAValidFrame() {
        EvpsCommPacket packet = new EvpsCommPacket(null, frame((byte) 'E', (byte) 0x04, 26, 26));

        assertThat(packet.isValid()).isTrue();
        // 63 is the 37-byte head plus the 26-byte body, measured before the constructor reads
        // anything.
        assertThat(packet.getFrameLength()).isEqualTo(63);
        assertThat(packet.getHeadBuffer()).hasSize(37);
        assertThat(packet.getBuffer()).hasSize(26);
        assertThat(eEvpsOpCode.getValue(packet.getOpCode())).isEqualTo(eEvpsOpCode.EVPS_EVENT);
        assertThat(packet.getOpCodeDesc()).isEqualTo("EVENT");
        assertThat(packet.getCurrent()).isEqualTo(2);
        assertThat(packet.getTotal()).isEqualTo(3);
        // A 2-byte year followed by five single bytes gives the formatted date.
        assertThat(packet.getCommDate()).isEqualTo("2026-12-17 09:05:30");
        assertThat(packet.getServiceId()).isEqualTo("18620261217090530");
    }

    @Test
    void rejectsABadStxAndABodyLengthThatDisagrees() {
        // 'X' fails the second STX check even though the two lengths agree.
        assertThat(new EvpsCommPacket(null, frame((byte) 'X', (byte) 0x04, 26, 26)).isValid()).isFalse();
        // The head declares 26 but only 20 body bytes follow, so bodyLength does not equal the
        // buffer length.
        assertThat(new EvpsCommPacket(null, frame((byte) 'E', (byte) 0x04, 26, 20)).isValid()).isFalse();
    }

    @Test
    void anUnknownOpCodeIsNoneOfTheFrameKinds() {
        assertThat(eEvpsOpCode.getValue((byte) 0x33)).isEqualTo(eEvpsOpCode.EVPS_UNKNOWN);
    }
}
