/*
 * Stand-in for the sign-status server that AcceptNotification and RejectNotification post to, which
 * can't be had here. Start: java stubs/server/signstatus/SignStatusServer.java 8080
 * It answers POST /ibase/rest/E12ExtService/updateSignStatus with the form fields ACTION_CODE
 * (1 approve, 2 reject), XML_STRING, UUID and DATA_FORMAT, URL-encoded. It records each update by
 * UUID, prints a line, and answers <Root><status>success</status></Root>, a tag a line; an unknown
 * ACTION_CODE, a missing or "null" UUID, an XML_STRING that is not well-formed XML, or a UUID
 * already updated answers status error.
 */
package signstatus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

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
        byte[] body = ("<Root>\n<status>" + update(fields(form)) + "</status>\n</Root>\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> fields(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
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
        String xml = fields.getOrDefault("XML_STRING", "");
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return "error";
        }
        updates.put(uuid, action);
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
