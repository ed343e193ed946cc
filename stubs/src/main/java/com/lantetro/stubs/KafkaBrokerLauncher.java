// Development stand-in for the site's Kafka cluster: starts one real broker (spring-kafka-test's EmbeddedKafkaBroker) on 127.0.0.1:9092.
package com.lantetro.stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaBrokerLauncher {
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, "utic-evps")
                .kafkaPorts(port)
                .brokerProperty("listeners", "PLAINTEXT://127.0.0.1:" + port)
                .brokerProperty("advertised.listeners", "PLAINTEXT://127.0.0.1:" + port);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("Kafka broker: " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
