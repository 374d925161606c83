package webportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the web portal that the app talks to, which can't be reached from here. A JDK HTTP
 * server on a free 127.0.0.1 port: it keeps its members, install codes, pages and menus in
 * portal.json beside this file, issues and revokes tokens, and remembers which codes were
 * registered, answering every call from that state.
 */
public class WebPortal {

    private static final String[] SCREEN_SIZES = {"xhdpi", "xxhdpi", "xxxhdpi"};

    private final HttpServer server;
    private final JSONObject data;
    /** Issued and not revoked tokens, each to the member it was issued to. */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** Registered install codes, each to the device that registered it first. */
    private final Map<String, String> registeredCodes = new HashMap<>();

    public static WebPortal start() throws IOException {
        return new WebPortal();
    }

    private WebPortal() throws IOException {
        try {
            data = new JSONObject(new String(read(WebPortal.class.getResourceAsStream("portal.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, ending with a slash, as the app's Define.URL_BASE expects. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            switch (path) {
                case "mobile/init.php":
                    json(exchange, init(body(exchange)));
                    break;
                case "mobile/login.php":
                    json(exchange, login(body(exchange)));
                    break;
                case "mobile/code.php":
                    json(exchange, code(body(exchange)));
                    break;
                case "mobile/proxy.php":
                    proxy(exchange);
                    break;
                case "logout.php":
                    tokens.remove(cookieToken(exchange));
                    html(exchange, 200, "Logged out", "<a href=\"mobile/proxy.php?token=\">Home</a>");
                    break;
                default:
                    if (path.startsWith("icons/")) {
                        icon(exchange, path.split("/"));
                    } else if (data.getJSONObject("pages").has(path)) {
                        String title = data.getJSONObject("pages").getString(path);
                        html(exchange, 200, title, "");
                    } else {
                        html(exchange, 404, "Not found", "");
                    }
            }
        } catch (JSONException e) {
            html(exchange, 400, "Bad request", e.getMessage());
        }
    }

    private JSONObject init(JSONObject request) throws JSONException {
        String screenSize = request.optString("screenSize");
        boolean isLogin = tokens.containsKey(request.optString("token"));
        JSONObject response = new JSONObject()
                .put("isLogin", isLogin)
                .put("menu", menu(isLogin ? "memberMenu" : "guestMenu", screenSize))
                .put("defaultMenu", menu("guestMenu", screenSize));
        return new JSONObject().put("status", true).put("response", response);
    }

    private JSONObject login(JSONObject request) throws JSONException {
        JSONArray members = data.getJSONArray("members");
        JSONObject response = new JSONObject().put("msg", "incorrect");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.getString("username").equals(request.optString("username")) &&
                    member.getString("password").equals(request.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, member);
                JSONObject person = new JSONObject()
                        .put("name", member.getString("name"))
                        .put("family", member.getString("family"))
                        .put("token", token);
                // The app sends no screen size with a login, so the icons come from the middle folder.
                response.put("msg", "success").put("person", person).put("menu", menu("memberMenu", "xxhdpi"));
            }
        }
        return new JSONObject().put("status", true).put("response", response);
    }

    /** 1 for a known code registered now, 0 for one registered before, -1 for an unknown code. */
    private JSONObject code(JSONObject request) throws JSONException {
        String code = request.optString("code");
        int result = -1;
        JSONArray codes = data.getJSONArray("codes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getString(i).equals(code)) {
                result = registeredCodes.containsKey(code) ? 0 : 1;
                if (result == 1) registeredCodes.put(code, request.optString("deviceCode"));
            }
        }
        return new JSONObject().put("status", true).put("response", result);
    }

    private JSONArray menu(String name, String screenSize) throws JSONException {
        JSONArray items = data.getJSONArray(name);
        JSONArray menu = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            menu.put(new JSONObject()
                    .put("title", item.getString("title"))
                    .put("icon", url() + "icons/" + screenSize + "/" + item.getString("icon") + ".png")
                    .put("url", url() + item.getString("page")));
        }
        return menu;
    }

    /** The site's entry page: it keeps the token in a cookie, which logout.php reads back. */
    private void proxy(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String token = query != null && query.startsWith("token=") ? query.substring(6) : "";
        JSONObject member = tokens.get(token);
        String body = "<a href=\"" + url() + "views/index.php\">Home</a>";
        if (member != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "token=" + token + "; Path=/");
            body += " <a href=\"" + url() + "logout.php\">Log out</a>";
        }
        html(exchange, 200, member == null ? "Guest" : "Welcome " + member.optString("name"), body);
    }

    private String cookieToken(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            if (part.trim().startsWith("token=")) return part.trim().substring(6);
        }
        return "";
    }

    private void icon(HttpExchange exchange, String[] parts) throws IOException {
        InputStream png = parts.length == 3 && Arrays.asList(SCREEN_SIZES).contains(parts[1])
                ? WebPortal.class.getResourceAsStream("icons/" + parts[2]) : null;
        if (png == null) {
            html(exchange, 404, "Not found", "");
            return;
        }
        send(exchange, 200, "image/png", read(png));
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, JSONObject reply) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange exchange, int status, String title, String body) throws IOException {
        String page = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        send(exchange, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
