/*
 * Outbound encoder that turns each EvpsCommRequest written to a center's channel into its packet
 * bytes, making the CRC first and stamping the center's last send time. If the channel has no
 * center, the message is another type, the CRC can't be made or an exception occurs, the channel
 * is closed instead of written to.
 */
package com.lantetro.comm.server.xnet.server.codec;

import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.protocol.request.EvpsCommRequest;
import com.torvaren.common.network.NettyUtils;
import com.torvaren.common.utils.ByteUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

@Component
@ChannelHandler.Sharable
public class EvpsSendByteBufMessageEncoder extends MessageToByteEncoder<Object> {

    private static final Logger log = LoggerFactory.getLogger(EvpsSendByteBufMessageEncoder.class);

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf outByteBuf) throws Exception {
        EvpsCenter center = ApplicationRepository.getCenterObject(ctx.channel());
        if(center == null) {
            log.error("SEND: [{}]. Not Found Channel Center Object... Oops Will be closed.", NettyUtils.getAddress(ctx.channel()));
            ApplicationRepository.closeChannel(null, ctx.channel());
            return;
        }
        try {
            MDC.put("id", center.getLogKey());
            if(!(msg instanceof EvpsCommRequest)) {
                log.info("SEND: [{}]. Unknown Send Object type {}.", center.getLogKey(), msg.getClass().getName());
                ApplicationRepository.closeChannel(center, ctx.channel());
                return;
            }

            EvpsCommRequest sendData = (EvpsCommRequest)msg;
            // makeCrc is called before the packet bytes are copied out, and a false result leaves
            // the output buffer empty.
            if(!sendData.makeCrc()) {
                log.error("SEND: [{}]. Make CRC Failed: {} Bytes, will be closed.", center.getLogKey(), sendData.getPacket().length);
                ApplicationRepository.closeChannel(center, ctx.channel());
                return;
            }

            outByteBuf.writeBytes(sendData.getPacket());
            // The send time is stamped once the bytes are in the output buffer, not when they
            // reach the socket.
            center.getNetState().setLastSendTime(); // 송신시간 업데이트

            if(center.isDump()) {
                log.info("SEND: [{}]. {} Bytes. {}", center.getLogKey(), sendData.getPacket().length, ByteUtils.byteArrayToHex(sendData.getPacket()));
            } else {
                log.info("SEND: [{}]. {} Bytes.", center.getLogKey(), sendData.getPacket().length);
            }
        } catch (Exception e) {
            // Caught here rather than rethrown, so the encoder closes the channel itself instead
            // of surfacing an EncoderException.
            log.error("SEND: [{}]. Exception Error: will be closed: {}.", center.getLogKey(), e.getMessage());
            ApplicationRepository.closeChannel(center, ctx.channel());
            return;
        } finally {
            MDC.remove(center.getLogKey());
            // clear() empties the whole MDC, so the "id" set above does not carry over into later
            // work on this event-loop thread.
            MDC.clear();
        }
    }

}
