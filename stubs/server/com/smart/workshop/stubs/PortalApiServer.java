// Stand-in for the portal API servers (api.garage-portal.example and service-host.example):
// a local HTTPS server that keeps accounts in memory. Test code only, not the real service.
package com.smart.workshop.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalApiServer {

    private static final Map<Integer, JsonObject> accounts = new HashMap<>();
    private static int nextId = 1;
    private static HttpsServer server;

    /** Starts the server on 127.0.0.1:443 once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        // The JVM's trust store (made by the build with keytool) is also the server's key.
        String path = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newFixedThreadPool(2));
            s.createContext("/", PortalApiServer::handle);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("Portal API stand-in failed to start (keystore " + path + ")", e);
        }
    }

    /** Takes the server down (the accounts stay), so callers meet a failed connection. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Forgets every account; entity ids start again at 1. */
    public static synchronized void reset() {
        accounts.clear();
        nextId = 1;
    }

    /** The stored notification token of that account, or null. */
    public static synchronized String tokenOf(int entityId) {
        JsonObject account = accounts.get(entityId);
        return account == null ? null : text(account, "notificationToken");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject request = new JsonObject();
        try (InputStream in = exchange.getRequestBody()) {
            JsonElement body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (body.isJsonObject()) {
                request = body.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // Not JSON: answered as if the body were empty.
        }
        JsonObject answer = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/Signup": answer = signup(request); break;
                case "/api/Login": answer = login(request); break;
                case "/api/UpdateDeviceToken": answer = updateDeviceToken(request); break;
                default: break;
            }
        }
        send(exchange, answer == null ? 404 : 200, answer);
    }

    private static synchronized JsonObject signup(JsonObject request) {
        String mobile = text(request, "mobile");
        if (mobile == null || mobile.isEmpty() || text(request, "password") == null) {
            return result(-1, "Mobile number and password are required.");
        }
        for (JsonObject account : accounts.values()) {
            if (mobile.equals(text(account, "mobile"))) {
                return result(-1, "This mobile number is already registered.");
            }
        }
        int id = nextId++;
        accounts.put(id, request.deepCopy());
        return result(id, "Signup successful");
    }

    private static synchronized JsonObject login(JsonObject request) {
        String userName = text(request, "userName");
        String password = text(request, "password");
        for (Map.Entry<Integer, JsonObject> entry : accounts.entrySet()) {
            JsonObject account = entry.getValue();
            if (userName != null && userName.equals(text(account, "mobile"))
                    && password != null && password.equals(text(account, "password"))) {
                JsonObject user = new JsonObject();
                user.addProperty("entityId", entry.getKey());
                user.addProperty("securityKey", UUID.randomUUID().toString());
                JsonObject answer = result(1, "Login successful");
                answer.add("user", user);
                return answer;
            }
        }
        return result(-1, "Invalid user name or password.");
    }

    private static synchronized JsonObject updateDeviceToken(JsonObject request) {
        JsonObject account;
        try {
            account = accounts.get(request.get("entityId").getAsInt());
        } catch (RuntimeException e) {
            account = null;
        }
        if (account == null) {
            return result(-1, "Unknown entity.");
        }
        account.addProperty("notificationToken", text(request, "notificationToken"));
        account.addProperty("deviceId", text(request, "deviceId"));
        return result(1, "Token updated");
    }

    private static JsonObject result(int result, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("message", message);
        return answer;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
