/*
 * Prepares each accepted TCP connection. The peer IP address is mapped to a configured EvpsCenter,
 * and unknown addresses are closed. Any connection the center already holds is replaced, a START
 * status is queued for the DBMS, and the pipeline is built. The center is attached to the channel
 * so the shared encoder and inbound handler can find it on every event.
 */
package com.lantetro.comm.server.xnet.server;

import com.lantetro.comm.server.config.ApplicationConfig;
import com.lantetro.comm.server.entity.TbRegionCenterComm;
import com.lantetro.comm.server.process.dbms.DbmsData;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.comm.server.xnet.server.codec.EvpsSendByteBufMessageEncoder;
import com.lantetro.comm.server.xnet.server.handler.EvpsCommServerInboundMessageHandler;
import com.lantetro.common.dto.EvpsCenter;
import com.torvaren.common.network.NettyUtils;
import com.torvaren.common.spring.SpringUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class EvpsCommServerInitializer extends ChannelInitializer<Channel> { // Channel 초기화

    private static final Logger log = LoggerFactory.getLogger(EvpsCommServerInitializer.class);
    private final EvpsCommServerInboundMessageHandler evpsCommServerInboundMessageHandler;
    private final EvpsSendByteBufMessageEncoder evpsSendByteBufMessageEncoder;
    private final ApplicationConfig config;
    private final ApplicationRepository appRepository;
    private final DbmsDataProcess dbmsDataProcess; // TbRegionCenterComm 상태 수집

    public EvpsCommServerInitializer(ApplicationConfig config, ApplicationRepository applicationRepository, DbmsDataProcess dbmsDataProcess) {
        this.config = config;
        this.appRepository = applicationRepository;
        this.dbmsDataProcess = dbmsDataProcess;
        // Both handlers are Sharable beans fetched once and reused in every pipeline, so they must
        // not keep per-connection state in fields.
        this.evpsCommServerInboundMessageHandler = SpringUtils.getBean(EvpsCommServerInboundMessageHandler.class);
        this.evpsSendByteBufMessageEncoder = SpringUtils.getBean(EvpsSendByteBufMessageEncoder.class);
    }

    protected void initChannel(Channel channel) throws Exception {
        String ipAddress = NettyUtils.getRemoteIpAddress(channel);
        EvpsCenter center = appRepository.getIpAddrMap(ipAddress);
        // An unrecognised address is closed before any handler is added, so none of its bytes are
        // ever decoded.
        if(center == null ) {
            log.error("EvpsCommServerInitializer.----initChannel: {}, Unknown ip address. will be closed.", ipAddress);
            channel.disconnect();
            channel.close();
            return;
        }
        try {
            MDC.put("id", center.getLogKey());
            log.info("EvpsCommServerInitializer.----initChannel: {}, {},.", center.getCenterId(), ipAddress);
            if(center.getNetState().getChannel() != null) {
                log.warn("EvpsCommServerInitializer.----initChannel: {}, {}, Already Connected. Old Connection will be closed.", ipAddress, center.getCenterId());
                Channel oldChannel = center.getNetState().getChannel();
                // Clearing the old channel's attribute first makes its later channelInactive find
                // no center and return early. It then neither disconnects the NetState now bound
                // to the new channel nor queues a STOP after this START.
                oldChannel.attr(ApplicationRepository.CENTER_ATTRIBUTE_KEY).set(null);
                center.getNetState().disConnect();

                oldChannel.disconnect();
                oldChannel.close();
            }
        } finally {
            MDC.remove(center.getLogKey());
            MDC.clear();
        }
        TbRegionCenterComm stts = TbRegionCenterComm.builder()
                .centerId(center.getCenterId())
                .commState(TbRegionCenterComm.CENTER_COMM_START)
                .opCode((byte)1)
                .opCodeDesc("START")
                .build();
        dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_CENTER_STTS, center, stts));
        center.getNetState().connect(channel);
        channel.attr(ApplicationRepository.CENTER_ATTRIBUTE_KEY).set(center);



        // Writer and all-idle times of 0 turn those checks off, so only a read gap of the
        // configured seconds fires an idle event, which the inbound handler passes on in
        // userEventTriggered.
        final IdleStateHandler idleStateHandler = new IdleStateHandler(config.getReaderIdleTimeSeconds(), 0, 0);
        ChannelPipeline pipeline = channel.pipeline();
        pipeline.addLast(new LoggingHandler(LogLevel.INFO));
        pipeline.addLast("idleStateHandler", idleStateHandler); // Idle 핸들러 설정
        // A frame is the 35-byte common header, a 2-byte body length at offset 35, then the body.
        // With no adjustment or stripping, a length value of 100 gives a 137-byte frame passed on
        // whole, header included, and frames over 32768 bytes raise TooLongFrameException.
        pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(32768, 35, 2, 0, 0)); // offset: 공통 헤드 길이, body 길이 필드: 2 Byte
        pipeline.addLast("packetInboundHandler", evpsCommServerInboundMessageHandler); // Inbound 핸들러
        pipeline.addLast("frameEncoder", evpsSendByteBufMessageEncoder); // 프로토콜 프레임  Encoding
    }

}
