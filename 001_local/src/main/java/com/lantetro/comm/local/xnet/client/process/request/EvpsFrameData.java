package com.lantetro.comm.local.xnet.client.process.request;

import java.nio.ByteBuffer;

/**
 * Base for one outbound frame. Each subclass allocates and fills the body in its constructor and
 * writes its size into the header.
 */
public abstract class EvpsFrameData {

    protected EvpsFrameHead head;
    protected ByteBuffer body;

    public EvpsFrameData(byte opCode, String serviceId) {
        this.head = new EvpsFrameHead(opCode, serviceId);
    }

    /**
     * Get Head Size
     * @return Head Size
     */
    public int getHeadSize() {
        return head.getSize();
    }

    /**
     * Get Body Size
     * @return Body Size
     */
    public int getBodySize() {
        // Capacity of the body array, which equals the size each subclass passes to setLength.
        return body.array().length;
    }

    /**
     * Length Setter
     */
    public void setLength(int length) {
        this.head.setLength(length);
    }

    /**
     * Get Head ByteBuffer Object
     * @return Head ByteBuffer Object
     */
    public ByteBuffer getHeadBuffer() {
        return this.head.getBuffer();
    }

    /**
     * Get Body ByteBuffer Object
     * @return Body ByteBuffer Object
     */
    public ByteBuffer getBodyBuffer() {
        return this.body;
    }

    /**
     * getMsgType
     * @return Messeage Type
     */
    public abstract String getMsgType();


    /**
     * getByteBuffer
     * @return ByteBuffer ( Head + Body )
     */
    public  abstract ByteBuffer getByteBuffer();
}
