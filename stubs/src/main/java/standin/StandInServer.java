// Stand-in for the outside servers the app's own client code calls (CA service, company lookup, ...): one small HTTP server on loopback, JSON in and out, state in memory.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class StandInServer {

    private static final Map<String, Function<JSONObject, Object>> ROUTES = new ConcurrentHashMap<>();
    private static HttpServer server;

    private StandInServer() {
    }

    /** starts the server once, with every stand-in's routes, and gives its base URL */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            CaStandIn.register();
            CompanyStandIn.register();
            LeqiStandIn.register();
            EtaxStandIn.register();
            LicenceStandIn.register();
            CustomsStandIn.register();
            MailStandIn.register();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** stops the server, so that the process can end */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** points the app's settings (its config rows in the store) at this server */
    public static void configure() {
        String base = start();
        setting("bdm_ca_service", "url", base);
        setting("bdm_open_invoice", "url", base);
        setting("bdm_leqi", "url", base);
        setting("bdm_aws_service", "url", base);
        setting("bdm_license_service", "url", base);
    }

    /** writes one config row (config_type, config_key, config_value) */
    public static void setting(String type, String key, String value) {
        String entity = "invsm_param_configuration";
        for (DynamicObject row : Store.get().query(entity,
            new QFilter("config_type", "=", type).and("config_key", "=", key).toArray())) {
            Store.get().delete(entity, row.getPkValue());
        }
        DynamicObject row = Store.newObject(Metadata.entityType(entity));
        row.set("config_type", type);
        row.set("config_key", key);
        row.set("config_value", value);
        Store.get().save(entity, row);
    }

    public static void route(String path, Function<JSONObject, Object> handler) {
        ROUTES.put(path, handler);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Function<JSONObject, Object> handler = ROUTES.get(exchange.getRequestURI().getPath());
        byte[] out;
        int status = 200;
        boolean page = false;
        if (handler == null) {
            status = 404;
            out = "{\"errorMsg\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            JSONObject request = request(exchange);
            Object result = handler.apply(request);
            page = result instanceof String;
            out = (page ? (String)result : JSON.toJSONString(result)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", (page ? "text/html" : "application/json") + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** the JSON body, with the query parameters added */
    private static JSONObject request(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
        }
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
        JSONObject request = text.startsWith("{") ? JSON.parseObject(text) : new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                request.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return request;
    }

    /** a reply in the services' form: errorCode "0000" with data, or an error code and message */
    public static JSONObject reply(String errorCode, String errorMsg, Object data) {
        JSONObject reply = new JSONObject();
        reply.put("errorCode", errorCode);
        reply.put("errorMsg", errorMsg);
        reply.put("data", data);
        return reply;
    }

    /** points the JVM's HTTP proxy at this server, for clients that call fixed outside URLs; loopback stays direct */
    public static void proxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", start().substring(start().lastIndexOf(':') + 1));
        System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
    }
}
