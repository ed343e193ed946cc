/*
 * Around advice that times any method carrying one of three marker annotations and logs the
 * elapsed time with a right-aligned class and method label. Each advice returns the target's
 * result unchanged. If the target throws, the exception propagates before the log line, so failed
 * calls are never timed. The DBMS variant skips its log line when the first argument is a
 * DbmsData.
 */
package com.lantetro.comm.server.aspect;

import com.lantetro.comm.server.process.dbms.DbmsData;
import com.torvaren.common.utils.Elapsed;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Aspect 를 이용한 LOGGING TIME 처리
 */
@Aspect
@Component
public class LoggingAspect {
   private static final Logger log = LoggerFactory.getLogger(LoggingAspect.class);

   /**
    * 스케쥴 RUN 시간 처리 표시
    * @param joinPoint
    * @return
    * @throws Throwable
    */
   @Around("@annotation(com.torvaren.common.annotation.ScheduleElapsed)")
   public Object scheduleElapsedTime(ProceedingJoinPoint joinPoint) throws Throwable {

       // "%45s" right-aligns the label in 45 characters and never truncates it, so "Job.run" (7
       // chars) gets 38 leading spaces. The target's runtime class is used, not the proxy's.
       String scheduleElapsedName = String.format("%45s", joinPoint.getTarget().getClass().getSimpleName() + "." + joinPoint.getSignature().getName());
       Elapsed elapsed = new Elapsed();

       Object proceed = joinPoint.proceed();

       log.info("{}: {}", scheduleElapsedName, Elapsed.elapsedTimeStr(elapsed.nanoSeconds()));

       return proceed;
   }

   /**
    * PROCESS RUN 시간 처리 표시
    * @param joinPoint
    * @return
    * @throws Throwable
    */
   @Around("@annotation(com.torvaren.common.annotation.ProcessElapsed)")
   public Object processElapsedTime(ProceedingJoinPoint joinPoint) throws Throwable {

       String processElapsedName = String.format("%45s", joinPoint.getTarget().getClass().getSimpleName() + "." + joinPoint.getSignature().getName());
       Elapsed elapsed = new Elapsed();

       // An exception thrown here skips the log line below.
       Object proceed = joinPoint.proceed();

       log.info("{}: {}", processElapsedName, Elapsed.elapsedTimeStr(elapsed.nanoSeconds()));

       return proceed;
   }

   /**
    * 데이터베이스 RUN 시간 처리 표시
    * @param joinPoint
    * @return
    * @throws Throwable
    */
    @Around("@annotation(com.torvaren.common.annotation.DbmsElapsed)")
    public Object dbmsElapsedTime(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] params = joinPoint.getArgs();
        DbmsData dbmsData = null;

        // Only the first argument is inspected; a null or non-DbmsData first argument leaves
        // dbmsData null, so the time is logged.
        if (params.length > 0) {
            if (params[0] instanceof DbmsData) {
                dbmsData = (DbmsData) params[0];
            }
        }

        String dbmsElapsedName = String.format("%45s", joinPoint.getTarget().getClass().getSimpleName() + "." + joinPoint.getSignature().getName());
        Elapsed elapsed = new Elapsed();

        Object proceed = joinPoint.proceed();

        if (dbmsData == null) {
            // DBMS DATA 에 logging 한 값이 없는 경우에는 Method 처리 시간은 Logging 한다
            log.info("{}: {}", dbmsElapsedName, Elapsed.elapsedTimeStr(elapsed.nanoSeconds()));
        }

        return proceed;
    }
}
