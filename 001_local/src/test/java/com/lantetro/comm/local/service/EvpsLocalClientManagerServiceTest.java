/*
 * Calls sendPing and run directly on a manager built from a default ApplicationConfig, without
 * Spring, with the link attached to a Netty EmbeddedChannel so outbound frames can be read back.
 * The tests share the static ApplicationRepository.center, so connect() resets its center and
 * attaches a new channel before each use.
 */
package com.lantetro.comm.local.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lantetro.comm.local.config.ApplicationConfig;
import com.lantetro.comm.local.dto.CenterDto;
import com.lantetro.comm.local.repository.ApplicationRepository;
import com.lantetro.common.protocol.eEvpsOpCode;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class EvpsLocalClientManagerServiceTest {

    final EvpsLocalClientManagerService service = new EvpsLocalClientManagerService(new ApplicationConfig());
    final CenterDto center = ApplicationRepository.center;

    EmbeddedChannel connect() {
        // Replaces the shared center so state left by another test does not carry over.
        center.setCenter(CenterDto.builder().centerId("L00").ipAddress("127.0.0.1").build());
        EmbeddedChannel channel = new EmbeddedChannel();
        center.getNetState().connect(channel);
        return channel;
    }

    @Test
    void pingsOnlyAfterNetPingSecondsWithoutTrafficAndNumbersEachPing() {
        EmbeddedChannel channel = connect();

        // 20 s since the last traffic is too short for a ping.
        center.setLastCommTm(System.currentTimeMillis() - 20_000L);
        service.sendPing();
        assertThat(channel.outboundMessages()).isEmpty();

        // 31 s without traffic is long enough.
        center.setLastCommTm(System.currentTimeMillis() - 31_000L);
        service.sendPing();
        ByteBuffer first = channel.readOutbound();
        // An immediate second call sends nothing, so sending a ping must itself count as traffic.
        service.sendPing();
        assertThat(channel.outboundMessages()).isEmpty();

        // Zero puts the last traffic far in the past and forces the next ping.
        center.setLastCommTm(0L);
        service.sendPing();
        ByteBuffer second = channel.readOutbound();

        assertThat(first.get(2)).isEqualTo(eEvpsOpCode.EVPS_NET_PING.getValue());
        // The ping body's first int, right after the 37-byte header, rises by one per ping.
        assertThat(first.getInt(37) + 1).isEqualTo(second.getInt(37));
    }

    @Test
    void pingsAgainAfterARunThatFailed() {
        Channel failing = mock(Channel.class);
        // Every write on this channel throws, and run lets the exception through to the caller.
        when(failing.writeAndFlush(any())).thenThrow(new IllegalStateException("send failed"));
        connect();
        center.getNetState().connect(failing);
        assertThatThrownBy(service::run).hasMessage("send failed");

        // After the failed run a new channel is attached; a ping must still go out, so the failure
        // must not leave state that stops pings.
        EmbeddedChannel channel = connect();
        center.setLastCommTm(0L);
        service.sendPing();

        assertThat(channel.outboundMessages()).hasSize(1);
    }

    @Test
    void sendsNothingWhileTheLinkIsDown() {
        EmbeddedChannel channel = connect();
        // With the link down, neither a due ping nor a run writes anything.
        center.getNetState().disConnect();
        center.setLastCommTm(0L);

        service.sendPing();
        service.run();

        assertThat(channel.outboundMessages()).isEmpty();
    }
}
