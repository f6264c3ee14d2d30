package us.daldatro.rprox;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * Simple DNS server to resolve requests based on specified DNSroutes.
 * Users need to specify the local IP address for routing in the DNSroutes config.
 */
public class DNSServer {

    private DatagramSocket socket;
    private boolean running = false;

    /**
     * Binds in the constructor, so a busy port makes construction throw.
     */
    public DNSServer() throws IOException {
        // Bind to the configured port on all interfaces
        socket = new DatagramSocket(Main.config.dnsPort, InetAddress.getByName("0.0.0.0"));
    }

    /**
     * Starts the DNS server to listen for DNS requests on the configured port.
     *
     * @throws IOException If the server encounters an I/O error.
     */
    public void start() throws IOException {
        running = true;
        String timestamp = Main.config.getSDF().format(new Date());
        String logEntry = "[" + timestamp + "] [DNS] DNS Server started on port " + Main.config.dnsPort;
        System.out.println(logEntry);

        // Log DNS server start
        if (Main.modulesLogs.containsKey(Modules.DNS)) {
            // LogFile keys by timestamp, so entries within the same second replace each other.
            Main.modulesLogs.get(Modules.DNS).addLog(timestamp, logEntry);
        }
        if (Main.modulesLogs.containsKey(Modules.UI)) {
            Main.modulesLogs.get(Modules.UI).addLog(timestamp, logEntry);
        }

        // One buffer is reused for every query; datagrams longer than 1024 bytes are cut to 1024.
        byte[] buffer = new byte[1024];

        while (running) {
            // Receive DNS query
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // Blocks until a packet arrives; stop() closing the socket makes this throw, which
            // ends the loop.
            socket.receive(packet);

            // Parse DNS request
            String message = new String(packet.getData(), 0, packet.getLength());
            String response = handleDNSRequest(message);

            // Send DNS response
            byte[] responseBytes = response.getBytes();
            DatagramPacket responsePacket = new DatagramPacket(responseBytes, responseBytes.length, packet.getAddress(), packet.getPort());
            socket.send(responsePacket);

            // Log the DNS request handling
            timestamp = Main.config.getSDF().format(new Date());
            logEntry = "[" + timestamp + "] [DNS] Handled DNS request from " + packet.getAddress().getHostAddress() + ": " + message;
            System.out.println(logEntry);

            if (Main.modulesLogs.containsKey(Modules.DNS)) {
                Main.modulesLogs.get(Modules.DNS).addLog(timestamp, logEntry);
            }
        }
    }

    /**
     * Handles the DNS request by checking if a route exists for the host,
     * and if not, naming the upstream DNS server.
     *
     * @param request The DNS query message.
     * @return The DNS response message.
     */
    private String handleDNSRequest(String request) {
        String host = extractHostFromDNSRequest(request);
        // Look up host in DNSroutes
        if (Main.config.DNSroutes.containsKey(host)) {
            return "DNS response for " + host + " -> " + Main.config.DNSroutes.get(host);
        } else {
            // No local route: report the upstream DNS if one is set
            if (!Main.config.upstreamDNS.isEmpty()) {
                // TODO: Actual forwarding to upstream DNS
                return "DNS forwarded to upstream " + Main.config.upstreamDNS;
            }
        }
        // Reached only when the host has no route and upstreamDNS is empty.
        return "DNS response: No record for " + host;
    }

    /**
     * Extracts the hostname from the DNS request message.
     *
     * @param request The DNS query message.
     * @return The extracted hostname.
     */
    private String extractHostFromDNSRequest(String request) {
        // Basic logic to extract hostname (for simplicity, adjust based on DNS query structure)
        int start = request.indexOf(" ") + 1;
        int end = request.indexOf(" ", start);
        // For "query example.com A", start is 6 and end is 17, giving "example.com"; without a
        // second space the host is "unknown".
        return end > start ? request.substring(start, end) : "unknown";
    }

    /**
     * Stops the DNS server, closes the socket, and logs the shutdown.
     */
    public void stop() {
        // The guard means a second stop() call logs nothing and does nothing.
        if (socket != null && !socket.isClosed()) {
            running = false;
            String timestamp = Main.config.getSDF().format(new Date());
            String logEntry = "[" + timestamp + "] [DNS] DNS Server stopped";
            System.out.println(logEntry);

            if (Main.modulesLogs.containsKey(Modules.DNS)){
                Main.modulesLogs.get(Modules.DNS).addLog(timestamp, logEntry);
            }
            if (Main.modulesLogs.containsKey(Modules.UI))
            {
                Main.modulesLogs.get(Modules.UI).addLog(timestamp, logEntry);
            }

            socket.close();
        }
    }
}
