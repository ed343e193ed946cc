/*
 * Serves GET /info as a text status table of this server's own center and every center held in the
 * repository, listed in sorted ID order. Each row shows the center's address, whether its network
 * state counts as connected, its connect, disconnect and last-communication times, its dump flag
 * and name. A footer gives the number of rows and how many of them are connected.
 */
package com.lantetro.comm.server.controller;

import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.common.dto.EvpsCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/info")
@RequiredArgsConstructor
public class EvpsCommServerController {

    private final ApplicationRepository repo;

    @GetMapping(value = "", produces = "application/json; charset=utf8")
    public String info() {
        String sep = System.lineSeparator();
        String heading = "---------------------------------------------------------------------------------------------------------";
        // Reads the static center on ApplicationRepository rather than the injected repo; it
        // supplies only the ID and address line under the title.
        EvpsCenter center = ApplicationRepository.center;
        StringBuilder sb = new StringBuilder();
        sb.append(heading).append(sep);
        sb.append("UTIC EVPS Communication Server").append(sep);
        sb.append(heading).append(sep);
        sb.append(String.format("%s, %s", center.getCenterId(), center.getIpAddress() + sep));
        sb.append(heading).append(sep);
        // The %-15.15s style pads and also truncates the header labels, while the row format only
        // pads, so a long IP or time string widens its row instead of being cut.
        sb.append(String.format("%s %-15.15s  %-8.8s %-20.20s %-20.20s %-20.20s Dump  %s",
                "Center", "IP Address", "Network", "Connect Time", "Disconnect Time", "Last Comm Time", "Center Name")).append(sep);
        sb.append(heading).append(sep);
        int total = 0, onLine = 0;
        // Copying the keys into a list lets them be sorted without changing the map; each key is
        // then looked up again, and a null result is skipped and not counted in total.
        List<String> keySet = new ArrayList<>(repo.getCenterMap().keySet());
        Collections.sort(keySet);
        for (String key : keySet) {
            EvpsCenter region = repo.getCenterMap().get(key);
            if (null == region) {
                continue;
            }
            total++;
            String commStatus = "Closed";
            // Any non-zero state counts as connected; only 0 is shown as Closed.
            if (region.getNetState().getState() != 0) {
                commStatus = "Connect";
                onLine++;
            }
            sb.append(String.format("%-6s %-15s  %-8s %-20s %-20s %-20s %-5s %s",
                    region.getCenterId(), region.getIpAddress(), commStatus,
                    region.getNetState().getConnectTimeString(),
                    region.getNetState().getDisconnectTimeString(),
                    region.getNetState().getLastCommTimeString(),
                    region.isDump(), region.getCenterNm())).append(sep);
        }
        sb.append(heading).append(sep);
        sb.append(String.format("Total : %d, OnLine(Connect): %d", total, onLine)).append(sep);
        sb.append(heading).append(sep);
        return sb.toString();
    }
}
