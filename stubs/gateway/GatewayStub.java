/*
 * Stand-in for the site's lighting gateway (a server that commands the lights, not part of this
 * project). A small HTTPS server with the two endpoints the app's export calls:
 *
 *   POST /api/v1/login                  JSON {username, password}: 200 and a session cookie when
 *                                       they match the user and password given here, else 401.
 *   POST /api/v1/light_controller_view  with that cookie, JSON {description, type, name,
 *                                       snapaddr, x, y}: keeps the light and answers
 *                                       {"status":"ok"}, or {"status":"error","description":...}
 *                                       for a missing field or a snapaddr it already holds.
 *                                       Without a valid session, 401.
 *
 * Run: java stubs/gateway/GatewayStub.java PORT USER PASSWORD   (PORT 0 picks a free port)
 * It makes a self-signed certificate with the JDK's keytool at start, prints the port it listens
 * on, and prints each light it keeps.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayStub {
    private static final String[] LIGHT_FIELDS = {"description", "type", "name", "snapaddr", "x", "y"};
    private static final Pattern MEMBER = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, String>> lights = new ConcurrentHashMap<>();
    private final String user;
    private final String password;

    private GatewayStub(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        GatewayStub gateway = new GatewayStub(args[1], args[2]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        server.createContext("/api/v1/login", gateway::login);
        server.createContext("/api/v1/light_controller_view", gateway::addLight);
        server.start();
        System.out.println("Gateway stand-in listening on port " + server.getAddress().getPort());
    }

    private static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("gateway", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] secret = "gateway".toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-alias", "gateway",
                "-dname", "CN=localhost", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", "gateway", "-keypass", "gateway").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, secret);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, new SecureRandom());
        return context;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> body = readJson(exchange);
        if (!"POST".equals(exchange.getRequestMethod())
                || !user.equals(body.get("username")) || !password.equals(body.get("password"))) {
            reply(exchange, 401, "{\"status\":\"error\",\"description\":\"Invalid user or password.\"}");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        reply(exchange, 200, "{\"status\":\"ok\"}");
    }

    private void addLight(HttpExchange exchange) throws IOException {
        Map<String, String> body = readJson(exchange);
        String session = session(exchange);
        if (!"POST".equals(exchange.getRequestMethod()) || session == null || !sessions.contains(session)) {
            reply(exchange, 401, "{\"status\":\"error\",\"description\":\"Not logged in.\"}");
            return;
        }
        for (String field : LIGHT_FIELDS) {
            if (!body.containsKey(field)) {
                reply(exchange, 200, error("Missing field: " + field + "."));
                return;
            }
        }
        String address = body.get("snapaddr");
        if (lights.putIfAbsent(address, body) != null) {
            reply(exchange, 200, error("A light controller with address " + address + " already exists."));
            return;
        }
        System.out.println("Light kept: " + body);
        reply(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** The members of a flat JSON object, strings unquoted, other values as written. */
    private static Map<String, String> readJson(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> members = new HashMap<>();
        Matcher matcher = MEMBER.matcher(text);
        while (matcher.find()) {
            String value = matcher.group(3) != null ? unescape(matcher.group(3)) : matcher.group(2);
            members.put(unescape(matcher.group(1)), value);
        }
        return members;
    }

    private static String unescape(String text) {
        return text.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static String error(String description) {
        return "{\"status\":\"error\",\"description\":\"" + description.replace("\"", "\\\"") + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
