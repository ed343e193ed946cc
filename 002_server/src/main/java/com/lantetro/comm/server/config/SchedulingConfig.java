package com.lantetro.comm.server.config;

import javax.annotation.PostConstruct;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Scheduling POOL Size 적용
 */
@Configuration
@ToString
@EqualsAndHashCode
@ConfigurationProperties(prefix = "application.scheduling")
public class SchedulingConfig implements SchedulingConfigurer {
    private static final Logger log = LoggerFactory.getLogger(SchedulingConfig.class);

    /**
     * Zero is replaced with the 10-thread default in init().
     */
    @Getter @Setter private int poolCore = 0;
    @Getter
    private final int scheduleThreadPoolSize = 10;

    @PostConstruct
    private void init() {
        log.info("[{}] ------------", this.getClass().getSimpleName());

        if (poolCore == 0) {
            log.warn("[{}] poolCore size set as default: {} EA.", this.getClass().getSimpleName(), poolCore);

            poolCore = scheduleThreadPoolSize;
        }

        log.info("[{}] poolCore: {} EA.", this.getClass().getSimpleName(), poolCore);
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {
        // The pool is sized by poolCore, 10 when unset. Threads are named scheduler-1,
        // scheduler-2 and so on.
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();

        // 스케줄러 스레드풀 개수
        threadPoolTaskScheduler.setPoolSize(poolCore);

        // 스케줄러 스레드 이름 prepix
        threadPoolTaskScheduler.setThreadNamePrefix("scheduler-");
        // Nothing shuts this scheduler down, so its threads must not keep the process alive once
        // the context has closed, for example after a failed start.
        threadPoolTaskScheduler.setDaemon(true);

        // This must run before the scheduler is registered. An uninitialized
        // ThreadPoolTaskScheduler throws when a task is scheduled.
        threadPoolTaskScheduler.initialize();

        scheduledTaskRegistrar.setTaskScheduler(threadPoolTaskScheduler);
    }
}
