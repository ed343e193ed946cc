package com.lantetro.comm.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lantetro.comm.server.config.SchedulingConfig;
import com.lantetro.comm.server.process.dbms.DbmsData;
import com.lantetro.comm.server.process.dbms.DbmsDataProcess;
import com.lantetro.comm.server.repository.ApplicationRepository;
import com.lantetro.comm.server.service.EvpsServiceManagerService;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.torvaren.common.utils.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/evps_test",
        "application.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
        "application.scheduling.pool-core=3",
        "application.thread-pool.dbms=1"})
@EmbeddedKafka(partitions = 1, topics = "utic-evps")
class EvpsCommServerApplicationTest {

    // Op-code bytes written at header offset 2; 0x33 in closesAnUnknownOpCode falls outside them.
    static final int SERVICE = 1, NODE = 2, SIGNAL = 3, EVENT = 4, SERVICE_END = 5, PING = 6;
    // Prefix for this run's service ids; each test appends two digits, so rows left in the
    // database by earlier runs never match.
    static final String RUN = "186" + TimeUtils.getCurrentTimeString();
    // Gives each test's consumer its own group.
    static final AtomicInteger SEQ = new AtomicInteger();
    static final String CONNECTS = "SELECT count(*) FROM tb_evps_comm_hs WHERE center_id = '186' AND comm_sts = '1'";
    static int tcpPort;

    @Autowired JdbcTemplate jdbc;
    @Autowired TestRestTemplate rest;
    @Autowired EmbeddedKafkaBroker broker;
    @Autowired EvpsServiceManagerService serviceManager;
    @Autowired DbmsDataProcess dbmsDataProcess;
    @Autowired ApplicationRepository repository;
    @Autowired SchedulingConfig schedulingConfig;

    Socket socket;
    Consumer<String, String> consumer;

    @DynamicPropertySource
    static void tcpPort(DynamicPropertyRegistry registry) throws IOException {
        // A free port is found by binding port 0 and closing the socket, then handed to the server
        // as its binding port.
        try (ServerSocket free = new ServerSocket(0)) {
            tcpPort = free.getLocalPort();
        }
        registry.add("application.binding-port", () -> tcpPort);
    }

    @BeforeEach
    void connect() throws Exception {
        // No auto-commit and earliest offsets, so each new group reads the topic from its start,
        // including earlier tests' records; keys() filters by service id.
        Map<String, Object> props = KafkaTestUtils.consumerProps("evps-test-" + SEQ.incrementAndGet(), "false", broker);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        consumer = new DefaultKafkaConsumerFactory<>(props, new StringDeserializer(), new StringDeserializer()).createConsumer();
        broker.consumeFromAnEmbeddedTopic(consumer, "utic-evps");
        // Waits until the previous test's connection is seen as closed, so the Connect state and
        // history row awaited below can only come from the new socket.
        waitFor(() -> "Closed".equals(network()));
        int connects = count(CONNECTS);
        socket = new Socket("127.0.0.1", tcpPort);
        // The 10 s read timeout bounds how long assertClosedByServer can block.
        socket.setSoTimeout(10000);
        waitFor(() -> "Connect".equals(network()));
        waitFor(() -> count(CONNECTS) > connects);
    }

    @AfterEach
    void close() throws IOException {
        socket.close();
        consumer.close();
    }

