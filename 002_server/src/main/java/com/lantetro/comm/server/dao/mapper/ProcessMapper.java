/*
 * MyBatis mapper that updates a process record's state, run or stop status by process ID,
 * returning affected rows.
 */
package com.lantetro.comm.server.dao.mapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ProcessMapper {

    int updateProcessState(@Param("processId") String processId);

    int updateProcessRun(@Param("processId") String processId);

    int updateProcessStop(@Param("processId") String processId);
}
