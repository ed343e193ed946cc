/*
 * Starts the client connection for the shared center and tears it down on shutdown. init creates
 * the bootstrap factory with one worker thread and the configured timeout. run wraps the center in
 * an EvpsLocalClient, adds it to clientTasks and passes the list to a one-thread executor.
 * invokeAll returns once call has started the connect, because the connect itself completes on
 * Netty's event loop. shutdown closes the current channel and then stops the event loop group and
 * the executor.
 */
package com.lantetro.comm.local.xnet.client;

import com.lantetro.comm.local.config.ApplicationConfig;
import com.lantetro.comm.local.dto.CenterDto;
import com.lantetro.comm.local.repository.ApplicationRepository;
import com.lantetro.comm.local.xnet.client.codec.EvpsLocalClientEncoder;
import com.lantetro.comm.local.xnet.client.handler.EvpsLocalClientPacketInboundHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Getter
@RequiredArgsConstructor
@Slf4j
@Service
public class EvpsLocalClientCommService {

    private final ApplicationConfig config;
    private final ApplicationRepository repo;
    private final EvpsLocalClientPacketInboundHandler evpsLocalClientPacketInboundHandler;
    private final EvpsLocalClientEncoder evpsLocalClientEncoder;

    /**
     * One thread, since only the initial call of each client runs here; reconnects run on the
     * event loop.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(1);
    /**
     * Clients are never removed, and each run call passes the whole list to invokeAll.
     */
    private final List<EvpsLocalClient> clientTasks = Collections.synchronizedList(new ArrayList<>());
    private EvpsLocalClientBootstrapFactory bootstrapFactory;

    @PostConstruct
    void init() {
        bootstrapFactory = new EvpsLocalClientBootstrapFactory(1, config.getConnectionTimeout());
    }

    public void run()
    {
        log.info("EvpsLocalClientCommService.run: Start.");

        CenterDto center = ApplicationRepository.center;
        EvpsLocalClient client = new EvpsLocalClient(center, config, bootstrapFactory, evpsLocalClientPacketInboundHandler, evpsLocalClientEncoder);
        clientTasks.add(client);

        try {
            // Blocks until every task's call has returned, which happens right after each connect
            // is started.
            List<Future<Object>> futures = executorService.invokeAll(clientTasks);
            log.info("EvpsLocalClientCommService.run: futures, {} EA.", futures.size());

        } catch (InterruptedException e) {
            log.error("EvpsLocalClientCommService.run: Exception: InterruptedException");
            // Restores the interrupt flag that invokeAll cleared when it threw.
            Thread.currentThread().interrupt();
        }

        log.info("EvpsLocalClientCommService.run: ..End.");
    }

    public void shutdown() {
        CenterDto obj = ApplicationRepository.center;
        if (obj.getNetState().getChannel() != null) {
            obj.getNetState().getChannel().close();
        }

        // The channel is closed first, then the loop group that runs it, then the executor.
        bootstrapFactory.getEventLoopGroup().shutdownGracefully();
        executorService.shutdown();
    }

}
