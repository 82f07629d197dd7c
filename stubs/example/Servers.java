/*
 * Replacement for the two servers that the app reaches and that can't be had here, for the tests and the start:
 * the identity provider eid.idp.example and the agenda server rob-demo.agenda.example, both on 127.0.0.1:443
 * (TLS with the key pair target/eid.p12 that the build makes); stubs/hosts points both names at this machine.
 * It knows the identities in stubs/identities.txt; sessions, challenges, links and the log of reads live in memory.
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
    private static final String ERROR = "<html><body><h2>DRALENIA error</h2>Neplatná relace.</body></html>";
    private static final char[] PASSWORD = "peigdemo".toCharArray();
    /** The sessions by their cookie; forgetting them is what a restart of the servers does. */
    public static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static final Map<String, String[]> identities = new HashMap<>();
    private static final Set<String> linked = ConcurrentHashMap.newKeySet();
    private static final Map<String, StringBuilder> reads = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static HttpsServer server;

    public static class Session {
        String challenge, identity;
    }

    /** Starts the servers, or starts their memory anew where they run. */
    public static synchronized void start() throws Exception {
        sessions.clear();
        linked.clear();
        reads.clear();
        if (server != null)
            return;
        for (String line : Files.readAllLines(Paths.get("stubs/identities.txt"))) {
            String[] identity = line.split("\\|");
            if (!line.startsWith("#"))
                identities.put(identity[0], identity);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/eid.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/approve-online/", exchange -> answer(exchange, true));
        server.createContext("/M-Rob-online/", exchange -> answer(exchange, false));
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange, boolean isIdp) throws IOException {
        String op = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
            query.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=?", ""), "UTF-8"));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Session session = cookie == null ? null : sessions.get(cookie.replaceAll(".*SID=([^;]*).*", "$1"));
        String[] person = session == null || session.identity == null ? null : identities.get(session.identity);
        int status = 200;
        String body;
        if (op.equals("authenticate")) {
            String id = token();
            sessions.put(id, session = new Session());
            exchange.getResponseHeaders().add("Set-Cookie", "SID=" + id + "; Path=/");
            body = session.challenge = token();
        } else if (op.equals("authenticateCheck")) {
            String[] known = identities.get(query.get("response"));
            if (session != null && session.challenge != null && session.challenge.equals(query.get("challenge"))
                    && known != null && (!isIdp || known[1].equals("yes"))) {
                session.challenge = null;
                session.identity = known[0];
                body = known[2];
            } else {
                status = 403;
                body = "Identita nebyla přijata: ověřte ji na pobočce Czech POINT.";
            }
        } else if (isIdp) {
            status = 404;
            body = "Not found";
        } else if (person == null) {
            body = ERROR;
        } else if (op.equals("isApprovedRemote")) {
            body = String.valueOf(linked.contains(person[0]));
        } else if (op.equals("identityLinkRemoteWithInitLF")) {
            if (person[1].equals("yes")) {
                linked.add(person[0]);
                body = "OK";
            } else {
                status = 403;
                body = "Identita není ověřena na pobočce Czech POINT.";
            }
        } else if (!linked.contains(person[0])) {
            body = ERROR;
        } else if (op.equals("read") || op.equals("readRos")) {
            String register = op.equals("read") ? "Registr obyvatel" : "Registr osob";
            reads.computeIfAbsent(person[0], k -> new StringBuilder())
                    .append("<li>").append(LocalDateTime.now().withNano(0)).append(" M-Rob: ").append(register);
            body = page(register + ": " + person[2], op.equals("read") ? person[3] : person[4]);
        } else if (op.equals("readUses")) {
            body = page("Využití údajů ROB: " + person[2], "<ul>" + reads.getOrDefault(person[0], new StringBuilder()) + "</ul>");
        } else {
            status = 404;
            body = "Not found";
        }
        if (status == 403)
            exchange.getResponseHeaders().add("Location", "/czechpoint");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String page(String title, String content) {
        return "<html><body><h2>" + title + "</h2>" + content + "</body></html>";
    }

    private static String token() {
        return new BigInteger(130, random).toString(32);
    }
}
