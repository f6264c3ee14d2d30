/*
 * Starts the DNS server on a free UDP port with one route, then sends plain-text queries over
 * loopback and checks the answers: a routed name gets its address, an unrouted one is forwarded to
 * the upstream, and once the upstream is cleared it gets a no-record answer.
 */
package us.daldatro.rprox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class DNSServerTest {

    private static String query(DatagramSocket client, String message) throws Exception {
        byte[] bytes = message.getBytes();
        client.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), Main.config.dnsPort));
        DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
        client.receive(answer);
        return new String(answer.getData(), 0, answer.getLength());
    }

    @Test
    void answersFromRoutesElseNamesUpstream() throws Exception {
        Main.config = new Configuration();
        // Port 0 lets the system pick a free port, and the socket is closed at once so the server
        // can bind that port.
        try (DatagramSocket free = new DatagramSocket(0)) {
            Main.config.dnsPort = free.getLocalPort();
        }
        Main.config.DNSroutes.put("app.test", "127.0.0.1");
        DNSServer server = new DNSServer();
        new Thread(() -> {
            try {
                server.start();
            } catch (Exception ignored) {
                // socket closed by stop()
            }
        }).start();

        try (DatagramSocket client = new DatagramSocket()) {
            // Five seconds, so a missing answer fails the test instead of blocking receive
            // forever.
            client.setSoTimeout(5000);
            assertEquals("DNS response for app.test -> 127.0.0.1", query(client, "QUERY app.test A"));
            assertEquals("DNS forwarded to upstream 8.8.8.8", query(client, "QUERY other.test A"));
            // With no upstream set, the same query now gets the no-record answer.
            Main.config.upstreamDNS = "";
            assertEquals("DNS response: No record for other.test", query(client, "QUERY other.test A"));
        } finally {
            server.stop();
        }
    }
}
