/*
 * The local API server: a small stand-in for the app's backend, which can't be had here. It serves every
 * path of the app's Retrofit interfaces (com.galdaza.yiim.net.IUserRemoteService, IMessagesRemoteService,
 * INotificationsRemoteService) from an in-memory store (Store.java), seeded from data.json, on this
 * machine only (loopback).
 *
 * Run:   mvn -q -f stubs/server/pom.xml compile exec:java [-Dport=8089]
 * Tests: Server s = Server.start(0); ... s.url() ... s.store().reset(); ... s.stop();
 */

package localapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server {

    public static final int DEFAULT_PORT = 8089;

    /** What a route gets: the caller (null on public routes), path groups, query, JSON body, the exchange. */
    record Call(Store.User me, Matcher path, Map<String, String> query, JsonObject body, HttpExchange exchange) {
        String p(int i) { return path.group(i); }
        String q(String k) { return query.get(k); }
        Integer qi(String k) { return query.containsKey(k) ? Integer.valueOf(query.get(k)) : null; }
    }

    interface Handler { Store.Res handle(Call c) throws IOException; }

    record Route(String method, Pattern path, boolean auth, Handler handler) { }

    private final HttpServer http;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    private Server(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        Store s = store;
        // app and sign-in (no token)
        open("GET", "app/maintenance", c -> s.maintenance());
        open("GET", "app/version/([^/]+)", c -> s.checkVersion(c.p(1)));
        open("POST", "auth/snapchat", c -> s.signIn(c.q("externalId"), null, c.q("country"), c.q("lang")));
        open("POST", "auth/code", c -> s.signIn(null, c.q("code"), c.q("country"), c.q("lang")));
        // uploads: the signed URL points back at this server, whose PUT stores the bytes and GET returns them
        route("GET", "uploads/signed-url", c -> Store.Res.text(
                "http://" + host(c.exchange()) + "/uploads/files/" + (c.q("path") == null ? "" : c.q("path"))));
        open("PUT", "(?:uploads/files|images)/(.+)", c -> {
            s.putFile(c.p(1), c.exchange().getRequestBody().readAllBytes(), c.exchange().getRequestHeaders().getFirst("Content-Type"));
            return Store.Res.ok();
        });
        open("GET", "(?:uploads/files|images)/(.+)", c -> null); // answered as bytes in handle()
        // for tests that run the server in another process
        open("POST", "_test/reset", c -> { s.reset(); return Store.Res.ok(); });
        open("POST", "_test/maintenance", c -> { s.setMaintenance(Boolean.parseBoolean(c.q("value"))); return Store.Res.ok(); });
        open("POST", "_test/version/([^/]+)", c -> { s.setVersionAccepted(c.p(1), Boolean.parseBoolean(c.q("accepted"))); return Store.Res.ok(); });

        route("POST", "auth/logout", c -> s.logout(c.exchange().getRequestHeaders().getFirst("token")));
        // users: literal paths first, then {id}
        route("GET", "users/me", c -> s.me(c.me()));
        route("PATCH", "users/me", c -> s.patchMe(c.me(), c.body()));
        route("DELETE", "users/me", c -> s.deleteAccount(c.me()));
        route("GET", "users/me/blocked", c -> s.blocked(c.me()));
        route("POST", "users/me/contacts/push", c -> s.pushToContacts(c.me()));
        route("POST", "users/me/push-token", c -> s.registerPush(c.me(), c.body()));
        route("POST", "users/contacts/registered", c -> s.contacts(c.me(), c.body()));
        route("GET", "users/suggested", c -> s.suggested(c.me()));
        route("GET", "users/active", c -> s.active(c.me()));
        route("GET", "users/search/(.+)", c -> s.search(c.me(), c.p(1)));
        route("POST", "users/follow", c -> s.followGroup(c.me(), c.body()));
        route("GET", "users/([^/]+)", c -> s.showUser(c.me(), c.p(1)));
        route("DELETE", "users/([^/]+)", c -> s.deleteUser(c.me(), c.p(1)));
        route("POST", "users/([^/]+)/follow", c -> s.follow(c.me(), c.p(1), true));
        route("DELETE", "users/([^/]+)/follow", c -> s.follow(c.me(), c.p(1), false));
        route("POST", "users/([^/]+)/bestfriend", c -> s.bestfriend(c.me(), c.p(1), true));
        route("DELETE", "users/([^/]+)/bestfriend", c -> s.bestfriend(c.me(), c.p(1), false));
        route("POST", "users/([^/]+)/superfollow", c -> s.superFollow(c.me(), c.p(1)));
        route("POST", "users/([^/]+)/block", c -> s.block(c.me(), c.p(1), true));
        route("DELETE", "users/([^/]+)/block", c -> s.block(c.me(), c.p(1), false));
        route("POST", "users/([^/]+)/report", c -> s.report(c.me(), "user", c.p(1), c.body()));
        route("GET", "users/([^/]+)/following", c -> s.followList(c.me(), c.p(1), true));
        route("GET", "users/([^/]+)/followers", c -> s.followList(c.me(), c.p(1), false));
        route("GET", "users/([^/]+)/messages", c -> s.userMessages(c.me(), c.p(1), c.qi("page") == null ? 0 : c.qi("page")));
        route("GET", "users/([^/]+)/posts", c -> s.userPosts(c.me(), c.p(1)));
        route("POST", "users/([^/]+)/view", c -> s.viewed(c.me(), c.p(1)));
        route("POST", "users/([^/]+)/wizz", c -> s.wizz(c.me(), c.p(1)));
        route("POST", "users/([^/]+)/gem", c -> s.gem(c.me(), c.p(1)));
        // messages (questions)
        route("POST", "messages", c -> s.sendMessage(c.me(), c.body(), false));
        route("POST", "messages/reactions", c -> s.sendMessage(c.me(), c.body(), true));
        route("POST", "messages/answer", c -> s.answer(c.me(), c.body()));
        route("POST", "(messages|posts)/comments/report", c -> s.report(c.me(), c.p(1), null, c.body()));
        route("POST", "(messages|posts)/comments/delete", c -> s.deleteComment(c.me(), c.p(1), c.body()));
        route("DELETE", "messages/([^/]+)", c -> s.deleteMessage(c.me(), c.p(1)));
        route("POST", "messages/([^/]+)/report", c -> s.report(c.me(), "message", c.p(1), c.body()));
        route("GET", "messages/([^/]+)/comments", c -> s.messageComments(c.me(), c.p(1)));
        route("POST", "messages/([^/]+)/comments", c -> s.commentMessage(c.me(), c.p(1), c.body()));
        route("POST", "messages/([^/]+)/react", c -> s.react(c.me(), c.p(1), c.body()));
        route("POST", "messages/([^/]+)/reveal", c -> s.reveal(c.me(), c.p(1)));
        route("POST", "messages/([^/]+)/notif", c -> s.toggleMessageNotif(c.me(), c.p(1)));
        route("POST", "messages/([^/]+)/block", c -> s.muteSender(c.me(), c.p(1), true));
        route("DELETE", "messages/([^/]+)/block", c -> s.muteSender(c.me(), c.p(1), false));
        // posts (bucket), articles, interests
        route("GET", "interests", c -> s.interests());
        route("GET", "articles", c -> s.articles(c.me()));
        route("GET", "posts", c -> s.bucket(c.me(), c.q("interest"), c.qi("page")));
        route("POST", "posts", c -> s.post(c.me(), c.body()));
        route("GET", "posts/me", c -> s.userPosts(c.me(), "me"));
        route("DELETE", "posts/([^/]+)", c -> s.deletePost(c.me(), c.p(1)));
        route("POST", "posts/([^/]+)/report", c -> s.report(c.me(), "post", c.p(1), c.body()));
        route("GET", "posts/([^/]+)/comments", c -> s.postComments(c.me(), c.p(1)));
        route("POST", "posts/([^/]+)/comments", c -> s.commentPost(c.me(), c.p(1), c.body()));
        route("POST", "posts/([^/]+)/notif", c -> s.togglePostNotif(c.me(), c.p(1)));
        route("POST", "posts/([^/]+)/share", c -> s.share(c.me(), c.p(1)));
        // notifications
        route("GET", "notifications", c -> s.notifications(c.me()));
        route("GET", "notifications/count", c -> s.notificationCount(c.me()));
        route("DELETE", "notifications/([^/]+)", c -> s.deleteNotification(c.me(), c.p(1)));
        route("POST", "notifications/([^/]+)/report", c -> s.reportNotification(c.me(), c.p(1), c.body()));

        http.createContext("/", this::handle);
    }

    private void route(String method, String path, Handler h) { routes.add(new Route(method, Pattern.compile(path), true, h)); }

    private void open(String method, String path, Handler h) { routes.add(new Route(method, Pattern.compile(path), false, h)); }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null ? h : "localhost:" + ex.getLocalAddress().getPort();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (store.takeEmptyOnce(path)) { ex.sendResponseHeaders(204, -1); return; }
            Store.Res res = null;
            boolean pathKnown = false;
            try {
                for (Route r : routes) {
                    Matcher m = r.path().matcher(path);
                    if (!m.matches()) continue;
                    pathKnown = true;
                    if (!r.method().equals(method)) continue;
                    if (method.equals("GET") && path.matches("(?:uploads/files|images)/.+")) {
                        byte[] bytes = store.file(m.group(1));
                        if (bytes == null) { res = Store.Res.err(404, "No such file"); break; }
                        ex.getResponseHeaders().set("Content-Type", store.fileType(m.group(1)));
                        ex.sendResponseHeaders(200, bytes.length);
                        ex.getResponseBody().write(bytes);
                        return;
                    }
                    Store.User me = null;
                    if (r.auth()) {
                        me = store.caller(ex.getRequestHeaders().getFirst("token"));
                        if (me == null) { res = Store.Res.err(401, "Unknown token"); break; }
                    }
                    JsonObject body = null;
                    if (!method.equals("GET") && !method.equals("PUT")) {
                        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                        JsonElement e = text.isBlank() ? null : JsonParser.parseString(text);
                        body = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                    }
                    res = r.handler().handle(new Call(me, m, query(ex.getRequestURI().getRawQuery()), body, ex));
                    break;
                }
                if (res == null) res = pathKnown ? Store.Res.err(405, "Method not allowed") : Store.Res.err(404, "No route " + path);
            } catch (RuntimeException e) {
                res = Store.Res.err(400, "Bad request: " + e);
            }
            byte[] out = res.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", res.contentType());
            ex.sendResponseHeaders(res.status(), out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        }
    }

    /** Starts a server on localhost (port 0 = any free port) and returns it; stop() ends it. */
    public static Server start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Server s = new Server(http, new Store());
        http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** The base URL, like the app's api_base_url: http://localhost:PORT/ */
    public String url() { return "http://localhost:" + port() + "/"; }

    /** The data, for tests: reset(), setMaintenance(..), setVersionAccepted(..) and a few readers. */
    public Store store() { return store; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        Server s = start(Integer.getInteger("port", DEFAULT_PORT));
        System.out.println("Local API server on " + s.url() + " (seeded admin external id: admin-external-id)");
    }
}
