/*
 * Binds the "application.kafka" properties and turns them into a Kafka consumer property map. The
 * group id is derived per host, and the consumer is set up to take one record per poll with String
 * keys and Long values.
 */
package com.lantetro.comm.server.config;

import com.torvaren.common.utils.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@Getter
@Setter
@ToString
@EqualsAndHashCode
@ConfigurationProperties(prefix = "application.kafka")
public class KafkaConfig {
    private static final Logger log = LoggerFactory.getLogger(KafkaConfig.class);

    private String bootstrapServers;
    private String groupId = "evps-comm-server";
    private String pingTopic = "ping-topic";
    private String consumerGroupId = "evps-comm-server";
    private String consumerAckConfig = "1";
    private boolean multiConnect = false;

    private boolean enableNode = false;
    private String nodeServers = "";

    public List<Map<String, String>> props = new ArrayList<>();

    @PostConstruct
    private void init() {
        log.info("{}", this);
    }

    /**
     * Replaces the Lombok getter, so the bound groupId field is not used. On a host named node1
     * the default gives "evps-comm-server-node1", and each host joins its own consumer group, so
     * every host receives every record.
     */
    public String getGroupId() {
        return consumerGroupId + "-" + NetUtils.getHostName();
    }

    public Map<String, Object> getConsumerPropertiesMap() {
        Map<String, Object> properties = new HashMap<>();

        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, getGroupId());
        // Offsets are auto-committed with a 1 ms interval, so committing is attempted on each
        // poll.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");
        properties.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, 1);
        properties.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "10000");
        // "latest" makes a group with no committed offset start at the end of the log, so records
        // published before its first join are not read.
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
        // Kafka treats a consumer that goes longer than this between polls as failed and
        // rebalances the group.
        properties.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, "100");
        // Disables Kafka's CRC check of fetched records.
        properties.put("check.crcs", false);
        // Each poll returns at most one record.
        properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 1);
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, LongDeserializer.class);

        return properties;
    }
}
