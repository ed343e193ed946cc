/*
 * Gives Spring's scheduled tasks their own ThreadPoolTaskScheduler. Its size comes from
 * application.scheduling.poolCore, and init() replaces a value of 0 (or no value at all) with 10.
 */
package com.lantetro.comm.local.config;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@ConfigurationProperties(prefix = "application.scheduling")
@Data
public class SchedulingConfig implements SchedulingConfigurer {

	private static final Logger log = LoggerFactory.getLogger(SchedulingConfig.class);
	
  /**
   * A value of 0 means "not set"; init() swaps it for scheduleThreadPoolSize.
   */
  private int poolCore=0;
  /**
   * Because this field is final, Lombok generates only a getter for it, and the value stays fixed
   * at 10.
   */
  private final int scheduleThreadPoolSize=10;
  
	@PostConstruct
	private void init() {
    log.info("[{}] ------------", this.getClass().getSimpleName());
		if (poolCore == 0){
			// This warning runs before the replacement, so it prints the bound value (0), not 10.
			log.warn("[{}] poolCore size set as default: {} EA.", this.getClass().getSimpleName(), poolCore);
			poolCore = scheduleThreadPoolSize;
		}
		log.info("[{}] poolCore: {} EA.", this.getClass().getSimpleName(), poolCore);
	}

	@Override
	public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar)
	{
		ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
		// The scheduled tasks run on a dedicated pool of poolCore threads named scheduler-N.
		threadPoolTaskScheduler.setPoolSize(this.poolCore);
    threadPoolTaskScheduler.setThreadNamePrefix("scheduler-");
		// initialize() creates the underlying executor, which must exist before the registrar uses
		// this scheduler.
		threadPoolTaskScheduler.initialize();
		scheduledTaskRegistrar.setTaskScheduler(threadPoolTaskScheduler);
	}

}
