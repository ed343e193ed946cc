/*
 * Maps the opcode byte of a frame head to a constant with a log name. getValue(byte) scans every
 * constant in declaration order and never returns null.
 */
package com.lantetro.common.protocol;

/**
 * Frame opcodes on the wire. EVPS_UNKNOWN stands for any code that is none of the others.
 */
public enum eEvpsOpCode {
    EVPS_SERVICE((byte) 0x01, "SERVICE"),
    EVPS_NODE((byte) 0x02, "NODE"),
    EVPS_SIGNAL((byte) 0x03, "SIGNAL"),
    EVPS_EVENT((byte) 0x04, "EVENT"),
    EVPS_SERVICE_END((byte) 0x05, "SERVICE_END"),
    EVPS_NET_PING((byte) 0x06, "NET_PING"),
    /**
     * 0xFF is a value like the others, so a frame whose opcode byte is 0xFF resolves to
     * EVPS_UNKNOWN through the scan itself.
     */
    EVPS_UNKNOWN((byte) 0xFF, "UNKNOWN");

    private final byte value;
    private final String desc;

    eEvpsOpCode(byte value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public byte getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Compares raw signed bytes, so 0xFF on the wire equals (byte) 0xFF here. A code such as 0x33
     * matches nothing and falls through to EVPS_UNKNOWN.
     */
    public static eEvpsOpCode getValue(byte value) {
        for (eEvpsOpCode opCode : values()) {
            if (opCode.value == value) {
                return opCode;
            }
        }
        return EVPS_UNKNOWN;
    }
}
