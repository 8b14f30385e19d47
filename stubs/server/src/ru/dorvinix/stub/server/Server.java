// The stand-in server for https://shop.example (the real one cannot be had). Plain JDK HttpsServer,
// state in memory seeded from seed.json, every answer computed from that state and the request.
// Usage: Server <bind address> <port> <keystore.p12> <seed.json> <release dir>
package ru.dorvinix.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Server {
    /** One endpoint: returns a JSONObject (200 JSON) or a Reply. */
    interface Route { Object handle(Call call) throws Exception; }

    /** A non-JSON or non-200 answer. */
    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    /** Longest prefix wins; a prefix ending in "/" also matches the paths below it. */
    private final Map<String, Route> routes = new TreeMap<>();
    final State state;

    Server(State state) { this.state = state; }

    void route(String prefix, Route route) { routes.put(prefix, route); }

    private Route find(String path) {
        Route best = null; int length = -1;
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            String prefix = entry.getKey();
            boolean match = prefix.endsWith("/") ? path.startsWith(prefix) : path.equals(prefix);
            if (match && prefix.length() > length) { best = entry.getValue(); length = prefix.length(); }
        }
        return best;
    }

    private void serve(HttpExchange exchange) {
        Object answer;
        Call call = null;
        try (InputStream input = exchange.getRequestBody()) {
            call = new Call(exchange, state, input.readAllBytes());
            Route route = find(call.path);
            if (route == null) throw new Call.Fail(404, "Не найдено");
            synchronized (state) { answer = route.handle(call); }
        } catch (Call.Fail fail) {
            JSONObject body = new JSONObject().put("ok", false).put("error", fail.getMessage());
            if (fail.fields != null) body.put("fields", fail.fields);
            answer = new Reply(fail.status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            failure.printStackTrace();
            answer = new Reply(500, "application/json; charset=utf-8",
                new JSONObject().put("ok", false).put("error", "Ошибка сервера").toString().getBytes(StandardCharsets.UTF_8));
        }
        Reply reply = answer instanceof Reply ? (Reply) answer
            : new Reply(200, "application/json; charset=utf-8", String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        try (OutputStream output = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            output.write(reply.body);
        } catch (Exception ignored) {
            // The client went away; nothing to answer.
        }
    }

    public static void main(String[] args) throws Exception {
        String bind = args[0]; int port = Integer.parseInt(args[1]);
        State state = new State(new JSONObject(Files.readString(Path.of(args[3]))), Path.of(args[4]));
        Server server = new Server(state);
        Release.register(server);
        StoredFiles.register(server);
        Auth.register(server);
        Catalog.register(server);
        MapSearch.register(server);
        Chats.register(server);
        Requests.register(server);
        Enquiries.register(server);
        Account.register(server);
        Uploads.register(server);
        Settings.register(server);
        Payments.register(server);
        Profiles.register(server);
        Dogs.register(server);
        Litters.register(server);
        Wishes.register(server);
        Services.register(server);
        Activity.register(server);
        Reviews.register(server);
        Cabinet.register(server);
        Documents.register(server);
        Billing.register(server);
        Invoices.register(server);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(args[2])) { keys.load(input, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, port), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", server::serve);
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.start();
        System.out.println("listening on " + bind + ":" + port);
    }
}
