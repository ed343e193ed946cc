/*
 * Connects to the center's address as a Netty TCP client and reconnects whenever the channel
 * closes. call builds the bootstrap once with an idle handler, decoder, inbound handler and
 * encoder, closes any previous channel, and starts an asynchronous connect. On success channelOpen
 * attaches the center to the channel and marks the net state connected. When the channel closes,
 * channelClosed detaches the center, marks it disconnected and schedules call on the channel's
 * event loop after the retry delay. The same instance therefore runs first on an executor and
 * later on the event loop, reusing its bootstrap and channelFuture fields.
 */
package com.lantetro.comm.local.xnet.client;

import com.lantetro.comm.local.config.ApplicationConfig;
import com.lantetro.comm.local.dto.CenterDto;
import com.lantetro.comm.local.repository.ApplicationRepository;
import com.lantetro.comm.local.xnet.client.codec.EvpsLocalClientDecoder;
import com.lantetro.comm.local.xnet.client.codec.EvpsLocalClientEncoder;
import com.lantetro.comm.local.xnet.client.handler.EvpsLocalClientPacketInboundHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * <h1>EvpsLocalClient.java</h1>
 * <ul>
 * <LI>◦ 용도 : EvpsLocalClient Connection 정보 조회 및 처리</LI>
 * <LI>◦ 비고 :</LI>
 * </ul>
 */
@Slf4j
@Getter
@Setter
@RequiredArgsConstructor
public class EvpsLocalClient implements Callable<Object> {

    private final CenterDto center;
    private final ApplicationConfig config;
    private final EvpsLocalClientBootstrapFactory bootstrapFactory;
    private final EvpsLocalClientPacketInboundHandler evpsLocalClientPacketInboundHandler;
    private final EvpsLocalClientEncoder evpsLocalClientEncoder;

    /**
     * Created on the first call and reused by every reconnect, so the pipeline setup below is
     * built only once.
     */
    private Bootstrap bootstrap = null;
    private ChannelFuture channelFuture = null;
    private String ipAddress;
    private int port;

    @Override
    public Object call() {
        // Re-read on every call, so each reconnect uses the center's current address and port.
        ipAddress = center.getIpAddress();
        port = center.getCommPort();

        log.info("EvpsLocalClient Start: [{}, {}], {}", center.getCenterId(), ipAddress, port);

        if (bootstrap == null) {
            bootstrap = bootstrapFactory.createBootstrap();
            // Overrides the factory's timeout with the configured value in seconds, converted to
            // milliseconds; 5 becomes 5000 ms.
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectionTimeout() * 1000);
            bootstrap.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(final SocketChannel channel) {
                    // The initializer runs for each new channel, so commLogging and heartBeat are
                    // read again at every connect.
                    if (center.isCommLogging()) {
                        channel.pipeline().addLast(new LoggingHandler(LogLevel.INFO));
                    }

                    // Reader idle time is heartBeat seconds; with the 0 set in
                    // ApplicationRepository, Netty disables read-idle events.
                    IdleStateHandler idleStateHandler = new IdleStateHandler(center.getHeartBeat(), 0, 0, TimeUnit.SECONDS);

                    channel.pipeline().addLast("evpsLocalIdleStateHandler",  idleStateHandler);
                    channel.pipeline().addLast("evpsLocalClientDecoder", new EvpsLocalClientDecoder());
                    // The same handler and encoder instances are added to every channel this
                    // bootstrap creates.
                    channel.pipeline().addLast("evpsLocalClientPacketInboundHandler", evpsLocalClientPacketInboundHandler);
                    channel.pipeline().addLast("evpsLocalClientEncoder", evpsLocalClientEncoder);
                }
            });
        }

        log.info("EvpsLocalClient Connect Try: [{}, {}], {}", center.getCenterId(), ipAddress, port);

        // Closes the channel left from the previous attempt before starting a new connect.
        if (channelFuture != null && channelFuture.channel() != null) {
            channelFuture.channel().close();
            channelFuture = null;
        }

        // The connect is asynchronous; call returns right away and the outcome is handled by the
        // listeners.
        channelFuture = bootstrap.connect(new InetSocketAddress(ipAddress, port));
        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (future.isSuccess()) {
                    channelOpen(future.channel());

                } else {
                    // No retry is scheduled here; a failed connect leaves the channel closed, so
                    // the close listener below triggers the retry.
                    log.error("EvpsLocalClient Connect Failed: [{}, {}], {}, Exception {}"
                        , center.getCenterId(), center.getIpAddress(), center.getCommPort(), future.cause().getMessage());
                }
            }
        });

        // Registered for every attempt, successful or not, so each channel close leads to exactly
        // one scheduled call.
        channelFuture.channel().closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                channelClosed(future.channel());
            }
        });

        return null;

    }

    /**
     * The attribute is set first so handlers using getCenterObject find the center once the net
     * state reports connected.
     */
    protected void channelOpen(Channel channel) {
        log.info("EvpsLocalClient Connect Success. [{}, {}], {}, Channel: {}"
            , center.getCenterId(), center.getIpAddress(), center.getCommPort(), channel);

        ApplicationRepository.setCenterObject(channel, center);
        center.getNetState().connect(channel);
    }

    protected synchronized void channelClosed(Channel channel) {
        log.warn("EvpsLocalClient Connect Closed. [{}, {}], {}, Channel: {}"
            , center.getCenterId(), center.getIpAddress(), center.getCommPort(), channel);

        // Clearing the attribute makes a later getCenterObject on this channel return null and
        // close it.
        ApplicationRepository.setCenterObject(channel, null);

        center.getNetState().disConnect();

        channel.close();

        // 설정된 시간 후 재연결
        channel.eventLoop().schedule(this, config.getRetryConnectSeconds(), TimeUnit.SECONDS);
    }

}
