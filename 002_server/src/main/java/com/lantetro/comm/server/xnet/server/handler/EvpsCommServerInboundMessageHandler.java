/*
 * Inbound end of each center's pipeline. It receives the frames cut by the length-field decoder,
 * validates them, and queues each valid packet for processing along with a LAST status record. On
 * disconnect it records a STOP status and detaches the center from the channel. One Sharable
 * instance serves all channels and looks up the current channel's center from
 * ApplicationRepository on every event. Status records go to DbmsDataProcess as
 * DBMS_DATA_CENTER_STTS items, the same queue the initializer uses for START.
 */
package com.lantetro.comm.server.xnet.server.handler;

import com.lantetro.comm.server.entity.TbRegionCenterComm;
import com.lantetro.comm.server.process.dbms.DbmsData;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.comm.server.xnet.server.process.work.DataPacketProcess;
import com.lantetro.common.dto.EvpsCenter;
import com.lantetro.common.protocol.EvpsCommPacket;
import com.lantetro.common.protocol.eEvpsOpCode;
import com.lantetro.common.protocol.response.RecvPacketDto;
import com.torvaren.common.network.NettyUtils;
import com.torvaren.common.utils.ByteUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/*
  SimpleChannelInboundHandler
    Inbound trafic 에서 특정 유형의 메시지를 처리
*/
@Component
@ChannelHandler.Sharable
public class EvpsCommServerInboundMessageHandler extends SimpleChannelInboundHandler<ByteBuf> {

    private static final Logger log = LoggerFactory.getLogger(EvpsCommServerInboundMessageHandler.class);

    private final DataPacketProcess dataPacketProcess;
    private final DbmsDataProcess dbmsDataProcess;

