/*
 * Stand-in for the SDK's log collection server (https://sdk.logs.example/sdk/log/upload), which
 * can't be had here. It serves that path on 127.0.0.1:443 with a self-signed certificate for
 * sdk.logs.example, checks each batch's sign (md5 hex of content + secret) for its one appKey,
 * keeps and prints accepted events one a line, and answers 403 to anything else.
 *
 * On its own: LogServer <keystore> <appKey> <secret>   (keystore password: changeit)
 */
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LogServer {
    public static final String PATH = "/sdk/log/upload";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final String appKey;
    private final String secret;
    private final List<JSONObject> events = new ArrayList<>();
    private int posts;

    public LogServer(String keystore, String appKey, String secret) throws Exception {
        this.appKey = appKey;
        this.secret = secret;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                status = receive(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                status = 400;
            }
        }
        byte[] reply = ("{\"code\":" + (status == 200 ? 0 : status) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Keeps and prints the batch's events if its appKey and sign check out; gives the status. */
    private synchronized int receive(JSONObject body) throws JSONException {
        String content = body.optString("content");
        int status = 403;
        if (appKey.equals(body.optString("appKey")) && md5(content + secret).equals(body.optString("sign"))) {
            JSONArray batch = new JSONArray(content);
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.getJSONObject(i));
                System.out.println(batch.getJSONObject(i));
            }
            status = 200;
        }
        posts++;
        notifyAll();
        return status;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits, at most timeoutMillis, until count POSTs have been answered; returns whether they were. */
    public synchronized boolean awaitPosts(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (posts < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return posts >= count;
    }

    public synchronized int posts() {
        return posts;
    }

    /** The accepted events, oldest first. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new LogServer(args[0], args[1], args[2]);
        System.out.println("Log server stand-in on https://sdk.logs.example" + PATH + " (127.0.0.1:443)");
    }
}
