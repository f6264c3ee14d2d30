/*
 * Runs the proxy against two local HTTP backends that echo their name and the Host and
 * X-Forwarded-For headers they received, then sends requests over TLS with chosen SNI names and
 * compares the echoed bodies. Setup routes app.test to one backend, down.test to a port with no
 * listener and every other name to the fallback. The mode is a shared static setting, so each test
 * sets it before its requests.
 */
package us.daldatro.rprox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ReverseProxyTest {

    private static HttpServer routed;
    private static HttpServer fallback;
    private static ReverseProxy proxy;
    /**
     * Trusts only the test certificate that the proxy serves for app.test.
     */
    private static SSLContext client;

    /** A backend that answers with its name and the Host and X-Forwarded-For headers it was sent. */
    private static HttpServer backend(String name) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (name + " " + exchange.getRequestHeaders().getFirst("Host") + " "
                    + exchange.getRequestHeaders().getFirst("X-Forwarded-For")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        routed = backend("routed");
        fallback = backend("fallback");
        Main.config = new Configuration();
        Main.config.port = freePort();
        Main.config.certPaths.put("app.test", "src/test/resources/app.crt");
        Main.config.keyPaths.put("app.test", "src/test/resources/app.key");
        Main.config.routes.put("app.test", "http://127.0.0.1:" + routed.getAddress().getPort());
        // A port that was just released and has no listener, so the proxy's backend connection
        // fails.
        Main.config.routes.put("down.test", "http://127.0.0.1:" + freePort());
        // getOrDefault in the proxy sends any SNI name missing from routes to this target.
        Main.config.defaultProxyError = "http://127.0.0.1:" + fallback.getAddress().getPort();
        // The constructor reads the configuration and binds the port, so it must come after every
        // setting above.
        proxy = new ReverseProxy();

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = ReverseProxyTest.class.getResourceAsStream("/app.crt")) {
            trusted.setCertificateEntry("app.test", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(trusted);
        client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
    }

    @AfterAll
    static void stop() {
        proxy.stop();
        routed.stop(0);
        fallback.stop(0);
    }

    /** Sends a request with the given SNI name through the proxy and returns the body of the answer. */
    private static String get(String sni, String headers) throws Exception {
        // the host name sets SNI, and keys the client's session cache by name as browsers do
        Socket plain = new Socket("127.0.0.1", Main.config.port);
        // autoClose set to true makes closing the TLS socket close the plain one as well.
        try (Socket socket = client.getSocketFactory().createSocket(plain, sni, Main.config.port, true)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: " + sni + "\r\nX-Forwarded-For: 10.0.0.9\r\n"
                    + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // Reads until the proxy closes the connection, which happens once the backend ends its
            // side.
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            // Drops the status line and headers: (?s) lets the lazy match cross lines up to the
            // first blank line, and text with no blank line is returned as it is.
            return response.replaceFirst("(?s)^.*?\r\n\r\n", "");
        }
    }

    @Test
    void passthroughSendsTheRequestUnchanged() throws Exception {
        // Bytes pass unchanged, so the backend sees the client's own Host and X-Forwarded-For, and
        // the client's Connection: close makes the backend end the exchange.
        Main.config.mode = Mode.PASSTHROUGH;
        assertEquals("routed app.test 10.0.0.9", get("app.test", "Connection: close\r\n"));
    }

    @Test
    void reverseProxyRewritesTheHead() throws Exception {
        // rewriteHead replaces Host with the target's address and port and X-Forwarded-For with
        // the client's address, here 127.0.0.1.
        Main.config.mode = Mode.REVERSE_PROXY;
        // no Connection header from the client: only the proxy's "Connection: close" ends the answer
        assertEquals("routed 127.0.0.1:" + routed.getAddress().getPort() + " 127.0.0.1", get("app.test", ""));
    }

    @Test
    void unroutedAndUnreachableTargets() throws Exception {
        Main.config.mode = Mode.PASSTHROUGH;
        assertEquals("fallback other.test 10.0.0.9", get("other.test", "Connection: close\r\n"));
        // Connecting to the target fails, so the proxy closes the client's connection, nothing is
        // read and the body is empty.
        assertEquals("", get("down.test", ""));
        // The proxy still serves routed hosts after a failed target.
        assertEquals("routed app.test 10.0.0.9", get("app.test", "Connection: close\r\n"));
    }
}
