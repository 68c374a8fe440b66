/*
 * Stand-in for the Acme site, which cannot be reached here: its widget pairing page and widget API,
 * over TLS on port 443 of this machine with the certificate in site.p12. From the project root:
 *   java stubs/site/AcmeSite.java [data file, default stubs/site/account.tsv]
 * /app/widget?key=K authorizes K; /api/app-widgets/data?month=YYYY-MM needs an authorized Bearer
 * key and builds the widget JSON from the data file, read on each request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AcmeSite {
    static final Set<String> authorized = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/site/account.tsv");
        char[] password = "acmesite".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("stubs/site/site.p12"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/app/widget", exchange -> {
            String key = query(exchange, "key");
            boolean valid = key.matches("[a-f0-9]{64}");
            if (valid) authorized.add(key);
            send(exchange, valid ? 200 : 400, "text/html", valid
                    ? "<p>Widget collegato: torna alla schermata Home e aggiorna il widget.</p>"
                    : "<p>Chiave non valida.</p>");
        });
        server.createContext("/api/app-widgets/data", exchange -> {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String month = query(exchange, "month");
            if (!authorization.startsWith("Bearer ") || !authorized.contains(authorization.substring(7))) {
                send(exchange, 401, "text/plain", "");
            } else if (!month.matches("[0-9]{4}-[0-9]{2}")) {
                send(exchange, 400, "text/plain", "");
            } else {
                List<String[]> lines = new ArrayList<>();
                try {
                    for (String line : Files.readAllLines(data)) if (!line.startsWith("#") && !line.isBlank()) lines.add(line.split("\t"));
                } catch (IOException exception) {
                    send(exchange, 500, "text/plain", "");
                    return;
                }
                send(exchange, 200, "application/json", widgets(lines, month));
            }
        });
        server.start();
        System.out.println("AcmeSite ready on port 443");
    }

    /** One view per "view" line, each with the items of its kind; events are the month's dated items. */
    static String widgets(List<String[]> lines, String month) {
        StringBuilder views = new StringBuilder();
        List<String> events = new ArrayList<>();
        for (String[] item : lines) {
            if (item[0].equals("item") && item[5].startsWith(month)) events.add("{\"day\":" + q(item[5].substring(0, 10))
                    + ",\"title\":" + q(item[2]) + ",\"color\":" + q(item[4]) + ",\"href\":" + q(item[8]) + "}");
        }
        for (String[] view : lines) {
            if (!view[0].equals("view")) continue;
            List<String> rows = new ArrayList<>();
            for (String[] item : lines) {
                if (item[0].equals("item") && item[1].equals(view[1])) rows.add("{\"title\":" + q(item[2])
                        + ",\"subtitle\":" + q(item[3]) + ",\"color\":" + q(item[4]) + ",\"date\":" + q(item[5])
                        + ",\"allDay\":" + item[6].equals("true") + ",\"count\":" + Integer.parseInt(item[7]) + ",\"href\":" + q(item[8]) + "}");
            }
            int count = view[1].equals("calendar") ? events.size() : rows.size();
            views.append(views.length() == 0 ? "" : ",").append(q(view[1])).append(":{\"title\":").append(q(view[2]))
                    .append(",\"count\":").append(count).append(",\"href\":").append(q(view[3]))
                    .append(",\"rows\":[").append(String.join(",", rows)).append("]}");
        }
        return "{\"views\":{" + views + "},\"events\":[" + String.join(",", events) + "]}";
    }

    static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
