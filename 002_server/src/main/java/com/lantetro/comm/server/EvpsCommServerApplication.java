/*
 * Starts the communication server as a Spring Boot application and writes its process id to a file
 * under ./conf. Once the context is ready, run() performs startup as one fixed sequence: print a
 * banner, start the DBMS and packet processors, load the repository's database data, services and
 * center status, load trace settings, and start the server service last. On context close the same
 * server service is stopped, with failures only logged. Every collaborator is fetched by type
 * through SpringUtils rather than injected.
 */
package com.lantetro.comm.server;

import com.lantetro.comm.server.config.TraceConfig;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.comm.server.xnet.server.EvpsCommServerService;
import com.lantetro.comm.server.xnet.server.process.work.DataPacketProcess;
import com.torvaren.common.spring.SpringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * 유틱 우선신호 통신 서버 Main Application
 */
@SpringBootApplication
@EnableTransactionManagement
@ComponentScan(basePackages = {
    "com.torvaren.common.spring",
    "com.lantetro.comm.server.config",
    "com.lantetro.comm.server"})
public class EvpsCommServerApplication implements CommandLineRunner, ApplicationListener<ContextClosedEvent>, InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(EvpsCommServerApplication.class);
    private static final String APPLICATION_NAME = "evps-comm-server";

	public static void main(String[] args) {
	    // The pid file path is relative to the working directory, so with a working directory of
	    // /opt/app the file is /opt/app/conf/evps-comm-server.pid.
	    SpringApplication application = new SpringApplicationBuilder().sources(EvpsCommServerApplication.class)
	                                            .listeners(new ApplicationPidFileWriter("./conf/" + APPLICATION_NAME + ".pid"))
	                                            .build();
	    application.setBannerMode(Banner.Mode.OFF);
	    application.run(args);
	}

	@Override
	public void run(String... args) throws Exception {
	    // A new SimpleDateFormat per call keeps the non-thread-safe formatter from being shared
	    // between threads.
	    final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        log.info("");
        log.info("");
        log.info("************************************************************************************");
        log.info("**                                                                                **");
        log.info("**                            UTIC Signal System                                  **");
        log.info("**     UTIC Emergency Vehicle Preemption System Communication Server Program.     **");
        log.info("**                                                                                **");
        log.info("**                                                                   [ver.1.0]    **");
        log.info("** startup: {}", sdfDate.format(new Date()));
        log.info("************************************************************************************");

        // CommandLineRunner.run is called after the context has refreshed, so every bean fetched
        // here is already fully initialised.
        DbmsDataProcess dbmsDataProcess = SpringUtils.getBean(DbmsDataProcess.class);
        dbmsDataProcess.run();

        DataPacketProcess dataPacketProcess = SpringUtils.getBean(DataPacketProcess.class);
        dataPacketProcess.run();

        // These three calls are made in this order on the startup thread, after both processors
        // have been started.
        ApplicationRepository applicationRepository = SpringUtils.getBean(ApplicationRepository.class);
        applicationRepository.loadDb();
        applicationRepository.loadServices();
        applicationRepository.initEvpsCenterStts();

        TraceConfig traceConfig = SpringUtils.getBean(TraceConfig.class);
        traceConfig.loadTraceInfo();

		// The server service is started after every earlier step has been called, so moving it up
		// would start it before those steps run.
		EvpsCommServerService evpsCommServerService = SpringUtils.getBean(EvpsCommServerService.class);
		evpsCommServerService.run();
	}

    // Spring publishes ContextClosedEvent before it destroys singletons, so the server service
    // bean can still be fetched and stopped here.
    @Override
    public void onApplicationEvent(ContextClosedEvent contextClosedEvent) {
        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        log.error("************************************************************************************");
        // Termination is logged at error level, so it still appears when info logging is switched
        // off.
        log.error("**    Application Terminated: {}, {}, {}", sdfDate.format(new Date()), contextClosedEvent.getTimestamp(), contextClosedEvent);

        EvpsCommServerService evpsCommServerService = SpringUtils.getBean(EvpsCommServerService.class);
        try {
            evpsCommServerService.stop();
        } catch (Exception e) {
            // Only the exception message is logged and the exception is not rethrown, so a failing
            // stop does not interrupt the rest of the context shutdown.
            log.error("**    onApplicationEvent Exception: {}", e.getMessage());
        }

        log.error("************************************************************************************");
    }

    // Called when the context destroys this bean, after the ContextClosedEvent handler above has
    // run.
    @Override
    public void destroy() throws Exception {
        log.error("Application destroy.");
    }

    // Called once this bean's properties are set, before run() is invoked.
    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("Application afterPropertiesSet.");
    }
}
