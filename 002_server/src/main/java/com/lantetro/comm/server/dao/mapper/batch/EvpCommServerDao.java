/*
 * Writes EVP route, node, phase and signal records to the database through MyBatis. Each method
 * taking a list of maps hands those rows and a mapped statement id to the inherited insertBatch.
 * Each method taking a Kafka DTO opens its own BATCH-executor session with auto-commit off, queues
 * one insert per list element, flushes every maxBatchSize rows and after the last row, then
 * commits once and closes the session. The two signal batch methods read the same signal list and
 * differ only in the statement they run. Each batch call that has data overwrites the inherited
 * count field.
 */
package com.lantetro.comm.server.dao.mapper.batch;

import com.lantetro.comm.server.dao.mapper.BatchDaoService;
import com.lantetro.common.kafka.dto.EvpsNodeInfo;
import com.lantetro.common.kafka.dto.EvpsPhaseInfo;
import com.lantetro.common.kafka.dto.EvpsRouteInfo;
import com.lantetro.common.kafka.dto.EvpsSignalInfo;
import com.lantetro.common.kafka.dto.KafkaEvpsNodeDto;
import com.lantetro.common.kafka.dto.KafkaEvpsPhaseDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.kafka.dto.KafkaEvpsSignalDto;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * {@link org.apache.ibatis.session.ExecutorType.BATCH} ExecutorType 을 설정하여 데이터를 insert 한다.
 */
@Repository
public class EvpCommServerDao extends BatchDaoService {

    private static final Logger log = LoggerFactory.getLogger(EvpCommServerDao.class);

    /**
     * Sets the inherited serviceName, which prefixes the "No Data" warnings logged by the batch
     * methods.
     */
    public EvpCommServerDao(SqlSessionFactory sqlSessionFactory) {
        super(sqlSessionFactory);
        this.serviceName = "EvpCommServerDao";
    }

    /**
     * EVP 데이터 영속성 반영
     */
    public int insertEvpRoute(List<HashMap<String, Object>> req) {
        // The string is the MyBatis statement id and must match a mapped insert; the return value
        // is whatever the inherited insertBatch reports.
        return insertBatch("insertEvpRoute", req);
    }

    /**
     * EVP 데이터 영속성 반영
     */
    public int insertEvpRouteBatch(KafkaEvpsServiceDto service) {

        // The list is read once and its size fixes total, which later drives both the final flush
        // and the returned count.
        List<EvpsRouteInfo> routeList = service.getRouteList();
        int total = routeList.size();

        // An empty route list logs a warning, skips opening a session and returns 0 without
        // touching count.
        if (total == 0) {
            log.warn("{}.insertEvpRouteBatch: No Data. Service Id: {}.", serviceName, service.getServiceId());
            return 0;
        }

        int jobCnt = 0;
        SqlSession sqlSession = null;

        try {
            // The false argument turns auto-commit off, so no queued row is committed until
            // commit() below runs.
            sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false);

            for (EvpsRouteInfo route : routeList) {
                sqlSession.insert("insertEvpRouteBatch", route);

                // 1000 건마다, 그리고 마지막 건에서 flush
                if( (++jobCnt % maxBatchSize == 0) || (jobCnt == total)) {
                    // Flushing sends the queued statements to the database and clearCache empties
                    // the session cache. With maxBatchSize 1000 and 2500 routes, jobCnt hits 1000,
                    // 2000 and then 2500 == total, so three flushes happen.
                    sqlSession.flushStatements();
                    sqlSession.clearCache();
                }
            }
            // Commit happens only after every element has been queued and flushed, so a failure
            // partway through skips it and the inserted rows stay uncommitted.
            sqlSession.commit();
        }
        finally {
            // The null check covers openSession throwing before sqlSession is assigned.
            if (sqlSession != null) {
                sqlSession.close();
            }
        }


