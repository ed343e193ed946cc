/*
 * Spring service that runs the Netty TCP server from its NettyTcpServer base class. It installs an
 * EvpsCommServerInitializer, built from the injected config, repository and DBMS queue, as the
 * channel initializer, and logs which transport the host supports.
 */
package com.lantetro.comm.server.xnet.server;

import com.lantetro.comm.server.config.ApplicationConfig;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.torvaren.common.network.NettyUtils;
import com.torvaren.common.network.tcp.server.NettyTcpServer;
import com.torvaren.common.utils.OsPlatform;

import io.netty.channel.epoll.Epoll;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EvpsCommServerService extends NettyTcpServer {

    private static final Logger log = LoggerFactory.getLogger(EvpsCommServerService.class);
    private final ApplicationConfig config;

    private final ApplicationRepository applicationRepository;
    private final DbmsDataProcess dbmsDataProcess;

    public EvpsCommServerService(final ApplicationConfig config, final ApplicationRepository applicationRepository, final DbmsDataProcess dbmsDataProcess) {
        super(config);
        this.config = config;
        this.applicationRepository = applicationRepository;
        this.dbmsDataProcess = dbmsDataProcess;
    }

    @PostConstruct
    public void initialize() {
        // This is set in @PostConstruct, so the initializer is installed once injection and the
        // base-class constructor have both run.
        super.setChannelInitializer(new EvpsCommServerInitializer(config, applicationRepository, dbmsDataProcess));
        // Windows 가 아닌데 Epoll 을 사용할 수 없으면 그 사유를 남긴다.
        if(!(OsPlatform.isWindows() || Epoll.isAvailable())) {
            // The guard also means unavailabilityCause() is non-null here, since Netty returns
            // null from it when epoll is available.
            log.warn("EvpsCommServerService.initialize: {}", Epoll.unavailabilityCause().toString());
        }
        if (NettyUtils.isEpollAvailable()) {
            log.info("서버가 리눅스 EPOLL 모드에서 실행됩니다.");
        } else {
            log.info("서버가 윈도우 NIO 모드에서 실행됩니다.");
        }
    }

}
