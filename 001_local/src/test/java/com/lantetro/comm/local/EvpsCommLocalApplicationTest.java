/*
 * Boots the local application with its server address pointed at a loopback ServerSocket the test
 * opens, accepts the application's connection, starts one manager run on a separate thread and
 * reads the frames it writes until a service-end frame. Each frame is a 37-byte header, whose
 * bytes 35 and 36 give the body length, followed by the body. Pings are skipped, every other body
 * is size-checked for its kind, and the frame order and the event contents are checked afterwards.
 */
package com.lantetro.comm.local;

import static org.assertj.core.api.Assertions.assertThat;

import com.lantetro.comm.local.service.EvpsLocalClientManagerService;
import com.lantetro.common.protocol.eEvpsOpCode;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
@DirtiesContext
class EvpsCommLocalApplicationTest {

    static ServerSocket listener;

    @Autowired
    EvpsLocalClientManagerService managerService;

    @DynamicPropertySource
    static void serverAddress(DynamicPropertyRegistry registry) throws IOException {
        // Created here because DynamicPropertySource runs before the context starts, so the port
        // is known when the properties are resolved; port 0 picks a free port, with a backlog of
        // one.
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        registry.add("application.server-ip", () -> "127.0.0.1");
        registry.add("application.server-port", listener::getLocalPort);
    }

    @AfterAll
    static void close() throws IOException {
        listener.close();
    }

    @Test
    void runSendsOneSimulatedServiceInOrder() throws Exception {
        // accept waits up to 20 s for the application to connect; each read then waits up to 60 s.
        listener.setSoTimeout(20000);
        try (Socket socket = listener.accept()) {
            socket.setSoTimeout(60000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // run goes on its own thread so this thread can read frames while they are written.
            Thread runner = new Thread(managerService::run);
            runner.start();

            List<eEvpsOpCode> opCodes = new ArrayList<>();
            List<ByteBuffer> events = new ArrayList<>();
            eEvpsOpCode opCode;
            do {
                byte[] head = new byte[37];
                in.readFully(head);
                assertThat(head[0]).isEqualTo((byte) 'U');
                assertThat(head[1]).isEqualTo((byte) 'E');
                opCode = eEvpsOpCode.getValue(head[2]);
                // Big-endian unsigned length from bytes 35 and 36; masking with 0xFF stops sign
                // extension, so 0x01, 0x2C gives 300.
                byte[] body = new byte[((head[35] & 0xFF) << 8) | (head[36] & 0xFF)];
                in.readFully(body);
                if (opCode == eEvpsOpCode.EVPS_NET_PING) {
                    // In a do-while, continue jumps to the loop condition, so a ping just moves on
                    // to the next frame.
                    continue;
                }
                opCodes.add(opCode);
                switch (opCode) {
                    // 180 fixed bytes plus 8 per route point.
                    case EVPS_SERVICE -> assertThat((body.length - 180) % 8).isZero();
                    // Two nodes of two phases each: 2 + 2 * (114 + 64) = 358 bytes.
                    case EVPS_NODE -> assertThat(body.length).isEqualTo(2 + 2 * (114 + 2 * 32));
                    // 2-byte count plus 13 bytes per signal entry.
                    case EVPS_SIGNAL -> assertThat((body.length - 2) % 13).isZero();
                    case EVPS_EVENT -> {
                        assertThat(body.length).isEqualTo(26);
                        events.add(ByteBuffer.wrap(body));
                    }
                    // The end body starts with a 4-byte reason, expected 0.
                    case EVPS_SERVICE_END -> assertThat(ByteBuffer.wrap(body).getInt()).isZero();
                    default -> throw new AssertionError("unexpected " + opCode);
                }
            } while (opCode != eEvpsOpCode.EVPS_SERVICE_END);
            runner.join(5000);

            int steps = events.size();
            assertThat(steps).isGreaterThan(1);
            // Start, node and end, plus one signal and event pair per driving step.
            assertThat(opCodes).hasSize(3 + 2 * steps);
            assertThat(opCodes.subList(0, 2)).containsExactly(eEvpsOpCode.EVPS_SERVICE, eEvpsOpCode.EVPS_NODE);
            for (int ii = 0; ii < steps; ii++) {
                assertThat(opCodes.subList(2 + 2 * ii, 4 + 2 * ii)).containsExactly(eEvpsOpCode.EVPS_SIGNAL, eEvpsOpCode.EVPS_EVENT);
            }
            // Speed sits at offset 18, after a 10-byte vehicle number and two 4-byte coordinates;
            // remaining distance is at offset 22, must fall between steps and is 0 on arrival.
            assertThat(events.get(0).getInt(18)).isEqualTo(72);
            assertThat(events.get(0).getInt(22)).isGreaterThan(events.get(1).getInt(22));
            assertThat(events.get(steps - 1).getInt(22)).isZero();
        }
    }
}