    @Test
    void storesAndPublishesEveryKindOfFrame() throws Exception {
        Timestamp connected = centerTime("conn_dt");
        // Exactly one connect row on or after the center's connect time.
        assertThat(count("SELECT count(*) FROM tb_evps_comm_hs WHERE center_id = '186' AND comm_sts = '1' AND hs_dt >= ?", connected)).isEqualTo(1);

        String single = RUN + "01", split = RUN + "02", unknown = RUN + "99";
        send(SERVICE, single, service(3));
        byte[] twoFrames = service(2);
        // The split service goes as two fragments, bytes 0 to 99 marked 1 of 2 and the rest 2 of
        // 2; the route count only sits past byte 178, so two stored routes show the fragments were
        // joined.
        send(SERVICE, split, twoFrames, 0, 100, 1, 2);
        send(SERVICE, split, twoFrames, 100, twoFrames.length, 2, 2);
        waitFor(() -> count("SELECT count(*) FROM tb_evps_route WHERE service_id = ?", split) == 2);
        // Two nodes of two phases each, giving 2 node rows and 4 phase rows below.
        send(NODE, single, node(2, 2));
        send(SIGNAL, single, signal(2));
        send(EVENT, single, event(55, 777));
        // The event row is awaited before taking the last-communication baseline, so the ping is
        // the traffic that moves it.
        waitFor(() -> count("SELECT count(*) FROM tb_evps_event WHERE service_id = ? AND event_cd = 1", single) == 1);
        Timestamp beforePing = centerTime("last_comm_dt");
        // Ping with sequence 42; its only checked effects are the newer last_comm_dt and the
        // absence of a NET_PING history row.
        send(PING, single, ByteBuffer.allocate(4).putInt(42).array());
        waitFor(() -> centerTime("last_comm_dt").after(beforePing));
        send(SERVICE_END, single, ByteBuffer.allocate(4).putInt(0).array());
        // Ends a service that was never started, with reason 3; the wait is for the server to
        // create its service row anyway.
        send(SERVICE_END, unknown, ByteBuffer.allocate(4).putInt(3).array());
        waitFor(() -> count("SELECT count(*) FROM tb_evps_service WHERE service_id = ?", unknown) == 1);

        // "12가3456 " is exactly 10 UTF-8 bytes, since 가 takes three, and is stored without the
        // trailing space.
        assertThat(jdbc.queryForMap("SELECT ev_no, service_nm, service_dist, status_cd FROM tb_evps_service WHERE service_id = ?", split))
                .containsEntry("ev_no", "12가3456").containsEntry("service_nm", "test service").containsEntry("status_cd", 1);
        assertThat(count("SELECT count(*) FROM tb_evps_route WHERE service_id = ?", single)).isEqualTo(3);
        // One event_cd 0 row per started service.
        assertThat(count("SELECT count(*) FROM tb_evps_event WHERE service_id IN (?, ?) AND event_cd = 0", single, split)).isEqualTo(2);
        assertThat(count("SELECT count(*) FROM tb_evps_node WHERE service_id = ?", single)).isEqualTo(2);
        assertThat(count("SELECT count(*) FROM tb_evps_phase WHERE service_id = ?", single)).isEqualTo(4);
        assertThat(count("SELECT count(*) FROM tb_evps_signal WHERE service_id = ?", single)).isEqualTo(2);
        assertThat(count("SELECT count(*) FROM tb_evps_signal_curr WHERE service_id = ?", single)).isEqualTo(2);
        assertThat(jdbc.queryForMap("SELECT ev_no, cur_spd, rem_dist FROM tb_evps_event WHERE service_id = ? AND event_cd = 1", single))
                .containsEntry("ev_no", "12가3456").containsEntry("cur_spd", 55).containsEntry("rem_dist", 777);
        // After the end, the current-event row shows event_cd 2 and keeps the last speed of 55.
        assertThat(jdbc.queryForMap("SELECT event_cd, cur_spd FROM tb_evps_event_curr WHERE service_id = ?", single))
                .containsEntry("event_cd", 2).containsEntry("cur_spd", 55);
        // The status code takes the end reason: 0 for the single service, 3 for the unknown one.
        assertThat(jdbc.queryForObject("SELECT status_cd FROM tb_evps_service WHERE service_id = ?", Integer.class, single)).isZero();
        assertThat(jdbc.queryForObject("SELECT status_cd FROM tb_evps_service WHERE service_id = ?", Integer.class, unknown)).isEqualTo(3);
        assertThat(count("SELECT count(*) FROM tb_evps_event WHERE service_id = ? AND event_cd = 2", unknown)).isEqualTo(1);
        assertThat(count("SELECT count(*) FROM tb_evps_comm_hs WHERE center_id = '186' AND op_code = 'NET_PING'")).isZero();

        // Six records for the single service's id, in this order, with two of them keyed
        // evps-event.
        assertThat(keys(single, 6)).containsExactly("evps-service", "evps-node", "evps-signal", "evps-event", "evps-event", "evps-service-end");

        // A client-side close must bring the link to Closed and the center's comm_state to "0".
        socket.close();
        waitFor(() -> "Closed".equals(network()));
        waitFor(() -> "0".equals(jdbc.queryForObject("SELECT comm_state FROM tb_evps_center WHERE center_id = '186'", String.class)));
    }

    @Test
    void closesAFrameWhoseBodyDoesNotFitItsKindAndRecordsTheDisconnect() throws Exception {
        // An EVENT body must be 26 bytes; 20 makes the server drop the link.
        send(EVENT, RUN + "10", new byte[20]);
        assertClosedByServer(socket);
        waitFor(() -> "0".equals(jdbc.queryForObject("SELECT comm_state FROM tb_evps_center WHERE center_id = '186'", String.class)));
        // The disconnect history row has an empty op_code and is dated on or after the center's
        // disconnect time.
        waitFor(() -> count("SELECT count(*) FROM tb_evps_comm_hs WHERE center_id = '186' AND comm_sts = '0' AND op_code = '' AND hs_dt >= ?",
                centerTime("disconn_dt")) == 1);
    }

