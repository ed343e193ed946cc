/*
 * Builds the two named thread pools for asynchronous work, one for database tasks and one for
 * general work, sized from the application.thread-pool properties. Spring binds work and dbms from
 * configuration, and init then replaces any unset or non-positive value with the larger of 8 and
 * the processor count. The @Bean methods read these fields after init has run, so each pool's size
 * is fixed when its bean is created.
 */
package com.lantetro.comm.server.config;

import java.util.concurrent.Executor;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurerSupport;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@EnableAsync // 비동기 메소드 활성화에 영향을 주는 사전 조건
@Configuration
@ConfigurationProperties(prefix = "application.thread-pool")
public class ThreadPoolInitializer extends AsyncConfigurerSupport {

    private static final Logger log = LoggerFactory.getLogger(ThreadPoolInitializer.class);
    @Getter
    @Setter
    private int work = 0;
    @Getter
    @Setter
    private int dbms = 0;

    @PostConstruct
    private void init() {
        // 설정값이 없으면 최소 8 이상의 코어 수를 사용
        int maxCore = Math.max(8, Runtime.getRuntime().availableProcessors());
        // Example: with no setting on a 4-core host, maxCore is max(8, 4) = 8, so work becomes 8;
        // on a 16-core host it becomes 16.
        if (work <= 0) work = maxCore;
        if (dbms <= 0) dbms = maxCore;
        log.info("{}", this);
    }

    /**
     * Core size is poolSize and max is double that; because the queue holds 2000 tasks, threads
     * above the core count are added only once the queue is full. The executor is not started
     * here, so each caller must call initialize.
     */
    public ThreadPoolTaskExecutor getDefaultExecutor(int poolSize) {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        threadPoolTaskExecutor.setCorePoolSize(poolSize);
        threadPoolTaskExecutor.setMaxPoolSize(poolSize * 2);
        threadPoolTaskExecutor.setQueueCapacity(2000);
        return threadPoolTaskExecutor;
    }

    @Bean(name = "dbmsDataExecutor")
    public Executor getDbmsDataExecutor() {
        // The core size is twice dbms: with dbms = 8 the pool keeps 16 threads and may grow to 32.
        ThreadPoolTaskExecutor threadPoolTaskExecutor = getDefaultExecutor(dbms * 2);
        threadPoolTaskExecutor.setThreadNamePrefix("dbms-pool-");
        // initialize creates the underlying pool; without it the executor cannot run tasks.
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

    @Bean(name = "workDataExecutor")
    public Executor getWorkDataExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = getDefaultExecutor(work * 2);
        threadPoolTaskExecutor.setThreadNamePrefix("work-pool-");
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }
}