    /**
     * recvTime is taken before any work, so the queued packet carries the arrival time.
     * SimpleChannelInboundHandler releases byteBuf when this method returns, so anything kept past
     * the call must be copied out of it.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf byteBuf) throws Exception { // 수신
        // 수신된 데이터를 처리한다.
        long recvTime = System.currentTimeMillis();
        EvpsCenter center = ApplicationRepository.getCenterObject(ctx.channel());
        if(center == null) {
            log.error("[{}]. RECV: Not Found Channel Center Object... Oops Will be closed.", NettyUtils.getAddress(ctx.channel()));
            ApplicationRepository.closeChannel(null, ctx.channel());
            return;
        }
        // isError lets the finally block close the channel whether validation failed or an
        // exception was thrown. The exception is not rethrown, so exceptionCaught never sees it.
        boolean isError = false;
        try {
            MDC.put("id", center.getLogKey());

            // If building the packet from the frame throws, the catch block marks the error and
            // the channel is closed.
            EvpsCommPacket evpsCommPacket = new EvpsCommPacket(center, byteBuf);
            if (center.isDump()) {
                log.info("[{}]. RECV: {} Bytes. {}\r\nService Id: {}. Time: {}. Head: {} Bytes. Body: {} Bytes. {}{}",
                        center.getLogKey(),
                        evpsCommPacket.getFrameLength(),
                        eEvpsOpCode.getValue(evpsCommPacket.getOpCode()),
                        evpsCommPacket.getServiceId(),
                        evpsCommPacket.getCommDate(),
                        evpsCommPacket.getHeadBuffer().length,
                        evpsCommPacket.getBuffer().length,
                        ByteUtils.byteArrayToHex(evpsCommPacket.getHeadBuffer()),
                        ByteUtils.byteArrayToHex(evpsCommPacket.getBuffer()));
            } else {
                log.info("[{}]. RECV: {} Bytes. {}", center.getLogKey(), evpsCommPacket.getFrameLength(), eEvpsOpCode.getValue(evpsCommPacket.getOpCode()));
            }

            if (!evpsCommPacket.isValid()) {
                // An invalid packet updates neither the last receive time nor the status record;
                // isError closes the channel in finally.
                log.error("[{}]. RECV: {} Bytes. Packet Validation Error: will be closed.", center.getIpAddress(), evpsCommPacket.getFrameLength());
                isError = true;
            } else {
                // 데이터를 파싱 가공 처리(Task 형식으로 변환하는 부분을 구현)

                RecvPacketDto packet = RecvPacketDto.builder()
                        .recvTime(recvTime)
                        .center(center)
                        .packet(evpsCommPacket).build();

                center.getNetState().setLastRecvTime(); // 수신 시간 업데이트
                // The work queue gets the packet before the LAST status record, which carries this
                // packet's op code and description, is queued for the DBMS.
                this.dataPacketProcess.add(packet); // PacketTask 만들어서 Queue 에 넣기

                TbRegionCenterComm stts = TbRegionCenterComm.builder()
                        .centerId(center.getCenterId())
                        .commState(TbRegionCenterComm.CENTER_COMM_LAST)   // EVPS 의 상태값
                        .opCode(evpsCommPacket.getOpCode())
                        .opCodeDesc(evpsCommPacket.getOpCodeDesc())
                        .build();
                dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_CENTER_STTS, center, stts));
            }
        } catch (Exception e) {
            log.error("[{}]. RECV: Exception Error: will be closed: {}.", center.getLogKey(), e.getMessage());
            isError = true;
        } finally {
            if(isError){
                ApplicationRepository.closeChannel(center, ctx.channel());
            }
            MDC.remove(center.getLogKey());
            MDC.clear();
        }
    }

    @Override  // 접속 해제 처리
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        EvpsCenter center = ApplicationRepository.getCenterObject(ctx.channel());
        // A channel with no center, such as an older connection whose center was moved to a newer
        // one by the initializer, stops here without forwarding the event or recording STOP.
        if(center == null) {
            log.error("channelInactive: Unknown Center: [{}].", NettyUtils.getAddress(ctx.channel()));
            return;
        }
        MDC.put("id", center.getLogKey());
        log.info("[{}]. channelInactive: [{}]. CenterId: {}.", center.getLogKey(), NettyUtils.getAddress(ctx.channel()), center.getCenterId());

        // The center is detached before the STOP record is queued, so any later event on this
        // channel finds no center.
        center.getNetState().disConnect();
        ApplicationRepository.setCenterObject(ctx.channel(), null); // NetState Setting, Application Repository Setting
        ctx.fireChannelInactive();

         TbRegionCenterComm stts = TbRegionCenterComm.builder()
                 .centerId(center.getCenterId())
                 .commState(TbRegionCenterComm.CENTER_COMM_STOP)
                 .opCode((byte)0)
                 .opCodeDesc("STOP")
                 .build();
        dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_CENTER_STTS, center, stts));

        MDC.remove(center.getLogKey());
        MDC.clear();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object e) throws Exception {
        // Events such as the reader-idle event from IdleStateHandler go down the pipeline only
        // while the channel still has a center; otherwise they are logged and dropped, and nothing
        // here closes the channel on idleness.
        EvpsCenter center = ApplicationRepository.getCenterObject(ctx.channel());
        if(center == null) {
            log.error("userEventTriggered: Unknown Center: [{}].", NettyUtils.getAddress(ctx.channel()));
            return;
        }
        ctx.fireUserEventTriggered(e);
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        EvpsCenter center = ApplicationRepository.getCenterObject(ctx.channel());
        if (center == null) {
            log.error("exceptionCaught: [{}]. {}.", NettyUtils.getAddress(ctx.channel()), cause.toString());
        } else {
            MDC.put("id", center.getLogKey());
            log.error("[{}]. exceptionCaught: [{}]. {}.", center.getLogKey(), center.getCenterId(), cause.toString());
            MDC.remove(center.getLogKey());
            MDC.clear();
        }
        // The cause is forwarded and the channel closed whether or not a center is found; the
        // close leads to channelInactive, which records STOP when a center is still attached.
        ctx.fireExceptionCaught(cause);
        ctx.channel().close();
    }

    /**
     * Spring supplies both queues through this constructor, and the single bean is then reused by
     * every channel's pipeline.
     */
    public EvpsCommServerInboundMessageHandler(DataPacketProcess dataPacketProcess, DbmsDataProcess dbmsDataProcess) {
        this.dataPacketProcess = dataPacketProcess;
        this.dbmsDataProcess = dbmsDataProcess;
    }
}
