/*
 * MyBatis mapper for service, event, route, node, phase and signal records. Methods that take a
 * DTO bind it as obj, so their SQL must refer to fields as obj.field; the Map variants expose the
 * map's keys directly, the shape BatchDaoService's batch methods pass for each row.
 */
package com.lantetro.comm.server.dao.mapper;

import com.lantetro.comm.server.entity.TbEvpsService;
import com.lantetro.common.kafka.dto.EvpsNodeInfo;
import com.lantetro.common.kafka.dto.EvpsPhaseInfo;
import com.lantetro.common.kafka.dto.EvpsRouteInfo;
import com.lantetro.common.kafka.dto.EvpsSignalInfo;
import com.lantetro.common.kafka.dto.KafkaEvpsEventDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface EvpsServiceMapper {

    List<TbEvpsService> selectAll();

    /**
     * The int result is the affected-row count; inside a session using the BATCH executor MyBatis
     * returns a placeholder value instead of the real count.
     */
    int insertEvpService(@Param("obj") KafkaEvpsServiceDto map);

    int updateEvpService(@Param("obj") KafkaEvpsServiceDto map);

    int insertEvpEvent(@Param("obj") KafkaEvpsEventDto map);

    int insertEvpEventCurr(@Param("obj") KafkaEvpsEventDto map);

    // MyBatis Batch 기능을 위한 아래 쿼리 배열 별 서비스계층
    int insertEvpRouteBatch(@Param("obj") EvpsRouteInfo map);

    int insertEvpRoute(Map<String, Object> map);

    int insertEvpNodeBatch(@Param("obj") EvpsNodeInfo map);

    int insertEvpNode(Map<String, Object> map);

    int insertEvpPhaseBatch(@Param("obj") EvpsPhaseInfo map);

    int insertEvpPhase(Map<String, Object> map);

    int insertEvpSignalBatch(@Param("obj") EvpsSignalInfo map);

    int insertEvpSignal(Map<String, Object> map);

    int insertEvpSignalCurrBatch(@Param("obj") EvpsSignalInfo map);

    int insertEvpSignalCurr(Map<String, Object> map);
}
