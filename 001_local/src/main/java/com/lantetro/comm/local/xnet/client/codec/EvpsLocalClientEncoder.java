/*
 * Writes outbound ByteBuffer frames into Netty's output buffer for a channel that
 * ApplicationRepository maps to a CenterDto. If the channel has no center, or the message has any
 * other type, nothing is written and the channel is closed. The class is marked Sharable, so one
 * Spring bean serves every pipeline, and it keeps no per-channel fields.
 */
package com.lantetro.comm.local.xnet.client.codec;

import com.lantetro.comm.local.dto.CenterDto;
import com.lantetro.comm.local.repository.ApplicationRepository;
import com.torvaren.common.network.NettyUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * EvpsLocalClientEncoder
 */
@Component
@ChannelHandler.Sharable
public class EvpsLocalClientEncoder extends MessageToByteEncoder<Object> {

    private static final Logger log = LoggerFactory.getLogger(EvpsLocalClientEncoder.class);

    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf outByteBuf) {

        // The lookup is keyed by the channel. With no center, the channel is closed and a null
        // center is passed.
        CenterDto center = ApplicationRepository.getCenterObject(ctx.channel());
        if (center == null) {
            log.error("SEND: [{}]. Not Found Channel Center Object... Oops Will be closed.", NettyUtils.getAddress(ctx.channel()));
            ApplicationRepository.closeChannel(null, ctx.channel());
            return;
        }

        // Tags log lines from this send with the center's log key under the MDC key "id".
        MDC.put("id", center.getLogKey());

        if (msg instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) msg;
            // Copies the whole backing array, not just the remaining bytes. The frame classes
            // allocate exactly head plus body and fill it, for example 37 + 4 = 41 bytes for a
            // ping, so the array is the whole frame.
            outByteBuf.writeBytes(buffer.array());

            log.info("SEND: [{}, {}], {} Bytes."
                    , center.getLogKey(), center.getIpAddress(), buffer.array().length);

            MDC.remove(center.getLogKey());
            MDC.clear();
            return;
        }

        // Any other message type writes nothing and closes the channel for this center.
        log.info("SEND: [{}, {}], Unknown Send Object type {}.", center.getLogKey(), center.getIpAddress(), msg.getClass().getName());
        ApplicationRepository.closeChannel(center, ctx.channel());

    }
}
