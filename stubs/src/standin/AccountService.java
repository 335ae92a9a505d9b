// Stand-in for the account service the app signs in to: sign-in, the
// account's hosts, achievements and their updates, progress, purchase record and pro time left, and the
// web register page. Plain HTTP (com.sun.net.httpserver); accounts come from a JSON data file and
// changes are kept in memory. Run: standin.AccountService <port> <dataFile>, then start the app with
// -Dremotr.service.url=http://<this machine>:<port>.
//   POST /login {Email, Password, Mac} -> {token} or {error: bad_input|invalid_email|account_not_exists|invalid_pass}
//   GET /streamers?Token=..  -> the account's hosts          GET /achievements?Token=.. -> achievements with CurrentPoints
//   GET /progress?Token=..   -> {Coins, UnlockedAchievements, TotalAchievements, ProSecondsLeft}
//   POST /achievement_update {Token, Identifier} -> {Identifier, CurrentPoints}, one point more
//   POST /buy {Token, OrderId, ProductId, PurchaseToken, PurchaseTime} -> records it (30 days of pro), answers as /progress
//   GET/POST /register (form: email, password) -> 302 to /registered#token=..&email=<base64>; /account/password: reset form
// An unknown token answers 401. Data file: {"achievements": [{Identifier, Title, TriggerDescription, RequiredPoints,
// Coins}], "accounts": [{email, password, hosts: [Device JSON], achievements: {Identifier: points}, purchase: {PurchaseTime}}]}
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AccountService implements HttpHandler {
    private final JSONObject data;
    private final HttpServer server;

    public AccountService(InetSocketAddress address, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(address, 0);
        server.createContext("/", this);
    }

    public static void main(String[] args) throws Exception {
        new AccountService(new InetSocketAddress(Integer.parseInt(args[0])), args[1]).start();
        System.out.println("Account service on port " + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = exchange.getRequestMethod().equals("POST");
        System.out.println(exchange.getRequestMethod() + " " + path);
        try {
            if (path.equals("/register") || path.equals("/registered") || path.equals("/account/password")) {
                page(exchange, path, form(post ? body : null));
                return;
            }
            JSONObject in = post ? new JSONObject(body) : new JSONObject(form(exchange.getRequestURI().getRawQuery()));
            JSONObject account = find("token", in.optString("Token"));
            Object answer = path.equals("/login") ? login(in.optString("Email"), in.optString("Password"))
                    : account == null ? null : answer(path, account, in);
            send(exchange, answer != null ? 200 : account == null ? 401 : 404, "application/json", String.valueOf(answer));
        } catch (JSONException e) {
            send(exchange, 400, "application/json", "{\"error\":\"bad_input\"}");
        }
    }

    private JSONObject login(String email, String password) throws JSONException {
        JSONObject account = find("email", email);
        String error = email.isEmpty() || password.isEmpty() ? "bad_input" : !email.contains("@") ? "invalid_email"
                : account == null ? "account_not_exists" : !account.getString("password").equals(password) ? "invalid_pass" : null;
        return error != null ? new JSONObject().put("error", error) : new JSONObject().put("token", token(account));
    }

    private Object answer(String path, JSONObject account, JSONObject in) throws JSONException {
        JSONObject points = account.getJSONObject("achievements");
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
            case "/streamers":
                return account.getJSONArray("hosts");
            case "/achievements":
                return achievements(points);
            case "/achievement_update":
                String id = in.getString("Identifier");
                points.put(id, points.optInt(id) + 1);
                return new JSONObject().put("Identifier", id).put("CurrentPoints", points.getInt(id));
            case "/buy":
                account.put("purchase", in.put("PurchaseTime", in.optLong("PurchaseTime") > 0 ? in.getLong("PurchaseTime") : now));
                // the progress answer follows
            case "/progress":
                JSONArray list = achievements(points);
                int coins = 0, unlocked = 0;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject achievement = list.getJSONObject(i);
                    if (achievement.getInt("CurrentPoints") >= achievement.getInt("RequiredPoints")) {
                        coins += achievement.getInt("Coins");
                        unlocked++;
                    }
                }
                JSONObject purchase = account.optJSONObject("purchase");
                long proEnd = purchase == null ? 0 : purchase.getLong("PurchaseTime") + 30 * 86400;
                return new JSONObject().put("Coins", coins).put("UnlockedAchievements", unlocked)
                        .put("TotalAchievements", list.length()).put("ProSecondsLeft", Math.max(0, proEnd - now));
            default:
                return null;
        }
    }

    private JSONArray achievements(JSONObject points) throws JSONException {
        JSONArray all = data.getJSONArray("achievements"), list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject achievement = new JSONObject(all.getJSONObject(i).toString());
            list.put(achievement.put("CurrentPoints", points.optInt(achievement.getString("Identifier"))));
        }
        return list;
    }

    private void page(HttpExchange exchange, String path, Map<String, String> form) throws IOException, JSONException {
        String email = form.getOrDefault("email", ""), password = form.getOrDefault("password", "");
        String text = "<p>Registered. You are signed in.</p>";
        if (path.equals("/register")) {
            if (!email.isEmpty() && !password.isEmpty() && find("email", email) == null) {
                JSONObject account = new JSONObject().put("email", email).put("password", password)
                        .put("hosts", new JSONArray()).put("achievements", new JSONObject());
                data.getJSONArray("accounts").put(account);
                String base64 = Base64.getEncoder().encodeToString(email.getBytes(StandardCharsets.UTF_8));
                exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/registered#token=" + token(account) + "&email=" + URLEncoder.encode(base64, "UTF-8"));
                send(exchange, 302, "text/html", "");
                return;
            }
            text = (form.isEmpty() ? "" : "<p>This email has an account already, or a field is empty.</p>")
                    + "<form method=\"post\">Email <input name=\"email\" type=\"email\"> Password <input name=\"password\""
                    + " type=\"password\"> <input type=\"submit\" value=\"Register\"></form>";
        } else if (path.equals("/account/password")) {
            text = form.isEmpty() ? "<form method=\"post\">Email <input name=\"email\" type=\"email\"> <input type=\"submit\""
                    + " value=\"Reset password\"></form>" : find("email", email) != null
                    ? "<p>A reset link was sent to this email.</p>" : "<p>No account with this email.</p>";
        }
        send(exchange, 200, "text/html", "<html><body>" + text + "</body></html>");
    }

    private JSONObject find(String key, String value) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (value.equalsIgnoreCase(key.equals("token") ? token(account) : account.getString(key))) {
                return account;
            }
        }
        return null;
    }

    /** The same account always gets the same token, so a stored token outlives a restart. */
    private static String token(JSONObject account) throws JSONException {
        String key = account.getString("email") + ":" + account.getString("password");
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] parts = pair.split("=", 2);
            map.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
