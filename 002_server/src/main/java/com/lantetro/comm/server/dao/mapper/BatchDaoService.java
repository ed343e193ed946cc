/*
 * Base for DAO services that run MyBatis statements, either as one update in its own session or as
 * a list of inserts or updates sent in batch mode. Each call opens its own SqlSession with
 * auto-commit off, commits once at the end and closes the session in finally, so no session is
 * shared between calls. The batch methods push queued statements to the database every 1000 rows
 * and after the last row, then record the list size in count. equals and hashCode compare batch
 * size, count, session factory and service name.
 */
package com.lantetro.comm.server.dao.mapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.ToString;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString
@Data
public abstract class BatchDaoService {

    private static final Logger log = LoggerFactory.getLogger(BatchDaoService.class);

    /**
     * Fixed at 1000; it sets how many queued statements are flushed together.
     */
    protected final int maxBatchSize = 1000;
    protected final SqlSessionFactory sqlSessionFactory;
    protected String serviceName;   // 작업자 식별을 위한 Service Name, 로그 출력용
    /**
     * Holds the size of the last non-empty batch call; an empty list returns 0 without resetting
     * it.
     */
    protected int count;            // default 0;

    public BatchDaoService(SqlSessionFactory sqlSessionFactory) {
        this.sqlSessionFactory = sqlSessionFactory;
    }

    public int execute(String mapperName) {
        int total = 0;
        SqlSession sqlSession = null;
        try {
            // SIMPLE executor with auto-commit off: the statement runs at once but is kept only
            // when commit is reached; an exception skips commit and closing the session discards
            // the work.
            sqlSession = sqlSessionFactory.openSession(ExecutorType.SIMPLE, false);
            total = sqlSession.update(mapperName);
            sqlSession.commit();
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return total;
    }

    public int insertBatch(String mapperName, List<HashMap<String, Object>> lists) {
        // A null list throws here, before any session is opened.
        int total = lists.size();
        if (total == 0) {
            log.info("[BATCH--DAO] {}:insertBatch: {}: No Data.", serviceName, mapperName);
            return 0;
        }
        int jobCnt = 0;
        SqlSession sqlSession = null;
        try {
            sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false);
            for (Map<String, Object> param : lists) {
                sqlSession.insert(mapperName, param);
                jobCnt++;
                // 메모리에 실행 준비되어 있는 배치 SQL문을 큐에 저장하고 MAX_BATCH_COUNT가 되는 시점에 혹은 마지막 번째 배치에, 큐에 쌓은 SQL문들을 일괄적으로 실행한다.
                if (jobCnt % maxBatchSize == 0 || jobCnt == total) {
                    // Worked example: for 2500 rows flushes happen at rows 1000, 2000 and 2500, so
                    // at most 1000 statements wait in memory; clearCache then empties the
                    // session's local cache.
                    sqlSession.flushStatements();
                    sqlSession.clearCache();
                }
            }
            // There is a single commit for the whole list, so all chunks share one transaction and
            // a failure rolls back the chunks already flushed when the session closes.
            sqlSession.commit();
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        // count is the list size, not the row count the database reports; it is reached only when
        // commit succeeded, since any exception propagates first.
        count = total;
        return count;
    }

    public int updateBatch(String mapperName, List<HashMap<String, Object>> lists) {
        int total = lists.size();
        if (total == 0) {
            log.info("[BATCH--DAO] {}:updateBatch: {}: No Data.", serviceName, mapperName);
            return 0;
        }
        int jobCnt = 0;
        SqlSession sqlSession = null;
        try {
            // Same chunking and single commit as insertBatch, with update statements in place of
            // inserts.
            sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false);
            for (Map<String, Object> param : lists) {
                sqlSession.update(mapperName, param);
                jobCnt++;
                // 메모리에 실행 준비되어 있는 배치 SQL문을 큐에 저장하고 MAX_BATCH_COUNT가 되는 시점에 혹은 마지막 번째 배치에, 큐에 쌓은 SQL문들을 일괄적으로 실행한다.
                if (jobCnt % maxBatchSize == 0 || jobCnt == total) {
                    sqlSession.flushStatements();
                    sqlSession.clearCache();
                }
            }
            sqlSession.commit();
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        count = total;
        return count;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }


    /**
     * Lets a subclass narrow equality: equals needs both sides' canEqual to accept the other.
     */
    protected boolean canEqual(Object other) {
        return other instanceof BatchDaoService;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof BatchDaoService)) return false;
        final BatchDaoService other = (BatchDaoService) o;
        if (!other.canEqual(this)) return false;
        // count is part of equality, so two services that ran batches of different sizes are
        // unequal and hash differently; a stored instance's hash changes after each batch call.
        if (this.getMaxBatchSize() != other.getMaxBatchSize()) return false;
        if (this.getCount() != other.getCount()) return false;
        final Object this$sqlSessionFactory = this.getSqlSessionFactory();
        final Object other$sqlSessionFactory = other.getSqlSessionFactory();
        if (this$sqlSessionFactory == null ? other$sqlSessionFactory != null : !this$sqlSessionFactory.equals(other$sqlSessionFactory))
            return false;
        final Object this$serviceName = this.getServiceName();
        final Object other$serviceName = other.getServiceName();
        if (this$serviceName == null ? other$serviceName != null : !this$serviceName.equals(other$serviceName))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses 59 as the multiplier and 43 for a null field, over the same four fields that equals
        // compares.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getMaxBatchSize();
        result = result * PRIME + this.getCount();
        final Object $sqlSessionFactory = this.getSqlSessionFactory();
        result = result * PRIME + ($sqlSessionFactory == null ? 43 : $sqlSessionFactory.hashCode());
        final Object $serviceName = this.getServiceName();
        result = result * PRIME + ($serviceName == null ? 43 : $serviceName.hashCode());
        return result;
    }

}
