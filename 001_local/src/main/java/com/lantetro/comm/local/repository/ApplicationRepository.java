/*
 * Holds the one process-wide CenterDto and links it to Netty channels through a channel attribute.
 * loadDb fills the shared center from the configured server address plus fixed values. The client
 * then reads that address to connect. While a connection is up, setCenterObject keeps the center
 * on the channel, and getCenterObject closes any channel that has no center attached.
 */
package com.lantetro.comm.local.repository;

import com.lantetro.comm.local.config.ApplicationConfig;
import com.lantetro.comm.local.dto.CenterDto;
import com.lantetro.comm.local.dto.PacketSequence;
import com.lantetro.common.dto.NetState;
import com.torvaren.common.network.NettyUtils;
import com.torvaren.common.spring.SpringUtils;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ApplicationRepository {

    /**
     * Key under which a connected channel carries its CenterDto; set by setCenterObject and read
     * by getCenterObject.
     */
    public static final AttributeKey<CenterDto> CENTER_ATTRIBUTE_KEY = AttributeKey.valueOf("centerInfo");
    /**
     * Final, so every class reading ApplicationRepository.center sees this same instance;
     * loadCenterInfo fills it through setCenter instead of replacing it.
     */
    public static final CenterDto center = new CenterDto();


    /**
     * The obj argument is not used. Flushing before disconnect and close pushes out queued writes,
     * and any exception is only logged, so callers never see a failure here.
     */
    public static void closeChannel(CenterDto obj, Channel channel) {
        try {
            if (channel != null) {
                channel.flush();
                channel.disconnect();
                channel.close();
            }

        } catch (Exception ex) {
            log.error("ApplicationRepository.closeChannel Exception: {}", ex.getMessage());
        }
    }

    public static void setCenterObject(Channel channel, CenterDto obj) {
        channel.attr(CENTER_ATTRIBUTE_KEY).set(obj);
    }

    /**
     * Returns null and closes the channel when no center is attached, for example after
     * channelClosed cleared the attribute; callers must handle null.
     */
    public static CenterDto getCenterObject(Channel channel) {
        CenterDto obj = channel.attr(CENTER_ATTRIBUTE_KEY).get();
        if (obj == null) {
            log.warn("ApplicationRepository.getCenterObject: {}, Not Found Channel Object. Will be closed.", NettyUtils.getAddress(channel));
            closeChannel(null, channel);
            return null;
        }

        return obj;
    }

    @PostConstruct
    private void init()
    {
        log.info("ApplicationRepository.init: Start.");

        log.info("ApplicationRepository.init: ..End.");
    }

    /**
     * EvpsLocalClient.call reads the connect address from the shared center, so this has to run
     * before the client connects.
     */
    public void loadDb() {

        loadCenterInfo();


    }

    // 현재는 application 정보를 이용하여 센터 정보를 생성한다.
    private void loadCenterInfo() {
        // serverIp and serverPort from this config become the address the client connects to.
        ApplicationConfig config = SpringUtils.getBean(ApplicationConfig.class);

        try {
            CenterDto dto = CenterDto
                .builder()
                .idx(0)
                .centerId("L00")
                .centerInfo("도시교통정보센터")
                .ipAddress(config.getServerIp())
                .commPort(config.getServerPort())
                .datexUser("EVPS")
                .datexPasswd("<datex-password>")
                .heartBeat(0)
                .resTime(0)
                .datagramSize(8192)
                .commLogging(false)
                .lastCommTm(0L)
                .seq(new PacketSequence())
                .netState(new NetState())
                .build();

            center.setCenter(dto);

        } catch (Exception ex) {
            log.error("ApplicationRepository.loadCenterInfo: {}.", ex.toString());
        }
    }


    @PreDestroy
    public void destroyService() {

        log.error("ApplicationRepository.destroyService. system terminated.......");

    }

}
