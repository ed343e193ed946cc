/*
 * Starts the Spring Boot application with the banner turned off and the process id written to a
 * PID file under ./conf. Once the context is up, run() logs a startup banner, calls
 * ApplicationRepository.loadDb() and then starts EvpsLocalClientCommService, in that order. When
 * the context closes, onApplicationEvent asks the same comm service to shut down. Both beans are
 * looked up by class through SpringUtils rather than injected, which relies on the
 * com.torvaren.common.spring package being in the component scan.
 */
package com.lantetro.comm.local;

import com.lantetro.comm.local.repository.ApplicationRepository;
import com.lantetro.comm.local.xnet.client.EvpsLocalClientCommService;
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
 * Scanning com.torvaren.common.spring registers the SpringUtils support that run() and
 * onApplicationEvent use to look beans up by class.
 */
@SpringBootApplication
@ComponentScan(basePackages = {"com.torvaren.common.spring", "com.lantetro.comm.local.config"
	, "com.lantetro.comm.local"
})
@EnableTransactionManagement
public class EvpsCommLocalApplication implements CommandLineRunner, ApplicationListener<ContextClosedEvent>, InitializingBean, DisposableBean {
	
	private final static Logger log = LoggerFactory.getLogger(EvpsCommLocalApplication.class);
	private final static String APPLICATION_NAME =  "evps-comm-local";
	
	public static void main(String[] args) {

		// The ApplicationPidFileWriter listener writes the PID to ./conf/evps-comm-local.pid,
		// resolved against the working directory, so the conf folder must be reachable from where
		// the process starts.
		SpringApplication application = new SpringApplicationBuilder()
		        .sources(EvpsCommLocalApplication.class)
		        .listeners(new ApplicationPidFileWriter("./conf/"+APPLICATION_NAME+".pid"))
		        .build();
		
		// Spring's banner is turned off because run() logs its own startup block.
		application.setBannerMode(Banner.Mode.OFF);
		application.run(args);
		
	}

	@Override
	public void run(String... args) throws Exception {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		log.info("");
		log.info("");
		log.info("************************************************************************************");
		log.info("**                                                                                **");
		log.info("**                            UTIC Signal System                                  **");
		log.info("**     UTIC Emergency Vehicle Preemption System Communication Local Program.      **");
		log.info("**                                                                                **");
		log.info("**                                                                   [ver.1.0]    **");
		log.info("** startup: {}", sdfDate.format(new Date()));
		log.info("************************************************************************************");		
		
    // loadDb() is called before the comm service is started, so whatever it loads is already in
    // place when network work begins.
    ApplicationRepository applicationRepository = SpringUtils.getBean(ApplicationRepository.class);
    applicationRepository.loadDb();
		
    // Comm network ready.
	EvpsLocalClientCommService evpsLocalClientCommService = 
				SpringUtils.getBean(EvpsLocalClientCommService.class);
    // The comm service is started last, after the banner has been logged and the repository has
    // been loaded.
    evpsLocalClientCommService.run();
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent contextClosedEvent) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		log.error("************************************************************************************");
		// Two times are logged: the formatted wall-clock time and the event's own timestamp in
		// epoch milliseconds.
		log.error("**    Application Terminated: {}, {}, {}", sdfDate.format(new Date()), contextClosedEvent.getTimestamp(), contextClosedEvent);
		// A failure while shutting down is caught and only its message is logged, so the closing
		// separator line is still written and the close goes on.
		try{
			EvpsLocalClientCommService evpsLocalClientCommService = 
					SpringUtils.getBean(EvpsLocalClientCommService.class);
			evpsLocalClientCommService.shutdown();
		} catch(Exception e) {
			log.error("**    onApplicationEvent Exception: {}", e.getMessage());
		}
		log.error("************************************************************************************");
	}

	// destroy() and afterPropertiesSet() only log a line, which marks when these Spring lifecycle
	// points are reached.
	@Override
	public void destroy() throws Exception {
		log.error("Application destroy.");
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		log.info("Application afterPropertiesSet.");
	}

}
