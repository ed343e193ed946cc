/*
 * Formats channel addresses for logs and for IP lookups. Also creates the NIO event loop groups
 * that NettyTcpServer falls back to when Epoll is not available.
 */
package com.torvaren.common.network;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class NettyUtils {
    private NettyUtils() { }

    /**
     * "local <-> remote" of the channel, for the logs.
     */
    public static String getAddress(Channel channel) {
        // An address of null, as on a channel that is not bound, prints as "null" rather than
        // throwing, because of String.valueOf.
        return toString(channel.localAddress()) + " <-> " + toString(channel.remoteAddress());
    }

    public static String getRemoteAddress(Channel channel) {
        return toString(channel.remoteAddress());
    }

    /**
     * The peer's IP address alone, as the center table holds it.
     */
    public static String getRemoteIpAddress(Channel channel) {
        SocketAddress address = channel.remoteAddress();
        if (address instanceof InetSocketAddress) {
            return ((InetSocketAddress) address).getAddress().getHostAddress();
        }
        // Addresses that are not IP addresses, such as local-channel or domain-socket ones, fall
        // back to their toString.
        return String.valueOf(address);
    }

    /**
     * A NIO group, so it pairs with NioSocketChannel and NioServerSocketChannel.
     */
    public static EventLoopGroup newEventLoopGroup(int threads, String name) {
        return new NioEventLoopGroup(threads, new DefaultThreadFactory(name));
    }

    public static boolean isEpollAvailable() {
        return Epoll.isAvailable();
    }

    private static String toString(SocketAddress address) {
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            return inet.getHostString() + ":" + inet.getPort();
        }
        return String.valueOf(address);
    }
}
