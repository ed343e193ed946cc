/*
 * Builds the fixed 37-byte big-endian header that EvpsFrameData puts in front of each body. The
 * start bytes, opcode and time fields are fixed when the object is built, and sequence, current
 * and total start at 1. The body length starts at 1 until a subclass constructor calls setLength.
 * getBuffer writes the fields in wire order into a new buffer on each call. The timestamp is
 * therefore the creation time, not the send time.
 */
package com.lantetro.comm.local.xnet.client.process.request;

import com.torvaren.common.utils.ByteUtils;
import lombok.Data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;

@Data
public class EvpsFrameHead {

    /**
     * The size adds up as 1 + 1 + 1 for the start bytes and opcode, 2 + 2 + 2 for the counters, 2
     * + 5 for date and time, 19 for the service id and 2 for the length, giving 37.
     */
    public static final int HEAD_SIZE = 37;

    private final byte stx1; // STX1 (1)
    private final byte stx2; // STX2 (1)
    private final byte opCode; // OPCODE (1)
    private int sequence; // SEQ (2)
    private int current;  // CUR (2)
    private int total; // TOAL (2)
    ///////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////
    private final short year; // YYYY (2)
    private final byte month; // MM (1)
    private final byte day; // DD (1)
    private final byte hour; // hh (1)
    private final byte minute; // mm (1)
    private final byte second; //ss (1)

    private final String serviceId; // (String[19])
    private int length; // (2)

    /**
     * Constructor
     * @param opCode
     */
    public EvpsFrameHead(byte opCode, String serviceId) {

        stx1 = 85; // 'U',
        stx2 = 69; // 'E',

        this.opCode = opCode;

        sequence = 1;
        current = 1;
        total = 1;

        LocalDateTime now = LocalDateTime.now();
        year = (short) now.getYear();
        month = (byte) now.getMonthValue();
        day = (byte) now.getDayOfMonth();
        hour = (byte) now.getHour();
        minute = (byte) now.getMinute();
        second = (byte) now.getSecond();

        this.serviceId = serviceId;
        // This is a placeholder; each subclass constructor shown replaces it with the body size.
        this.length = 1;
    }

    /**
     * Get Size
     * @return head size in bytes
     */
    public int getSize() {
        return HEAD_SIZE;
    }

    public ByteBuffer getBuffer() {

        // The buffer's position ends at 37, so callers copy it through array() rather than reading
        // from the position.
        ByteBuffer head = ByteBuffer.allocate(HEAD_SIZE);
        head.order(ByteOrder.BIG_ENDIAN);

        /////////////////////////////////////////////////
        head.put(stx1); // STX1 (1)
        head.put(stx2); // STX2 (1)
        head.put(opCode); // OPCODE (1)
        // Only the low 16 bits are kept, so a sequence of 70000 would go out as 4464.
        head.putShort((short)(sequence & 0xFFFF)); // SEQ (2)
        head.putShort((short)(current & 0xFFFF)); // CUR (2)
        head.putShort((short)(total & 0xFFFF)); // TOAL (2)
        
        ///////////////////////////////////////////////////////////////////////
        head.putShort((short)(year & 0xFFFF)); // YYYY (2)
        head.put(month); // MM (1)
        head.put(day); // DD (1)
        head.put(hour); // hh (1)
        head.put(minute); // mm (1)
        head.put(second); //ss (1)

        byte[] serviceIdArr = new byte[19];
        ByteUtils.copyStringToByteArray(serviceIdArr, this.serviceId);
        head.put(serviceIdArr); // (String[19])
        head.putShort((short)(length & 0xFFFF)); // (2)

        return head;
    }
}
