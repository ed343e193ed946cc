/*
 * Generates, in one call, every message of one simulated run and keeps them in fields that callers
 * read through the Lombok getters: a service start with its route, a node list with two phases per
 * node, one signal message and one event message per second of driving, and a service end.
 * makeEvpsKafkaSimulatorData must run before any getter returns a message; until then the
 * single-message fields are null and the two lists are empty. Every position comes from lat and
 * lng, which turn meters north and east of the start point into degrees, so the route, nodes,
 * phases and events share one coordinate frame.
 */
package com.lantetro.comm.local.service;

import com.lantetro.common.kafka.dto.EvpsNodeInfo;
import com.lantetro.common.kafka.dto.EvpsPhaseInfo;
import com.lantetro.common.kafka.dto.EvpsRouteInfo;
import com.lantetro.common.kafka.dto.EvpsSignalInfo;
import com.lantetro.common.kafka.dto.KafkaEvpsEventDto;
import com.lantetro.common.kafka.dto.KafkaEvpsNodeDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceEndDto;
import com.lantetro.common.kafka.dto.KafkaEvpsSignalDto;
import com.lantetro.common.utils.EvpsUtils;
import com.torvaren.common.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Builds one simulated emergency-vehicle service: the vehicle drives east on a straight route from
 * its start point, passing nodeCount intersections NODE_SPACING meters apart, at SPEED_KMH, and
 * arrives NODE_SPACING meters past the last one. Every step is one second of driving.
 */
@Getter
public class EvpsDataSimGen {

    /**
     * Route origin; every latitude and longitude below is an offset in meters from this point.
     */
    private static final double START_LAT = 36.350412;
    private static final double START_LNG = 127.384548;
    private static final int NODE_SPACING = 100;      // m
    /**
     * Route points every 50 m, so each 100 m node spacing holds two points and the route always
     * ends on a point.
     */
    private static final int ROUTE_POINT_SPACING = 50; // m
    private static final int SPEED_KMH = 72;
    /**
     * 72 * 1000 / 3600 is exactly 20 m/s; integer division would drop a fraction for any SPEED_KMH
     * not divisible by 18.
     */
    private static final int SPEED_MPS = SPEED_KMH * 1000 / 3600;
    private static final int PHASE_ARM = 30;           // m, from the stop line to the intersection center
    /**
     * Together with SPEED_MPS this sets the switch distance used in the signal step: 20 * 5 = 100
     * m before a node.
     */
    private static final int PRE_CHANGE_SECONDS = 5;

    private final String regionId;
    private final String name;
    private final String vehicleNo;
    /**
     * A count of 0 still yields a 100 m route with five steps and empty node and signal lists.
     */
    private final int nodeCount;

    private KafkaEvpsServiceDto serviceStartDto;
    private KafkaEvpsNodeDto evpsNodeDto;
    /**
     * Both step lists are cleared on each generation, so a second call replaces their contents
     * instead of appending.
     */
    private final List<KafkaEvpsSignalDto> listSignalDto = new ArrayList<>();
    private final List<KafkaEvpsEventDto> listEventDto = new ArrayList<>();
    private KafkaEvpsServiceEndDto serviceEndDto;

    public EvpsDataSimGen(String regionId, String name, String vehicleNo, int nodeCount) {
        this.regionId = regionId;
        this.name = name;
        this.vehicleNo = vehicleNo;
        this.nodeCount = nodeCount;
    }

