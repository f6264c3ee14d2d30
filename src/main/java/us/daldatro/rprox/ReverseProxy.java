package us.daldatro.rprox;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.StandardConstants;

/**
 * TLS reverse proxy: serves each host the certificate that matches the name it sent (SNI)
 * and hands the connection to the backend that the routes name for that host.
 */
public class ReverseProxy {

    /** The longest request head that REVERSE_PROXY mode reads before it drops the connection. */
    private static final int MAX_HEAD = 64 * 1024;

    /**
     * Closing it in stop() is what makes the accept loop end.
     */
    private final SSLServerSocket serverSocket;

    /**
     * Builds the TLS context from the configured certificates and keys, binds the configured
     * port on all interfaces and accepts connections on a thread of its own.
     *
     * @throws Exception If a certificate or key cannot be read or the port cannot be bound.
     */
    public ReverseProxy() throws Exception {
        // The same empty password must be used for every key entry and for KeyManagerFactory.init,
        // or the key manager cannot unlock the keys. The key store lives only in memory.
        char[] password = new char[0];
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store; setKeyEntry throws on a key store that was
        // never loaded.
        keyStore.load(null, null);
        CertificateFactory certificates = CertificateFactory.getInstance("X.509");
        for (Map.Entry<String, String> entry : Main.config.certPaths.entrySet()) {
            Certificate[] chain;
            try (InputStream in = new FileInputStream(entry.getValue())) {
                // The file may hold a whole chain in file order. chain[0] must be the certificate
                // for the key. An empty file leaves no chain[0], so the constructor fails.
                chain = certificates.generateCertificates(in).toArray(new Certificate[0]);
            }
            // The key is read with the factory for the certificate's own algorithm, such as RSA or
            // EC.
            String algorithm = chain[0].getPublicKey().getAlgorithm();
            // The alias is the host name, and keyPaths must hold the same alias. Without one, the
            // path is null and Paths.get throws.
            keyStore.setKeyEntry(entry.getKey(), readKey(Main.config.keyPaths.get(entry.getKey()), algorithm), password, chain);
        }
        // The PKIX key manager, unlike SunX509, chooses among several entries by matching the SNI
        // name against each certificate.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // The default trust managers and random source are used; client certificates are never
        // requested.
        context.init(keyManagers.getKeyManagers(), null, null);

        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(Main.config.port);
        log("Reverse Proxy started on port " + Main.config.port);

        Thread acceptThread = new Thread(this::acceptConnections);
        acceptThread.setDaemon(false); // keeps the program running with the proxy alone
        acceptThread.start();
    }

