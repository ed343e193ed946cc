/*
 * MyBatis mapper for center records; each method runs the SQL statement with the same id, keyed by
 * centerId where given, and the int results are the affected-row counts.
 */
package com.lantetro.comm.server.dao.mapper;

import com.lantetro.comm.server.entity.TbEvpsCenter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface EvpsCenterMapper {

    List<TbEvpsCenter> selectAll();

    int updateCommInit(@Param("centerId") String centerId);

    int updateCommLastComm(@Param("centerId") String centerId);

    int updateCommStateConnect(@Param("centerId") String centerId);

    int updateCommStateDisconnect(@Param("centerId") String centerId);

    int insertEvpCommHs(@Param("centerId") String centerId, @Param("commSts") String commSts, @Param("opCode") String opCode);

}
