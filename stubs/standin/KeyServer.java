/*
 * Stand-in for the operator's key server, which can't be had here. It answers JSON-RPC
 * get_media_keys POSTs on 127.0.0.1, over http or over https with the key whose certificate ships as
 * src/main/assets/server.crt (server.p12 beside this file holds the key). The answer's result is the
 * keys file that it is given, read anew for each request:
 *   {"keys": {"<name>": {"values": {"1": "<odd key, hex>", "2": "<even key, hex>"}, "size": <bytes>,
 *             "update_period": <seconds>}},
 *    "medialist": [{"protocol": "udp", "daddr": "<group address>", "key": "<name>"}]}
 * Another method, or a keys file that can't be read, gets a JSON-RPC error.
 * Start: java -cp <class path> standin.KeyServer <port> <keys file> [https]
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class KeyServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private KeyServer() {
    }

    public static HttpServer start(int port, Path keysFile, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (https) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = KeyServer.class.getResourceAsStream("server.p12")) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            String answer;
            try {
                JSONObject request = new JSONObject(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
                if (request.optString("method").equals("get_media_keys")) {
                    reply.put("result", new JSONObject(new String(Files.readAllBytes(keysFile), StandardCharsets.UTF_8)));
                } else {
                    reply.put("error", new JSONObject().put("code", -32601).put("message", "Method not found"));
                }
                answer = reply.toString();
            } catch (Exception e) {
                answer = "{\"jsonrpc\": \"2.0\", \"id\": null, \"error\": {\"code\": -32603, \"message\": "
                        + JSONObject.quote(e.toString()) + "}}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        boolean https = args.length > 2 && args[2].equals("https");
        start(Integer.parseInt(args[0]), Paths.get(args[1]), https);
        System.out.println("key server on " + (https ? "https" : "http") + "://127.0.0.1:" + args[0] + "/");
    }
}
