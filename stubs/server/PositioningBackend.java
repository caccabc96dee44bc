/*
 * Stand-in for the positioning SDK's backend (REST, not served by any registry): a small HTTP
 * server on com.sun.net.httpserver that answers the calls the SDK makes to load its data - app
 * registration, root venues, root scope data (beacons, levels, navigation graphs, venues, ...)
 * and crypto v2 keys - from a JSON data file. A request whose Authorization key differs from the
 * file's "authKey" gets 401.
 *
 * usage: java stubs/server/PositioningBackend.java <data.json> [port]   (port 0: any free port)
 * The app's "brinovo_server" setting is then http://<this host>:<port>.
 *
 * Data file: {"authKey": "...", "appRegistration": {...}, "rootVenues": {...},
 *             "rootScopeData": {"<scopeId>": {...}}, "cryptoV2Keys": {...}}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PositioningBackend {

    private static final String REST = "/backspin-backend/rest/v2/";
    private static final Pattern REGISTRATION = Pattern.compile("appregistration/android/[^/]+");
    private static final Pattern ROOT_VENUES = Pattern.compile("(\\d+)/(\\d+)/android/rootvenues/[^/]+");
    private static final Pattern ROOT_SCOPE_DATA = Pattern.compile("(\\d+)/(\\d+)/android/rootscopedata/(\\d+)/[^/]+");
    private static final Pattern CRYPTO_KEYS = Pattern.compile("(\\d+)/(\\d+)/android/accounts/(\\d+)/cryptov2keys");

    private final Map<String, String> data;
    private final Map<String, String> rootScopeData;
    private final String authKey;

    PositioningBackend(String json) {
        data = members(json);
        rootScopeData = members(data.getOrDefault("rootScopeData", "{}"));
        authKey = normalize(unquote(data.getOrDefault("authKey", "\"\"")));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java PositioningBackend.java <data.json> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        HttpServer server = start(Files.readString(Path.of(args[0])), port);
        System.out.println("positioning backend listening on port " + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 and all other interfaces of this machine. */
    public static HttpServer start(String json, int port) throws IOException {
        PositioningBackend backend = new PositioningBackend(json);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        exchange.getRequestBody().readAllBytes();
        System.out.println(method + " " + exchange.getRequestURI());
        if (!path.startsWith(REST)) {
            reply(exchange, 404, "{}");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !normalize(auth).equals(authKey)) {
            reply(exchange, 401, "{}");
            return;
        }
        String call = path.substring(REST.length());
        Matcher m;
        if (method.equals("POST") && REGISTRATION.matcher(call).matches()) {
            answer(exchange, data.get("appRegistration"));
        } else if (method.equals("GET") && ROOT_VENUES.matcher(call).matches()) {
            answer(exchange, data.get("rootVenues"));
        } else if (method.equals("GET") && (m = ROOT_SCOPE_DATA.matcher(call)).matches()) {
            answer(exchange, rootScopeData.get(m.group(3)));
        } else if (method.equals("GET") && CRYPTO_KEYS.matcher(call).matches()) {
            answer(exchange, data.get("cryptoV2Keys"));
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        if (json == null) {
            reply(exchange, 404, "{}");
        } else {
            reply(exchange, 200, json);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The key alone: without a leading "Basic" and without trailing '=' padding. */
    static String normalize(String key) {
        String k = key.trim();
        if (k.regionMatches(true, 0, "basic", 0, 5)) {
            k = k.substring(5).trim();
        }
        while (k.endsWith("=")) {
            k = k.substring(0, k.length() - 1);
        }
        return k;
    }

    private static String unquote(String json) {
        return json.substring(1, json.length() - 1);
    }

    /** The members of a JSON object, each as its raw JSON text. */
    static Map<String, String> members(String json) {
        Map<String, String> result = new LinkedHashMap<>();
        int[] pos = {skipSpace(json, 0)};
        expect(json, pos, '{');
        while (true) {
            pos[0] = skipSpace(json, pos[0]);
            if (json.charAt(pos[0]) == '}') {
                return result;
            }
            int keyStart = pos[0];
            skipValue(json, pos);
            String key = unquote(json.substring(keyStart, pos[0]));
            pos[0] = skipSpace(json, pos[0]);
            expect(json, pos, ':');
            pos[0] = skipSpace(json, pos[0]);
            int valueStart = pos[0];
            skipValue(json, pos);
            result.put(key, json.substring(valueStart, pos[0]));
            pos[0] = skipSpace(json, pos[0]);
            if (json.charAt(pos[0]) == ',') {
                pos[0]++;
            }
        }
    }

    private static void expect(String json, int[] pos, char c) {
        if (json.charAt(pos[0]) != c) {
            throw new IllegalArgumentException("'" + c + "' expected at " + pos[0]);
        }
        pos[0]++;
    }

    private static int skipSpace(String json, int i) {
        while (Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }

    /** Moves pos past one JSON value: a string, an object, an array or a literal. */
    private static void skipValue(String json, int[] pos) {
        int i = pos[0];
        char c = json.charAt(i);
        if (c == '"') {
            i++;
            while (json.charAt(i) != '"') {
                i += json.charAt(i) == '\\' ? 2 : 1;
            }
            pos[0] = i + 1;
        } else if (c == '{' || c == '[') {
            int depth = 0;
            do {
                c = json.charAt(i);
                if (c == '"') {
                    pos[0] = i;
                    skipValue(json, pos);
                    i = pos[0];
                    continue;
                }
                if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    depth--;
                }
                i++;
            } while (depth > 0);
            pos[0] = i;
        } else {
            while (i < json.length() && ",}] \t\r\n".indexOf(json.charAt(i)) < 0) {
                i++;
            }
            pos[0] = i;
        }
    }
}