    public void makeEvpsKafkaSimulatorData() {
        String now = TimeUtils.getCurrentTimeString();
        // Region id, current time string and a fixed "00" suffix; every message built below
        // carries this same id.
        String serviceId = regionId + now + "00";
        // One spacing per node plus one after the last: 3 nodes give 400 m.
        int serviceDist = (nodeCount + 1) * NODE_SPACING;

        List<EvpsRouteInfo> routeList = new ArrayList<>();
        // Points from 0 to serviceDist inclusive, numbered from 1; 400 m gives 9 points, the first
        // at the current longitude and the last at the arrival longitude.
        for (int dist = 0, seq = 1; dist <= serviceDist; dist += ROUTE_POINT_SPACING, seq++) {
            routeList.add(EvpsRouteInfo.builder().serviceId(serviceId).seqNo(seq).lat(lat(0)).lng(lng(dist)).build());
        }

        // arrTm is the driving time rounded up to whole seconds: (400 + 19) / 20 = 20.
        serviceStartDto = KafkaEvpsServiceDto.builder()
                .serviceId(serviceId)
                .clctDt(EvpsUtils.getClctDt())
                .evNo(vehicleNo)
                .curLat(lat(0))
                .curLng(lng(0))
                .serviceNm(name)
                .arrLat(lat(0))
                .arrLng(lng(serviceDist))
                .arrTm((serviceDist + SPEED_MPS - 1) / SPEED_MPS)
                .vehLen(6)
                .ocrNo(regionId + now)
                .ocrType("EMS")
                .serviceDist(serviceDist)
                .curSpd(0)
                .statusCd(1)
                .routeList(routeList)
                .build();

        List<EvpsNodeInfo> nodeList = new ArrayList<>();
        for (int ii = 0; ii < nodeCount; ii++) {
            int nodeDist = (ii + 1) * NODE_SPACING;
            // regionId must parse as a long, else NumberFormatException is thrown after
            // serviceStartDto is already set; "186" gives ids 18600001, 18600002 and so on.
            long nodeId = Long.parseLong(regionId) * 100000L + ii + 1;
            List<EvpsPhaseInfo> phaseList = new ArrayList<>();
            // Ring A serves the route (west to east), ring B the crossing street (south to north).
            phaseList.add(EvpsPhaseInfo.builder().serviceId(serviceId).seqNo(ii + 1).nodeId(nodeId)
                    .ring(1).phaseNo(1).planClass(1).flowNo(1)
                    .headLat(lat(0)).headLng(lng(nodeDist - PHASE_ARM))
                    .midLat(lat(0)).midLng(lng(nodeDist))
                    .endLat(lat(0)).endLng(lng(nodeDist + PHASE_ARM))
                    .headAngle(90).endAngle(90).build());
            // The signal step reads phase 0 as ring A and phase 1 as ring B, so this ring-2 phase,
            // running 30 m south to 30 m north of the node, must stay second.
            phaseList.add(EvpsPhaseInfo.builder().serviceId(serviceId).seqNo(ii + 1).nodeId(nodeId)
                    .ring(2).phaseNo(2).planClass(1).flowNo(2)
                    .headLat(lat(-PHASE_ARM)).headLng(lng(nodeDist))
                    .midLat(lat(0)).midLng(lng(nodeDist))
                    .endLat(lat(PHASE_ARM)).endLng(lng(nodeDist))
                    .headAngle(0).endAngle(0).build());
            nodeList.add(EvpsNodeInfo.builder().serviceId(serviceId).seqNo(ii + 1).nodeId(nodeId)
                    .nodeNm(name + " " + (ii + 1)).lat(lat(0)).lng(lng(nodeDist))
                    .phaseList(phaseList).build());
        }
        evpsNodeDto = KafkaEvpsNodeDto.builder().serviceId(serviceId).clctDt(EvpsUtils.getClctDt()).nodeList(nodeList).build();

        // Cleared here, after the start and node messages are rebuilt, so the step lists match the
        // new service id.
        listSignalDto.clear();
        listEventDto.clear();
        // driven is the distance after each one-second step; the loop runs while the previous
        // position was short of the end, so the last step lands on serviceDist and there are
        // serviceDist / 20 steps, 20 for 400 m.
        for (int driven = SPEED_MPS; driven - SPEED_MPS < serviceDist; driven += SPEED_MPS) {
            // serviceDist is a multiple of 100 and the step is 20 m, so the position reaches
            // serviceDist exactly; the min only clamps if those constants change.
            int position = Math.min(driven, serviceDist);
            int remDist = serviceDist - position;

            List<EvpsSignalInfo> signalList = new ArrayList<>();
            for (EvpsNodeInfo node : nodeList) {
                // Distance to the node center; a node at or behind the vehicle is dropped, so at
                // position 100 node 1 (0 m) is gone.
                int nodeRemDist = node.getSeqNo() * NODE_SPACING - position;
                if (nodeRemDist <= 0) {
                    continue;
                }
                // State 2 within PRE_CHANGE_SECONDS of the stop line, with the route's phase held;
                // state 1 while the phase is being changed ahead of the vehicle.
                boolean preChange = nodeRemDist <= SPEED_MPS * PRE_CHANGE_SECONDS;
                // seqNo renumbers the nodes still ahead from 1, so at position 120 node 2 is entry
                // 1. At position 20 node 1 is 80 m away and gets state 2 with hold phase 1, while
                // node 2 at 180 m gets state 1 and hold 0.
                signalList.add(EvpsSignalInfo.builder()
                        .serviceId(serviceId)
                        .nodeId(node.getNodeId())
                        .seqNo(signalList.size() + 1)
                        .remDist(nodeRemDist)
                        .state(preChange ? 2 : 1)
                        .planClass(node.getPhaseList().get(0).getPlanClass())
                        .aRingPhase(node.getPhaseList().get(0).getPhaseNo())
                        .bRingPhase(node.getPhaseList().get(1).getPhaseNo())
                        .holdPhase(preChange ? node.getPhaseList().get(0).getPhaseNo() : 0)
                        .build());
            }
            // One signal message per step; on the final step every node is behind, so its list is
            // empty.
            listSignalDto.add(KafkaEvpsSignalDto.builder().serviceId(serviceId).clctDt(EvpsUtils.getClctDt()).signalList(signalList).build());

            // Speed drops to 0 only on the final step, where remDist reaches 0.
            listEventDto.add(KafkaEvpsEventDto.builder()
                    .serviceId(serviceId)
                    .clctDt(EvpsUtils.getClctDt())
                    .evNo(vehicleNo)
                    .eventCd(1)
                    .curLat(lat(0))
                    .curLng(lng(position))
                    .curSpd(remDist == 0 ? 0 : SPEED_KMH)
                    .remDist(remDist)
                    .build());
        }

        // The end message is built last with reason 0, after all step messages.
        serviceEndDto = KafkaEvpsServiceEndDto.builder().serviceId(serviceId).clctDt(EvpsUtils.getClctDt()).reason(0).build();
    }

    /** Latitude of a point north meters north of the route. */
    private static double lat(int north) {
        // One degree of latitude is taken as 111320 m, so 30 m north adds about 0.00027 degrees.
        return START_LAT + north / 111320.0;
    }

    /** Longitude of a point east meters along the route. */
    private static double lng(int east) {
        // A degree of longitude shrinks with the cosine of the latitude: at 36.35 degrees it is
        // about 89,660 m, so 100 m east adds about 0.001115 degrees.
        return START_LNG + east / (111320.0 * Math.cos(Math.toRadians(START_LAT)));
    }
}
