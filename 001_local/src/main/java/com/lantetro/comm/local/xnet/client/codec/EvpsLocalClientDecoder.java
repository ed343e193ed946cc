/*
 * Receives inbound ByteBuf messages and adds nothing to the output list, so no decoded message
 * reaches later handlers. MessageToMessageDecoder releases each input buffer after decode returns.
 */
package com.lantetro.comm.local.xnet.client.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inbound data is not decoded.
 */
public class EvpsLocalClientDecoder extends MessageToMessageDecoder<ByteBuf> {

    private static final Logger log = LoggerFactory.getLogger(EvpsLocalClientDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> list) {
    }
}
