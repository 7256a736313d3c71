// Stand-in for the inbox server, another machine's service that this one lacks: a small HTTPS
// server on this machine that answers the daemon's GET, checks the bearer token, hands out each
// queued command once (200, text/plain) and answers 204 when none is queued. Its certificate, for
// localhost, is made with keytool on first use; Phone.trustInbox puts it in the phone's trust store.
// Run alone: InboxServer <port> <token>, then one command a line on standard input.
package com.garvaro.repose.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class InboxServer {
    static final char[] PASSWORD = "inbox-stand-in".toCharArray();
    public final Queue<String> commands = new ConcurrentLinkedQueue<>();
    final HttpsServer server;

    /** The server's key and certificate (CN and SAN localhost), made once with keytool. */
    static synchronized KeyStore keystore() throws Exception {
        Path file = Path.of(System.getProperty("java.io.tmpdir"), "android-inbox.p12");
        if (!Files.exists(file)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "inbox", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var input = Files.newInputStream(file)) {
            store.load(input, PASSWORD);
        }
        return store;
    }

    /** TLS from Conscrypt where Robolectric has put it first, so both ends share one provider. */
    static SSLContext tls() throws Exception {
        return Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
    }

    public InboxServer(int port, String token) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keystore(), PASSWORD);
        SSLContext context = tls();
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!exchange.getRequestMethod().equals("GET")) {
                    exchange.sendResponseHeaders(405, -1);
                } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                } else {
                    String command = commands.poll();
                    if (command == null) {
                        exchange.sendResponseHeaders(204, -1);
                        return;
                    }
                    byte[] body = command.getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream output = exchange.getResponseBody()) {
                        output.write(body);
                    }
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        InboxServer inbox = new InboxServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("inbox_url https://localhost:" + inbox.port() + "/inbox; one command a line:");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) if (!line.isBlank()) inbox.commands.add(line.trim());
        inbox.stop();
    }
}