    /**
     * Stops accepting connections and logs the shutdown.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        log("Reverse Proxy stopped");
    }

    private static PrivateKey readKey(String path, String algorithm) throws Exception {
        String pem = Files.readString(Paths.get(path));
        // This strips the PEM armour lines and all whitespace. Only an unencrypted PKCS#8 body
        // decodes; a PKCS#1 or encrypted key is rejected by generatePrivate.
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private void acceptConnections() {
        // After stop() closes the socket, accept throws and the closed check keeps that from being
        // logged as a failure.
        while (!serverSocket.isClosed()) {
            try {
                SSLSocket client = (SSLSocket) serverSocket.accept();
                // The handshake runs on this thread, in handleConnection, so a slow client never
                // holds up accept.
                new Thread(() -> handleConnection(client)).start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log("Accept failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Completes the handshake, connects to the host's target and passes bytes both ways.
     */
    private void handleConnection(SSLSocket client) {
        // This is read before the handshake so the failure log can still name the client.
        String clientAddress = client.getInetAddress().getHostAddress();
        Socket backend = null;
        try {
            // the name this handshake sent: a resumed session would still hold the first one's
            String[] host = new String[1];
            SSLParameters parameters = client.getSSLParameters();
            parameters.setSNIMatchers(List.of(new SNIMatcher(StandardConstants.SNI_HOST_NAME) {
                @Override
                public boolean matches(SNIServerName name) {
                    host[0] = ((SNIHostName) name).getAsciiName();
                    // Accepting every name lets unknown hosts finish the handshake and reach the
                    // default target, instead of failing it.
                    return true;
                }
            }));
            // getSSLParameters returns a copy, so the matcher takes effect only once it is set
            // back, and only before startHandshake.
            client.setSSLParameters(parameters);
            client.startHandshake();
            String target = Main.config.routes.getOrDefault(host[0], Main.config.defaultProxyError);
            log("Connection from " + clientAddress + " for " + host[0] + " -> " + target);

            URI uri = URI.create(target);
            int port = uri.getPort() == -1 ? 80 : uri.getPort();
            backend = new Socket(uri.getHost(), port);
            if (Main.config.mode == Mode.REVERSE_PROXY) {
                // Only the first request head is rewritten. The "Connection: close" it adds asks
                // the backend to end after one answer.
                backend.getOutputStream().write(rewriteHead(client.getInputStream(), uri.getHost() + ":" + port, clientAddress));
            }
            Socket connected = backend;
            // Backend-to-client copying runs on a new thread and client-to-backend on this one.
            // Whichever ends first closes both sockets, which ends the other.
            new Thread(() -> pipe(connected, client)).start();
            pipe(client, backend);
        } catch (IOException e) {
            // a failed handshake or an unreachable target: the client's connection is closed
            log("Connection from " + clientAddress + " failed: " + e.getMessage());
            closeQuietly(client);
            if (backend != null) {
                closeQuietly(backend);
            }
        }
    }

    /**
     * Reads a request's head up to the blank line and returns it with its Host header set to the
     * target, X-Forwarded-For set to the client and Connection: close.
     *
     * @throws IOException If the head is longer than {@link #MAX_HEAD} bytes.
     */
    private static byte[] rewriteHead(InputStream in, String targetHost, String clientAddress) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        int b;
        // last holds the last four bytes read, so 0x0D0A0D0A is CR LF CR LF. Reading also stops at
        // end of stream.
        while (last != 0x0D0A0D0A && (b = in.read()) != -1) {
            // The check comes before the write, so a head of exactly MAX_HEAD bytes passes and one
            // more byte throws.
            if (head.size() == MAX_HEAD) {
                throw new IOException("Request head longer than " + MAX_HEAD + " bytes");
            }
            head.write(b);
            last = (last << 8) | b;
        }
        StringBuilder rewritten = new StringBuilder();
        // ISO-8859-1 maps each byte to one char, so the bytes round-trip unchanged. split drops
        // the trailing empty strings, so the blank line is added back at the end.
        for (String line : head.toString(StandardCharsets.ISO_8859_1).split("\r\n")) {
            // Lines without a colon, like the request line, get an empty name and are always kept.
            String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim() : "";
            // Every copy of these headers is removed, whatever its case, so each one appears
            // exactly once in the result.
            if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("X-Forwarded-For") && !name.equalsIgnoreCase("Connection")) {
                rewritten.append(line).append("\r\n");
            }
        }
        rewritten.append("Host: ").append(targetHost).append("\r\n")
                .append("X-Forwarded-For: ").append(clientAddress).append("\r\n")
                .append("Connection: close\r\n\r\n");
        return rewritten.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Copies bytes from one socket to the other until either side ends, then closes both.
     */
    private static void pipe(Socket from, Socket to) {
        // Each direction has its own buffer.
        byte[] buffer = new byte[Main.config.bufferSize];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Flushing each chunk keeps small interactive writes from waiting in the stream.
                out.flush();
            }
        } catch (IOException ignored) {
            // either side ended
        } finally {
            // Closing both sockets makes the partner pipe's read fail, so its thread ends too.
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void log(String message) {
        String timestamp = Main.config.getSDF().format(new Date());
        String logEntry = "[" + timestamp + "] [PROXY] " + message;
        System.out.println(logEntry);

        if (Main.modulesLogs.containsKey(Modules.PROXY)) {
            Main.modulesLogs.get(Modules.PROXY).addLog(timestamp, logEntry);
        }
    }
}
