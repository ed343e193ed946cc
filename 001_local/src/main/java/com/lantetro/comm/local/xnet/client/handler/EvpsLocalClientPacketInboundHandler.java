/*
 * Handles events on a client channel. Reads are only logged, and lifecycle events are tied to the
 * CenterDto that ApplicationRepository maps to the channel. On inactive, the center's net state is
 * disconnected and its mapping is cleared. User events on a channel with no center are dropped,
 * and exceptions are logged and then the channel is closed. The class is Sharable, so per-channel
 * state lives only in the repository.
 */
package com.lantetro.comm.local.xnet.client.handler;

import com.lantetro.comm.local.dto.CenterDto;
import com.lantetro.comm.local.repository.ApplicationRepository;
import com.torvaren.common.network.NettyUtils;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * EvpsLocalClientPacketInboundHandler
 */
@Component
@ChannelHandler.Sharable
public class EvpsLocalClientPacketInboundHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger log = LoggerFactory.getLogger(EvpsLocalClientPacketInboundHandler.class);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The payload is not inspected. SimpleChannelInboundHandler releases it after this method
        // returns.
        log.info("{} | Received Data.", NettyUtils.getRemoteAddress(ctx.channel()));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

        CenterDto center = ApplicationRepository.getCenterObject(ctx.channel());
        // Returning here stops the inactive event from reaching later handlers.
        if(center == null) {
            log.error("{}.channelInactive: Unknown Center: {}."
                    , this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()));
            return;
        }
        log.info("{}.++channelInactive: {}. {}.", this.getClass().getSimpleName(), center.getCenterId(), center.getIpAddress());

        // The net state is disconnected before the mapping is cleared, because the center is found
        // through that mapping.
        center.getNetState().disConnect();
        ApplicationRepository.setCenterObject(ctx.channel(), null);

        ctx.fireChannelInactive();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {

        CenterDto center = ApplicationRepository.getCenterObject(ctx.channel());
        if(center == null ) {
            log.error("{}.userEventTriggered: Unknown Center: {}."
                    , this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()));
            // An event on a channel with no center is dropped here and not forwarded.
            return;
        }

        ctx.fireUserEventTriggered(event);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        CenterDto center = ApplicationRepository.getCenterObject(ctx.channel());
        if(center != null) {
            log.error("{}.exceptionCaught: {}.", this.getClass().getSimpleName(), center.getCenterId());
        } else {
            log.error("{}.++exceptionCaught: {}."
                    , this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()));
        }

        ctx.fireExceptionCaught(cause);
        // Closing after forwarding fires channelInactive, which runs the cleanup above when a
        // center is mapped.
        ctx.channel().close();
    }
}