    @Test
    void closesAnUnknownOpCode() throws Exception {
        // 0x33 matches none of the op codes 1 to 6.
        send(0x33, RUN + "11", new byte[4]);
        assertClosedByServer(socket);
        waitFor(() -> "Closed".equals(network()));
    }

    @Test
    void refusesAnAddressThatNoCenterHasAndReplacesAnOldConnection() throws Exception {
        // History row count before the stranger, to show a refused connection adds none.
        int rows = count("SELECT count(*) FROM tb_evps_comm_hs");
        try (Socket stranger = new Socket("127.0.0.1", tcpPort, InetAddress.getByName("127.0.0.2"), 0)) {
            stranger.setSoTimeout(10000);
            assertClosedByServer(stranger);
        }
        assertThat(count("SELECT count(*) FROM tb_evps_comm_hs")).isEqualTo(rows);

        try (Socket second = new Socket("127.0.0.1", tcpPort)) {
            assertClosedByServer(socket);
            // The new link accepts a ping: nothing comes back within 1 s, the read times out
            // instead of returning -1, and the state stays Connect.
            second.getOutputStream().write(frame(PING, RUN + "12", ByteBuffer.allocate(4).putInt(1).array(), 1, 1));
            second.setSoTimeout(1000);
            assertThatThrownBy(() -> second.getInputStream().read()).isInstanceOf(SocketTimeoutException.class);
            assertThat(network()).isEqualTo("Connect");
        }
    }

    @Test
    void endsAServiceWithNoTrafficAfterAutoEndMinutes() throws Exception {
        String serviceId = RUN + "20";
        send(SERVICE, serviceId, service(1));
        // The service must be in the repository's cache before it can be backdated.
        waitFor(() -> ApplicationRepository.getService(serviceId) != null);
        KafkaEvpsServiceDto service = ApplicationRepository.getService(serviceId);
        // Collection time set 21 minutes back, as date, space and time cut to milliseconds from
        // the ISO text, and last traffic 61 s back.
        service.setClctDt(LocalDateTime.now().minusMinutes(21).toString().replace('T', ' ').substring(0, 23));
        service.setLastCommTime(System.currentTimeMillis() - 61_000L);

        // Called directly instead of waiting for the scheduled run.
        serviceManager.checkServiceTimeout();

        assertThat(ApplicationRepository.getService(serviceId)).isNull();
        // The timeout sets status 16, written asynchronously.
        waitFor(() -> Integer.valueOf(16).equals(jdbc.queryForObject("SELECT status_cd FROM tb_evps_service WHERE service_id = ?", Integer.class, serviceId)));
    }

    @Test
    void keepsWritingAfterAJobWhoseDataDoesNotFitItsType() throws Exception {
        // A job whose data is a String instead of a service DTO is queued first; with one dbms
        // thread, the service stored afterwards shows that thread kept running.
        dbmsDataProcess.add(new DbmsData(DbmsData.DBMS_DATA_INS_SERVICE, repository.getCenter("186"), "not a service"));
        String serviceId = RUN + "30";
        send(SERVICE, serviceId, service(1));
        waitFor(() -> count("SELECT count(*) FROM tb_evps_service WHERE service_id = ?", serviceId) == 1);
    }

    @Test
    void sizesTheSchedulerPoolFromPoolCore() {
        // A fresh registrar makes configureTasks build a new scheduler; shutdown below releases
        // its threads.
        ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();
        schedulingConfig.configureTasks(registrar);
        ThreadPoolTaskScheduler scheduler = (ThreadPoolTaskScheduler) registrar.getScheduler();
        assertThat(scheduler.getScheduledThreadPoolExecutor().getCorePoolSize()).isEqualTo(3);
        scheduler.shutdown();
    }

    String network() {
        // /info is plain text with one line per center; characters 24 to 32 of the "186 " line
        // hold the link state, and orElseThrow fails the test if that line is missing.
        return rest.getForObject("/info", String.class).lines()
                .filter(line -> line.startsWith("186 ")).findFirst().orElseThrow().substring(24, 32).trim();
    }

    int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    Timestamp centerTime(String column) {
        return jdbc.queryForObject("SELECT " + column + " FROM tb_evps_center WHERE center_id = '186'", Timestamp.class);
    }

