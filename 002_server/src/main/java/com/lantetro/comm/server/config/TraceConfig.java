/*
 * Turns on the dump flag for the centers listed in a trace file read from the working directory.
 * loadTraceInfo first clears the flag on every center in the repository's center map, then sets it
 * only for IDs named in the DUMP entry, so each call replaces the previous selection.
 */
package com.lantetro.comm.server.config;

import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.common.dto.EvpsCenter;
import com.torvaren.common.utils.StringUtils;

import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Getter
@RequiredArgsConstructor
@ToString
public class TraceConfig {
    private static final Logger log = LoggerFactory.getLogger(TraceConfig.class);
    private final ApplicationRepository repo;

    /**
     * Get Property Info
     */
    private Properties getProperties() {
        // The path is relative to the process's working directory, so starting the server
        // elsewhere changes which file is read.
        String workingDir = System.getProperty("user.dir");
        Properties props = new Properties();

        try (FileInputStream in = new FileInputStream(workingDir + "/conf/evps-comm-server-trace.cfg")) {
            props.load(in);
        } catch (Exception e) {
            log.error("{}.getProperties Exception: {}", getClass().getSimpleName(), e.toString());
        }
        return props;
    }

    public void loadTraceInfo() {
        try {
            // Clearing first means a center removed from DUMP stops dumping on reload.
            repo.getCenterMap().forEach((key, center) -> center.setDump(false));

            Properties props = getProperties();

            String dumps = props.getProperty("DUMP", "").trim();
            if (dumps.isEmpty()) {
                return;
            }

            // Dump 기능은 설정된 CenterID 만 적용
            // DUMP = N001,N002,....    Dump 할 대상센터를 나열한다  '' 일경우 Dump 하지 않는다.
            List<String> regionCds = StringUtils.split(dumps, ",");

            // Entries are trimmed, so spaces after commas still match; IDs not in the map are
            // ignored.
            regionCds.forEach(id -> {
                EvpsCenter center = repo.getCenterMap().get(id.trim());
                if (center != null) {
                    center.setDump(true);
                }
            });
        } catch (Exception e) {
            log.error("{}.loadTraceInfo Exception: {}", getClass().getSimpleName(), e.toString());
        }
    }
}
