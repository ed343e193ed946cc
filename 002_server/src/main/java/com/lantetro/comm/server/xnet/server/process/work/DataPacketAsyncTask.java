/*
 * Passes a received packet to the given DataPacketProcess for handling; the worker loops in that
 * class call it.
 */
package com.lantetro.comm.server.xnet.server.process.work;

import com.lantetro.common.protocol.response.RecvPacketDto;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DataPacketAsyncTask {
    public void run(DataPacketProcess process, RecvPacketDto data) {
        process.process(data);
    }
}
