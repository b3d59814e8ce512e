/*
 * Stand-in for the sign-status server that AcceptNotification and RejectNotification post to, which
 * can't be had here. Start: java stubs/server/signstatus/SignStatusServer.java 8080
 * It answers POST /ibase/rest/E12ExtService/updateSignStatus with the form fields ACTION_CODE
 * (1 approve, 2 reject), XML_STRING, UUID and DATA_FORMAT, sent as the app's HTTPURLConnection
 * sends them (not URL-encoded). It records each update by UUID, prints a line, and answers the one
 * line <Root><status>success</status></Root>; an unknown ACTION_CODE, a missing or "null" UUID, or
 * a UUID already updated answers <Root><status>error</status></Root>.
 */
package signstatus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignStatusServer {

    /** The updates by UUID: "approved" or "rejected". */
    public final Map<String, String> updates = new ConcurrentHashMap<>();
    public final AtomicInteger posts = new AtomicInteger();
    private final HttpServer server;

    public SignStatusServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ibase/rest/E12ExtService/updateSignStatus", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SignStatusServer server = new SignStatusServer(Integer.parseInt(args[0]));
        System.out.println("sign-status server on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        posts.incrementAndGet();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] body = ("<Root><status>" + update(fields(form)) + "</status></Root>\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The values are not URL-encoded, so a field starts only where a known name follows '&'.
    private static Map<String, String> fields(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&(?=(ACTION_CODE|XML_STRING|UUID|DATA_FORMAT)=)")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(field.substring(0, equals), field.substring(equals + 1));
            }
        }
        return fields;
    }

    private synchronized String update(Map<String, String> fields) {
        String action = "1".equals(fields.get("ACTION_CODE")) ? "approved"
                : "2".equals(fields.get("ACTION_CODE")) ? "rejected" : null;
        String uuid = fields.get("UUID");
        if (action == null || uuid == null || uuid.isEmpty() || "null".equals(uuid) || updates.containsKey(uuid)) {
            return "error";
        }
        updates.put(uuid, action);
        String xml = fields.getOrDefault("XML_STRING", "");
        System.out.println(action + " ref_ser=" + value(xml, "ref_ser") + " ref_id=" + value(xml, "ref_id")
                + " line_no=" + value(xml, "line_no") + " user_id=" + value(xml, "user_id")
                + " site_code=" + value(xml, "site_code") + " UUID=" + uuid);
        return "success";
    }

    private static String value(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }
}