        // The result is the size of the input list, not a count of affected rows taken from the
        // flush results.
        count = total;
        return count;
    }

    /**
     * EVP 데이터 영속성 반영
     */
    public int insertEvpNode(List<HashMap<String, Object>> req) {
        return insertBatch("insertEvpNode", req);
    }

    /**
     * EVP 데이터 영속성 반영
     */
    public int insertEvpNodeBatch(KafkaEvpsNodeDto nodeDto) {

        // Same flow as insertEvpRouteBatch, applied to the node list with the insertEvpNodeBatch
        // statement.
        List<EvpsNodeInfo> nodeList = nodeDto.getNodeList();
        int total = nodeList.size();

        if (total == 0) {
            log.warn("{}.insertEvpNodeBatch: No Data. Service Id: {}.", serviceName, nodeDto.getServiceId());
            return 0;
        }

        int jobCnt = 0;
        SqlSession sqlSession = null;

        try {
            // Opens the session with auto-commit off, so nodes are committed only at the end,
            // after the last flush.
            sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false);

            for (EvpsNodeInfo node : nodeList) {
                sqlSession.insert("insertEvpNodeBatch", node);

                if( (++jobCnt % maxBatchSize == 0) || (jobCnt == total)) {
                    sqlSession.flushStatements();
                    sqlSession.clearCache();
                }
            }
            sqlSession.commit();
        }
        finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }


        // Count reports the node list size whether or not each insert changed a row.
        count = total;
        return count;
    }

    /**
     * EVP 데이터 영속성 반영
     */
    public int insertEvpPhase(List<HashMap<String, Object>> req) {
        return insertBatch("insertEvpPhase", req);
    }

    /**
     * EVP 데이터 영속성 반영
     */
    public int insertEvpPhaseBatch(KafkaEvpsPhaseDto phaseDto) {

        // Same flow as the route batch, applied to the phase list with the insertEvpPhaseBatch
        // statement.
        List<EvpsPhaseInfo> phaseList = phaseDto.getPhaseList();
        int total = phaseList.size();

        if (total == 0) {
            log.warn("{}.insertEvpPhaseBatch: No Data. Service Id: {}.", serviceName, phaseDto.getServiceId());
            return 0;
        }

        int jobCnt = 0;
        SqlSession sqlSession = null;

        try {
            sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false);

            for (EvpsPhaseInfo phase : phaseList) {
                sqlSession.insert("insertEvpPhaseBatch", phase);

                if( (++jobCnt % maxBatchSize == 0) || (jobCnt == total)) {
                    sqlSession.flushStatements();
                    sqlSession.clearCache();
                }
            }
            sqlSession.commit();
        }
        finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }

        count = total;
        return count;
    }

    /**
     * EVP 데이터 영속성 반영
     */
    public int insertEvpSignal(List<HashMap<String, Object>> req) {
        return insertBatch("insertEvpSignal", req);
    }

    /**
     * EVP 데이터 영속성 반영
     */
    public int insertEvpSignalBatch(KafkaEvpsSignalDto signalDto) {

        // Same flow as the route batch, applied to the signal list with the insertEvpSignalBatch
        // statement.
        List<EvpsSignalInfo> signalList = signalDto.getSignalList();
        int total = signalList.size();

        if (total == 0) {
            log.warn("{}.insertEvpSignalBatch: No Data. Service Id: {}.", serviceName, signalDto.getServiceId());
            return 0;
        }

        int jobCnt = 0;
        SqlSession sqlSession = null;

        try {
            sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false);

            for (EvpsSignalInfo signal : signalList) {
                sqlSession.insert("insertEvpSignalBatch", signal);

                if( (++jobCnt % maxBatchSize == 0) || (jobCnt == total)) {
                    sqlSession.flushStatements();
                    sqlSession.clearCache();

                }
            }
            sqlSession.commit();
        }
        finally {
            if( sqlSession != null ) {
                sqlSession.close();
            }
        }

        count = total;
        return count;
    }

    /**
     * EVP 데이터 영속성 반영
     */
    public int insertEvpSignalCurr(List<HashMap<String, Object>> req) {
        return insertBatch("insertEvpSignalCurr", req);
    }

    /**
     * EVP 데이터 영속성 반영
     */
    public int insertEvpSignalCurrBatch(KafkaEvpsSignalDto signalDto) {

        // Reads the same signal list as insertEvpSignalBatch, so one DTO can be passed to both
        // methods to fill two tables.
        List<EvpsSignalInfo> signalList = signalDto.getSignalList();
        int total = signalList.size();

        if (total == 0) {
            log.warn("{}.insertEvpSignalCurrBatch: No Data. Service Id: {}.", serviceName, signalDto.getServiceId());
            return 0;
        }

        int jobCnt = 0;
        SqlSession sqlSession = null;

        try {
            sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false);

            for (EvpsSignalInfo signal : signalList) {
                // Only the statement id differs from insertEvpSignalBatch; each signal is queued
                // unchanged.
                sqlSession.insert("insertEvpSignalCurrBatch", signal);

                if( (++jobCnt % maxBatchSize == 0) || (jobCnt == total)) {
                    sqlSession.flushStatements();
                    sqlSession.clearCache();

                }
            }
            sqlSession.commit();
        }
        finally {
            if( sqlSession != null ) {
                sqlSession.close();
            }
        }

        count = total;
        return count;
    }


}
