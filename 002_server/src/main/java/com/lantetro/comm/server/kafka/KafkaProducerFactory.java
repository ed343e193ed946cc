/*
 * Builds Spring Kafka producers from one shared set of fire-and-forget defaults: no idempotence,
 * acks 0, no retries, a 1 ms linger and short timeouts. Each builder starts from those defaults
 * and then lays the caller's maps over them in list order. The exact strings "true" and "false"
 * become Booleans, and null values are skipped. The JSON and byte-array template builders differ
 * only in the value serializer, and getProperties returns the byte-array settings as plain
 * Properties. createProducerTemplate applies none of the defaults and uses the caller's map
 * exactly as given.
 */
package com.lantetro.comm.server.kafka;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.serializer.JsonSerializer;

public class KafkaProducerFactory
{
  private KafkaProducerFactory()
  {
    // The class holds only static builders, and the constructor throws so that no instance is ever
    // made, even through reflection.
    throw new IllegalStateException("KafkaProducerFactory class");
  }

  public static <K, V> KafkaTemplate<K, V> createJsonTemplate(String bootstrapServers, List<Map<String, String>> props)
  {
    Map<String, Object> configs = new HashMap<>();

    configs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,      bootstrapServers);
    configs.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG,     false);
    // With acks 0 the producer waits for no broker acknowledgment, so a record lost after it
    // leaves the client goes unnoticed, and retries would have nothing to react to.
    configs.put(ProducerConfig.ACKS_CONFIG,                   "0");
    configs.put(ProducerConfig.RETRIES_CONFIG,                0);
    configs.put(ProducerConfig.LINGER_MS_CONFIG,              1);
    configs.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG,     3000);
    // Kafka requires delivery.timeout.ms to be at least linger.ms plus request.timeout.ms; here
    // 4000 >= 1 + 3000, so a value below 3001, or a larger request timeout, makes producer
    // creation fail.
    configs.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG,    4000);
    configs.put(ProducerConfig.TRANSACTION_TIMEOUT_CONFIG,    5000);
    configs.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,   StringSerializer.class);
    // JsonSerializer writes each value object as JSON bytes, while keys stay plain strings.
    configs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, JsonSerializer.class);
    // Overrides are applied after the defaults and in list order, so a later map wins on a shared
    // key; for example, [{acks: all}, {acks: 1}] leaves acks as "1". props must be non-null, and
    // an empty list keeps every default.
    for (Map<String, String> prop : props) {
      for( Map.Entry<String, String> elem : prop.entrySet() ){
        String key = elem.getKey();
        String val = elem.getValue();
        if (val == null)
          continue;

        // Only the exact lowercase strings become Booleans; "TRUE" or "1" stays a String, and
        // numeric settings also stay Strings for Kafka to parse.
        if (val.equals("true") || val.equals("false")) {
          configs.put(key, val.equals("true"));
        }
        else {
          configs.put(key, val);
        }
      }
    }
    // The factory creates the real producer only when the template first needs one, so bad
    // settings surface at the first send rather than here.
    DefaultKafkaProducerFactory<K, V> defaultKafkaProducerFactory = new DefaultKafkaProducerFactory<>(configs);
    return new KafkaTemplate<>(defaultKafkaProducerFactory);
  }

  public static <K, V> KafkaTemplate<K, V> createByteArrayTemplate(String bootstrapServers, List<Map<String, String>> props)
  {
    Map<String, Object> configs = new HashMap<>();

    configs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,      bootstrapServers);
    configs.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG,     false);
    configs.put(ProducerConfig.ACKS_CONFIG,                   "0");
    configs.put(ProducerConfig.RETRIES_CONFIG,                0);
    configs.put(ProducerConfig.LINGER_MS_CONFIG,              1);
    configs.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG,     3000);
    configs.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG,    4000);
    configs.put(ProducerConfig.TRANSACTION_TIMEOUT_CONFIG,    5000);
    configs.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,   StringSerializer.class);
    // The defaults and override rules match createJsonTemplate; only the value serializer differs,
    // and it expects byte[] values.
    configs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);
    for (Map<String, String> prop : props) {
      for( Map.Entry<String, String> elem : prop.entrySet() ){
        String key = elem.getKey();
        String val = elem.getValue();
        if (val == null)
          continue;

        if (val.equals("true") || val.equals("false")) {
          configs.put(key, val.equals("true"));
        }
        else {
          configs.put(key, val);
        }
      }
    }
    DefaultKafkaProducerFactory<K, V> defaultKafkaProducerFactory = new DefaultKafkaProducerFactory<>(configs);
    return new KafkaTemplate<>(defaultKafkaProducerFactory);
  }

  public static <K, V> KafkaTemplate<K, V> createProducerTemplate(Map<String, Object> props)
  {
    // None of the defaults above apply, so the map itself must name the bootstrap servers and the
    // serializers.
    DefaultKafkaProducerFactory<K, V> defaultKafkaProducerFactory = new DefaultKafkaProducerFactory<K, V>(props);
    return new KafkaTemplate<>(defaultKafkaProducerFactory);
  }

  public static Properties getProperties(String bootstrapServers, List<Map<String, String>> props) {
    // Properties is a Hashtable, which rejects null keys and values; null override values are
    // skipped below, but a null bootstrapServers throws at the first put.
    Properties properties = new Properties();

    properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,      bootstrapServers);
    properties.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG,     false);
    properties.put(ProducerConfig.ACKS_CONFIG,                   "0");
    properties.put(ProducerConfig.RETRIES_CONFIG,                0);
    properties.put(ProducerConfig.LINGER_MS_CONFIG,              1);
    properties.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG,     3000);
    properties.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG,    4000);
    properties.put(ProducerConfig.TRANSACTION_TIMEOUT_CONFIG,    5000);
    properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,   StringSerializer.class);
    // The value serializer is the byte-array one, matching createByteArrayTemplate rather than the
    // JSON builder.
    properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);

    for (Map<String, String> prop : props) {
      for( Map.Entry<String, String> elem : prop.entrySet() ){
        String key = elem.getKey();
        String val = elem.getValue();
        if (val == null)
          continue;

        if (val.equals("true") || val.equals("false")) {
          properties.put(key, val.equals("true"));
        }
        else {
          properties.put(key, val);
        }
      }
    }

    return properties;
  }
}
