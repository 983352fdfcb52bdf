// Stand-in for the game's online high-score server, which can't be had here. It runs on this
// machine only: java stubs/HighScoreServer.java PORT
// The game reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT), so the host name in the game's URLs stays as it is.
//   GET /backend/submitscore.asp?game=G&name=N&score=S  keeps each name's best score per game
//   GET /backend/globalhighscore1.asp?game=G&series=S   answers "name-score~~" per entry, best
//                                                       first, then "{" and the count
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HighScoreServer
{
    private final Map<String, Map<String, Integer>> bestByGame = new HashMap<>();

    public static void main(final String[] args) throws IOException {
        final HighScoreServer scores = new HighScoreServer();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/submitscore.asp", exchange -> scores.submit(exchange));
        server.createContext("/backend/globalhighscore1.asp", exchange -> scores.table(exchange));
        server.start();
        System.out.println("high-score stand-in on 127.0.0.1:" + args[0]);
    }

    private synchronized void submit(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = query(exchange);
        final String name = query.get("name");
        int score;
        try {
            score = Integer.parseInt(query.get("score"));
        }
        catch (NumberFormatException ex) {
            score = -1;
        }
        if (name == null || score < 0) {
            this.reply(exchange, 400, "bad request");
            return;
        }
        this.bestByGame.computeIfAbsent(query.get("game"), game -> new HashMap<>()).merge(name, score, Math::max);
        this.reply(exchange, 200, "OK");
    }

    private synchronized void table(final HttpExchange exchange) throws IOException {
        final List<Map.Entry<String, Integer>> entries = new ArrayList<>(
                this.bestByGame.getOrDefault(query(exchange).get("game"), new HashMap<>()).entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        final StringBuilder body = new StringBuilder();
        for (final Map.Entry<String, Integer> entry : entries) {
            body.append(entry.getKey()).append('-').append(entry.getValue()).append("~~");
        }
        this.reply(exchange, 200, body.append('{').append(entries.size()).toString());
    }

    private static Map<String, String> query(final HttpExchange exchange) {
        final Map<String, String> values = new HashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (final String pair : raw.split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
