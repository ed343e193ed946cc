/*
 * Runs the generator once with three nodes and checks that every message carries one service id,
 * that the route's ends match the start and arrival longitudes, and that the per-step signal and
 * event lists line up with the vehicle's progress.
 */
package com.lantetro.comm.local.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.lantetro.common.kafka.dto.KafkaEvpsEventDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;

import java.util.List;

import org.junit.jupiter.api.Test;

class EvpsDataSimGenTest {

    @Test
    void buildsOneServiceWhoseListsAgreeWithEachOtherAndWithNodeCount() {
        // Three nodes give a 400 m service driven in 20 steps of 20 m.
        EvpsDataSimGen gen = new EvpsDataSimGen("186", "대종로 사거리", "74무5035", 3);
        gen.makeEvpsKafkaSimulatorData();

        KafkaEvpsServiceDto service = gen.getServiceStartDto();
        String serviceId = service.getServiceId();
        // A three-character region plus the "00" suffix leaves 14 characters for the time string.
        assertThat(serviceId).hasSize(19).startsWith("186").endsWith("00");
        assertThat(gen.getEvpsNodeDto().getServiceId()).isEqualTo(serviceId);
        assertThat(gen.getServiceEndDto().getServiceId()).isEqualTo(serviceId);
        assertThat(gen.getServiceEndDto().getReason()).isZero();

        assertThat(gen.getEvpsNodeDto().getNodeList()).hasSize(3)
                .allSatisfy(node -> assertThat(node.getPhaseList()).isNotEmpty());
        assertThat(service.getRouteList().get(0).getLng()).isEqualTo(service.getCurLng());
        assertThat(service.getRouteList().get(service.getRouteList().size() - 1).getLng()).isEqualTo(service.getArrLng());

        List<KafkaEvpsEventDto> events = gen.getListEventDto();
        assertThat(events).hasSameSizeAs(gen.getListSignalDto()).hasSizeGreaterThan(1);
        // At the first step, 20 m along, all three nodes are ahead; at the last, at 400 m, all
        // have been passed.
        assertThat(gen.getListSignalDto().get(0).getSignalList()).hasSize(3);
        assertThat(gen.getListSignalDto().get(events.size() - 1).getSignalList()).isEmpty();
        for (int ii = 1; ii < events.size(); ii++) {
            // Each step's remaining distance falls, and every listed node is still strictly ahead.
            assertThat(events.get(ii).getRemDist()).isLessThan(events.get(ii - 1).getRemDist());
            assertThat(gen.getListSignalDto().get(ii).getSignalList())
                    .allSatisfy(signal -> assertThat(signal.getRemDist()).isPositive());
        }
        // The first event is already one step in, at 380 m remaining.
        assertThat(events.get(0).getRemDist()).isLessThan(service.getServiceDist());
        assertThat(events.get(events.size() - 1).getRemDist()).isZero();
    }
}
