/*
 * Starts and stops one TCP listener. setChannelInitializer has to come before run, because Netty
 * rejects a null child handler. run picks Epoll or NIO groups together with the matching server
 * channel class, binds, and waits for the bind. stop closes the listening channel first and then
 * shuts down both groups. The groups and the server channel are fields set by run, so stop acts
 * only on what run created.
 */
package com.torvaren.common.network.tcp.server;

import com.torvaren.common.network.NettyUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP listener whose pipeline comes from the channel initializer that the subclass sets. Epoll is
 * used where it is available, NIO elsewhere.
 */
public class NettyTcpServer {
    private static final Logger log = LoggerFactory.getLogger(NettyTcpServer.class);

    private final NettyServerConfig config;
    private ChannelInitializer<Channel> channelInitializer;
    private EventLoopGroup acceptGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;

    public NettyTcpServer(NettyServerConfig config) {
        this.config = config;
    }

    public void setChannelInitializer(ChannelInitializer<Channel> channelInitializer) {
        this.channelInitializer = channelInitializer;
    }

    /**
     * Binds the configured address and port, and returns once the server listens.
     */
    public void run() throws InterruptedException {
        // The server channel class has to match the group type, since Epoll groups drive only
        // Epoll channels and NIO groups only NIO channels, so both are chosen in the same branch.
        Class<? extends ServerChannel> channelClass;
        if (NettyUtils.isEpollAvailable()) {
            // Both branches name their threads acceptGroup and workerGroup. The thread counts come
            // from the config as they stand, so configure() should have filled them.
            acceptGroup = new EpollEventLoopGroup(config.getAcceptThreads(), new DefaultThreadFactory("acceptGroup"));
            workerGroup = new EpollEventLoopGroup(config.getWorkerThreads(), new DefaultThreadFactory("workerGroup"));
            channelClass = EpollServerSocketChannel.class;
        } else {
            acceptGroup = NettyUtils.newEventLoopGroup(config.getAcceptThreads(), "acceptGroup");
            workerGroup = NettyUtils.newEventLoopGroup(config.getWorkerThreads(), "workerGroup");
            channelClass = NioServerSocketChannel.class;
        }

        ServerBootstrap bootstrap = new ServerBootstrap();
        // SO_REUSEADDR lets a restarted server bind the port while old connections still linger in
        // TIME_WAIT. TCP_NODELAY on accepted channels sends small frames without Nagle delay.
        bootstrap.group(acceptGroup, workerGroup)
                .channel(channelClass)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(channelInitializer);

        // sync makes run wait for the bind and throws if it fails, for example when the port is
        // already taken.
        serverChannel = bootstrap.bind(config.getBindingAddr(), config.getBindingPort()).sync().channel();
        log.info("NettyTcpServer.run: Listening {}:{}.", config.getBindingAddr(), config.getBindingPort());
    }

    /**
     * Closing the listening channel before the groups stops new accepts while the loops can still
     * finish. Each step waits for completion without reacting to interrupts.
     */
    public void stop() {
        log.info("NettyTcpServer.stop: Closing {}:{}.", config.getBindingAddr(), config.getBindingPort());
        // The null checks let stop run when run was never called or failed before setting a field.
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        if (acceptGroup != null) {
            acceptGroup.shutdownGracefully().syncUninterruptibly();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully().syncUninterruptibly();
        }
    }
}
