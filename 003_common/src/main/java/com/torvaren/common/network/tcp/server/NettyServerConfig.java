/*
 * Settings read by NettyTcpServer.run. configure() replaces unset values: on an 8-core host,
 * acceptThreads 0 becomes 1 and workerThreads 0 becomes 8. bindingPort and readerIdleTimeSeconds
 * are left as they are.
 */
package com.torvaren.common.network.tcp.server;

import lombok.Getter;
import lombok.Setter;

/**
 * Listening settings of a NettyTcpServer. A zero or empty value is filled by configure().
 */
@Getter
@Setter
public class NettyServerConfig {

    private String bindingAddr = "0.0.0.0";
    private int bindingPort = 7800;
    protected int acceptThreads = 0;
    private int workerThreads = 0;
    protected int readerIdleTimeSeconds = 0;

    public void configure() {
        // A null, empty or all-whitespace address falls back to listening on every interface.
        if (bindingAddr == null || bindingAddr.isBlank()) bindingAddr = "0.0.0.0";
        if (acceptThreads <= 0) acceptThreads = 1;
        if (workerThreads <= 0) workerThreads = Runtime.getRuntime().availableProcessors();
    }

    @Override
    public String toString() {
        return "NettyServerConfig(bindingAddr=" + bindingAddr + ", bindingPort=" + bindingPort
            + ", acceptThreads=" + acceptThreads + ", workerThreads=" + workerThreads
            + ", readerIdleTimeSeconds=" + readerIdleTimeSeconds + ")";
    }
}
