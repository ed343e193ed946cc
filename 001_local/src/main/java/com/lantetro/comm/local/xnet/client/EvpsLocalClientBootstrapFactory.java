/*
 * Builds Netty client bootstraps that all share one NIO event loop group, each with a socket
 * channel type and fixed socket options. The group is created on the first createBootstrap call,
 * so getEventLoopGroup returns null until then.
 */
package com.lantetro.comm.local.xnet.client;

import com.torvaren.common.network.NettyUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class EvpsLocalClientBootstrapFactory {

    private final int workerThread;
    private final int connectTimeout;

    /**
     * One group for every bootstrap this factory builds; EvpsLocalClientCommService.shutdown stops
     * it.
     */
    private EventLoopGroup nioEventLoopGroup = null;

    public Bootstrap createBootstrap() {
        if (nioEventLoopGroup == null) {
            nioEventLoopGroup =  NettyUtils.newEventLoopGroup(workerThread, "evpsEventGroup");
        }

        final Bootstrap b = new Bootstrap();
        b.group(nioEventLoopGroup);
        b.channel(NioSocketChannel.class);
        b.option(ChannelOption.AUTO_READ, true);
        b.option(ChannelOption.TCP_NODELAY, true);
        // Fixed buffers of 8192 bytes for receiving and 32768 for sending; keepalive is off, so
        // idle peers are noticed only through the idle handler and pings.
        b.option(ChannelOption.SO_RCVBUF, 8192);
        b.option(ChannelOption.SO_SNDBUF, 32768);
        b.option(ChannelOption.SO_KEEPALIVE, false);
        // connectTimeout is in seconds; for example 5 gives 5000 ms.
        b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout * 1000);

        return b;
    }

    public EventLoopGroup getEventLoopGroup() {
        return nioEventLoopGroup;
    }

    // No-op: channel futures are not tracked.
    public void addChannelFuture(ChannelFuture channelFuture) {
    }

}