    List<String> keys(String serviceId, int expected) {
        List<String> keys = new ArrayList<>();
        // Polls for up to 15 s and stops once the expected number of keys is found; fewer may come
        // back, which containsExactly then reports.
        long deadline = System.currentTimeMillis() + 15000;
        while (keys.size() < expected && System.currentTimeMillis() < deadline) {
            for (ConsumerRecord<String, String> record : KafkaTestUtils.getRecords(consumer, 1000)) {
                // Matches the service id as text inside the record's JSON value.
                if (record.value().contains("\"serviceId\":\"" + serviceId + "\"")) {
                    keys.add(record.key());
                }
            }
        }
        return keys;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails the assertion once 15 s have passed.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("condition within 15 s").isLessThan(deadline);
            Thread.sleep(100);
        }
    }

    static void assertClosedByServer(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        // read returns -1 only on an orderly close; if the server keeps the link open silently,
        // read throws SocketTimeoutException after the socket's timeout.
        assertThat(in.read()).isEqualTo(-1);
    }

    void send(int opCode, String serviceId, byte[] body) throws Exception {
        send(opCode, serviceId, body, 0, body.length, 1, 1);
    }

    void send(int opCode, String serviceId, byte[] body, int from, int to, int current, int total) throws Exception {
        // Sends bytes from..to-1 of the body, marked as fragment current of total, both counted
        // from 1.
        byte[] part = Arrays.copyOfRange(body, from, to);
        socket.getOutputStream().write(frame(opCode, serviceId, part, current, total));
        // A 300 ms pause after each write spaces the frames out in time.
        Thread.sleep(300);
    }

    static byte[] frame(int opCode, String serviceId, byte[] body, int current, int total) {
        LocalDateTime now = LocalDateTime.now();
        ByteBuffer frame = ByteBuffer.allocate(37 + body.length);
        // 'U', 'E', op code, then three shorts: 1, the fragment number and the fragment count.
        frame.put((byte) 'U').put((byte) 'E').put((byte) opCode).putShort((short) 1).putShort((short) current).putShort((short) total);
        // Year as a short, then month, day, hour, minute and second as one byte each, from the
        // local clock.
        frame.putShort((short) now.getYear()).put((byte) now.getMonthValue()).put((byte) now.getDayOfMonth())
                .put((byte) now.getHour()).put((byte) now.getMinute()).put((byte) now.getSecond());
        // A 19-byte service id and a 2-byte body length end the header at 2 + 1 + 6 + 7 + 19 + 2 =
        // 37 bytes.
        frame.put(text(serviceId, 19)).putShort((short) body.length).put(body);
        return frame.array();
    }

    static byte[] text(String value, int width) {
        // UTF-8 bytes cut or zero-padded to exactly width bytes.
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), width);
    }

    static byte[] service(int routeCount) {
        // 180 fixed bytes, 10 + 4 + 4 + 100 + 4 + 4 + 4 + 20 + 20 + 4 + 4 + 2, then two ints per
        // route point.
        ByteBuffer body = ByteBuffer.allocate(180 + 8 * routeCount);
        body.put(text("12가3456 ", 10)).putInt(36350000).putInt(127380000).put(text("test service", 100));
        body.putInt(36360000).putInt(127390000).putInt(7).put(text("OCR1", 20)).put(text("EMS", 20));
        body.putInt(120).putInt(1500).putShort((short) routeCount);
        for (int ii = 0; ii < routeCount; ii++) {
            body.putInt(36350000 + ii * 1000).putInt(127380000 + ii * 1000);
        }
        return body.array();
    }

    static byte[] node(int nodeCount, int phaseCount) {
        // Per node 4 + 100 + 4 + 4 + 2 = 114 bytes; per phase 4 bytes, six ints and two shorts =
        // 32 bytes.
        ByteBuffer body = ByteBuffer.allocate(2 + nodeCount * (114 + phaseCount * 32));
        body.putShort((short) nodeCount);
        for (int ii = 0; ii < nodeCount; ii++) {
            body.putInt(1001 + ii).put(text("node " + ii, 100)).putInt(36350000).putInt(127380000).putShort((short) phaseCount);
            for (int jj = 0; jj < phaseCount; jj++) {
                body.put((byte) (jj + 1)).put((byte) (jj + 1)).put((byte) 1).put((byte) (jj + 1));
                body.putInt(36349000).putInt(127379000).putInt(36350000).putInt(127380000).putInt(36351000).putInt(127381000);
                body.putShort((short) 90).putShort((short) 90);
            }
        }
        return body.array();
    }

    static byte[] signal(int nodeCount) {
        // 13 bytes per node, two ints and five bytes; ids 1001 onward match those from node().
        ByteBuffer body = ByteBuffer.allocate(2 + 13 * nodeCount);
        body.putShort((short) nodeCount);
        for (int ii = 0; ii < nodeCount; ii++) {
            body.putInt(1001 + ii).putInt(100 * (ii + 1)).put((byte) 2).put((byte) 1).put((byte) 1).put((byte) 2).put((byte) 1);
        }
        return body.array();
    }

    static byte[] event(int speed, int remDist) {
        // 10 bytes plus four ints is 26, putting speed at offset 18 and remaining distance at
        // offset 22.
        return ByteBuffer.allocate(26).put(text("12가3456 ", 10)).putInt(36355000).putInt(127385000).putInt(speed).putInt(remDist).array();
    }
}
