// Stand-in for the app's backend API and the Qiniu upload service (neither can be had here).
// One JDK HTTP server on 127.0.0.1:80 and one HTTPS server on 127.0.0.1:443 answer every host the
// app names (stubs/hosts points them here); requests are routed by method and path only. Each
// request's parameters arrive RSA-encrypted in `secret`, which this stand-in reads with the private
// key in stubs/server/rsa_private.key (its public key is the literal in RsaEncryptor).
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final File DIR = new File(System.getProperty("stub.dir", "stubs"));

    /** One request as the handlers see it. */
    public static class Request {
        public String method;
        public String path;
        /** The parts of the path after a route's fixed prefix ({uuid}, {id}, ...). */
        public List<String> pathArgs = new ArrayList<>();
        /** Parameters read out of `secret`, and plain ones beside it. */
        public Map<String, String> params = new HashMap<>();
        public String authorization = "";
        public byte[] body = new byte[0];
        public String contentType = "";

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The member whose token came in Authorization, or null. */
        public JSONObject member() {
            return Store.memberByAuth(authorization);
        }

        /** The member whose token came in Authorization; refused when there is none. */
        public JSONObject requireMember() {
            JSONObject member = member();
            if (member == null) {
                throw new ApiError(401, "请先登录");
            }
            return member;
        }
    }

    /** An answer with errno != 0. */
    public static class ApiError extends RuntimeException {
        public final int errno;

        public ApiError(int errno, String message) {
            super(message);
            this.errno = errno;
        }
    }

    /** The data and page count of one answer. */
    public static class Result {
        public final Object data;
        public final int totalPages;
        /** Fields the answer's result carries beside data and meta, where a screen reads them there. */
        public final JSONObject beside = new JSONObject();

        public Result(Object data, int totalPages) {
            this.data = data;
            this.totalPages = totalPages;
        }
    }

    /** An answer written as it is (an upload's answer, a stored file), not in the API's envelope. */
    public static class Raw {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Raw(String contentType, byte[] body) {
            this(200, contentType, body);
        }
    }

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static final Map<String, Handler> routes = new HashMap<>();
    private static PrivateKey privateKey;
    private static boolean started;
    private static final AtomicInteger busy = new AtomicInteger();
    /** The paths asked for over plain HTTP, where anyone on the way reads what they carry. */
    public static final List<String> cleartext = new CopyOnWriteArrayList<>();

    /** Registers a handler for "METHOD /path"; a path ending in "/*" takes the rest as arguments. */
    public static void route(String methodAndPath, Handler handler) {
        routes.put(methodAndPath, handler);
    }

    /** Has one API answer as a gateway in trouble does (502 and an HTML page) until resetRoutes. */
    public static void failWithPage(String methodAndPath) {
        route(methodAndPath, request -> new Raw(502, "text/html", "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8)));
    }

    /** Every route back to its own handler. */
    public static void resetRoutes() throws Exception {
        Apis.registerAll();
    }

    /** Starts both servers once per JVM. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        byte[] der = Base64.getMimeDecoder().decode(Files.readAllBytes(new File(DIR, "server/rsa_private.key").toPath()));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        Apis.registerAll();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", exchange -> {
            cleartext.add(exchange.getRequestURI().getPath());
            counted(exchange);
        });
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(DIR, "server/server.jks"))) {
            keyStore.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "stubpass".toCharArray());
        // Robolectric installs Conscrypt as the first security provider, and the JDK's own TLS
        // engine cannot start its first session beside it: take Conscrypt's where it is already
        // there, else start the JDK's at once, before Robolectric installs Conscrypt.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext ssl = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine().getSession();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::counted);
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.start();
        started = true;
    }

    /** How many requests are being answered now. */
    public static int busy() {
        return busy.get();
    }

    private static void counted(HttpExchange exchange) {
        busy.incrementAndGet();
        try {
            exchange(exchange);
        } finally {
            busy.decrementAndGet();
        }
    }

    private static void exchange(HttpExchange exchange) {
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            Request request = read(exchange);
            Handler handler = find(request);
            if (handler == null) {
                status = 404;
                throw new ApiError(404, "no such api: " + request.method + " " + request.path);
            }
            Object value = handler.handle(request);
            if (value instanceof Raw) {
                respond(exchange, (Raw) value);
                return;
            }
            Result result = value instanceof Result ? (Result) value : new Result(value, 1);
            answer.put("errno", 0);
            answer.put("errmsg", "");
            answer.put("result", result.beside
                    .put("data", result.data == null ? JSONObject.NULL : result.data)
                    .put("meta", new JSONObject().put("total_pages", result.totalPages)));
        } catch (ApiError e) {
            answer = error(e.errno, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer = error(500, String.valueOf(e));
        }
        try {
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, Raw raw) {
        try {
            exchange.getResponseHeaders().set("Content-Type", raw.contentType);
            exchange.sendResponseHeaders(raw.status, raw.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(raw.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static JSONObject error(int errno, String message) {
        try {
            return new JSONObject().put("errno", errno).put("errmsg", message).put("result", new JSONObject());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Handler find(Request request) {
        Handler handler = routes.get(request.method + " " + request.path);
        String prefix = request.path;
        List<String> args = new ArrayList<>();
        while (handler == null && prefix.lastIndexOf('/') > 0) {
            int cut = prefix.lastIndexOf('/');
            args.add(0, prefix.substring(cut + 1));
            prefix = prefix.substring(0, cut);
            handler = routes.get(request.method + " " + prefix + "/*");
            if (handler == null && args.size() == 2) {
                // "/v3/member/{uuid}/edit" style: an argument in the middle.
                String rest = request.path.substring(prefix.length() + 1);
                int slash = rest.indexOf('/');
                if (slash > 0) {
                    handler = routes.get(request.method + " " + prefix + "/*" + rest.substring(slash));
                    if (handler != null) {
                        args.set(0, rest.substring(0, slash));
                    }
                }
            }
        }
        if (handler != null) {
            request.pathArgs = args;
        }
        return handler;
    }

    private static Request read(HttpExchange exchange) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod().toUpperCase();
        request.path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        request.authorization = auth == null ? "" : auth;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        request.contentType = type == null ? "" : type;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
        }
        request.body = buffer.toByteArray();
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        if (request.contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        String secret = request.params.remove("secret");
        if (secret != null && secret.length() > 0) {
            parseForm(decrypt(secret), request.params);
        }
        return request;
    }

    /** Reads the `secret` field: Base64 of RSA/ECB/PKCS1 over "name=value&...". */
    public static String decrypt(String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(secret)), StandardCharsets.UTF_8);
    }

    private static void parseForm(String form, Map<String, String> into) throws Exception {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(name, value);
        }
    }

    /** One page of a list: page counts from 1, page_size from the request (10 when absent). */
    public static Result page(Request request, JSONArray all) throws Exception {
        int size = Math.max(1, request.intParam("page_size", 10));
        int page = Math.max(1, request.intParam("page", 1));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) {
            data.put(all.get(i));
        }
        return new Result(data, Math.max(1, (all.length() + size - 1) / size));
    }
}
