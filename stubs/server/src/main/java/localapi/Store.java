// Part of the local API server, the stand-in for the app's backend (which can't be had here): its data and rules. See Server.java.
package localapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * The in-memory data of the local API server (see Server.java) and the rules of the app's backend
 * that the app relies on. JSON field names are the Kotlin property names of the app's models
 * (com.galdaza.yiim.model). Every public method runs under the store's lock.
 */
public class Store {

    /** An answer: HTTP status and JSON (or plain text) body. */
    public record Res(int status, String body, String contentType) {
        static Res json(int status, JsonElement body) { return new Res(status, body.toString(), "application/json"); }
        static Res ok(JsonElement body) { return json(200, body); }
        static Res ok() { return json(200, new JsonObject()); }
        static Res err(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("errorMessage", "[" + status + "] " + message);
            return json(status, o);
        }
        static Res text(String body) { return new Res(200, body, "text/plain; charset=utf-8"); }
    }

    static final int PAGE = 20;

    static class User {
        String id, externalId, phone, username, fullname, photo, thumbnail, age, region, bio, parrain, pushToken, platform;
        String placeID, placeName, placeLocality, placeCountry;
        List<String> photos = new ArrayList<>(), notificationsEnabled = new ArrayList<>();
        boolean admin, modo, certified, isPrivate, bisounours, banned, didShare, acceptContact;
        int revealCount, giftsCount, viewCount, streaks;
        long lastActive;
        final Set<String> following = new LinkedHashSet<>(), bestfriends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(),
                superFollowing = new LinkedHashSet<>(), mutedSenders = new HashSet<>(), viewedBy = new HashSet<>(),
                gaveGemTo = new HashSet<>(), contactPhones = new LinkedHashSet<>();
    }

    static class Comment {
        String id, text, sticker, createdBy, createdAt;
        boolean anonymous;
        JsonArray tagged = new JsonArray();
    }

    static class Message {
        String id, from, to, text, answer, createdAt, updatedAt, source, type, reactionsCsv;
        boolean anonymous, isPrivate, onlyBestfriends, revealed, answered;
        final List<Comment> comments = new ArrayList<>();
        final Map<String, LinkedHashSet<String>> reactions = new LinkedHashMap<>();
        final Set<String> notifOff = new HashSet<>();
    }

    static class Post {
        String id, creator, text, photo, sticker, interest, createdAt, updatedAt;
        JsonObject article; // set for the articles of the data file
        JsonArray tagged = new JsonArray();
        int shareCount;
        final Set<String> sharedBy = new HashSet<>(), notifOn = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static class Notif {
        String id, to, kind, from, messageId, postId, text, createdAt;
        boolean anonymous, view;
    }

    private final Gson gson = new Gson();
    private JsonObject data;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final List<Notif> notifs = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private boolean maintenance;
    private final Set<String> acceptedVersions = new HashSet<>();
    private long seq;

    public Store() { reset(); }

    /** Back to the seeded state: the users, interests and articles of data.json, nothing else. */
    public synchronized void reset() {
        users.clear(); tokens.clear(); messages.clear(); posts.clear(); notifs.clear(); reports.clear();
        files.clear(); fileTypes.clear();
        maintenance = false;
        acceptedVersions.clear();
        acceptedVersions.add("3.1.0");
        seq = 0;
        try (var in = new InputStreamReader(Objects.requireNonNull(Store.class.getResourceAsStream("/data.json")), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("data.json", e);
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = str(o, "_id"); u.externalId = str(o, "externalId"); u.username = str(o, "username");
            u.fullname = str(o, "fullname"); u.bio = str(o, "bio");
            u.admin = bool(o, "is_admin"); u.modo = bool(o, "is_modo"); u.certified = bool(o, "is_certified");
            users.put(u.id, u);
        }
        for (JsonElement e : data.getAsJsonArray("articles")) {
            JsonObject o = e.getAsJsonObject();
            Post p = new Post();
            p.id = str(o, "_id"); p.text = str(o, "text"); p.photo = str(o, "photo"); p.creator = str(o, "created_by");
            p.createdAt = p.updatedAt = str(o, "created_at");
            p.article = o;
            posts.put(p.id, p);
        }
    }

    public synchronized void setMaintenance(boolean on) { maintenance = on; }

    public synchronized void setVersionAccepted(String version, boolean accepted) {
        if (accepted) acceptedVersions.add(version); else acceptedVersions.remove(version);
    }

    private String emptyOncePath;

    /** For tests: the next request on this path (e.g. "users/me") gets a 204 without a body. */
    public synchronized void answerEmptyOnce(String path) { emptyOncePath = path; }

    synchronized boolean takeEmptyOnce(String path) {
        if (!path.equals(emptyOncePath)) return false;
        emptyOncePath = null;
        return true;
    }

    // ----------------------------------------------------------------------------------- helpers

    private String newId() {
        // 24 hex digits, like the ids of the real backend
        return String.format("%08x%016x", 0x10000000 + new Random().nextInt(0x0fffffff), ++seq);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    private static List<String> strings(JsonObject o, String k) {
        List<String> l = new ArrayList<>();
        if (o != null && o.has(k) && o.get(k).isJsonArray())
            for (JsonElement e : o.getAsJsonArray(k)) if (!e.isJsonNull()) l.add(e.getAsString());
        return l;
    }

    private static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }

    private static <T> List<T> page(List<T> l, int page) {
        int from = Math.min(l.size(), page * PAGE);
        return l.subList(from, Math.min(l.size(), from + PAGE));
    }

    private void notify(String to, String kind, String from, String messageId, String postId, boolean anonymous) {
        if (to == null || to.equals(from) || !users.containsKey(to)) return;
        User target = users.get(to);
        if (from != null && target.blocked.contains(from)) return;
        Notif n = new Notif();
        n.id = newId(); n.to = to; n.kind = kind; n.from = from; n.messageId = messageId; n.postId = postId;
        n.anonymous = anonymous; n.createdAt = now();
        notifs.add(0, n);
    }

    /** The caller of an authenticated request, or null (then the answer is 401). */
    public synchronized User caller(String token) {
        String id = token == null ? null : tokens.get(token);
        User u = id == null ? null : users.get(id);
        if (u == null || u.banned) return null;
        u.lastActive = System.currentTimeMillis();
        return u;
    }

    // ------------------------------------------------------------------------------------- JSON

    /** A user as `viewer` sees it (User.kt); `full` adds the lists that only the owner's own profile needs. */
    JsonObject userJson(User u, User viewer, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", u.id);
        o.addProperty("photo", u.photo);
        o.add("photos", gson.toJsonTree(u.photos));
        o.addProperty("thumbnail", u.thumbnail);
        o.addProperty("fullname", u.fullname);
        o.addProperty("username", u.username);
        o.addProperty("messages_count", (int) messages.values().stream().filter(m -> m.to.equals(u.id) && m.answered).count());
        o.addProperty("streaks_count", u.streaks);
        o.addProperty("gifts_count", u.giftsCount);
        o.addProperty("view_count", u.viewCount);
        o.addProperty("filleuls", (int) users.values().stream().filter(x -> u.username != null && u.username.equals(x.parrain)).count());
        o.addProperty("total_following", u.following.size());
        o.addProperty("total_followers", (int) users.values().stream().filter(x -> x.following.contains(u.id)).count());
        o.addProperty("is_certified", u.certified);
        o.addProperty("age", u.age);
        o.addProperty("is_following", viewer != null && viewer.following.contains(u.id));
        o.addProperty("is_followed", viewer != null && u.following.contains(viewer.id));
        o.addProperty("is_blocked", viewer != null && viewer.blocked.contains(u.id));
        o.addProperty("notif_enabled", viewer != null && viewer.superFollowing.contains(u.id));
        o.addProperty("is_admin", u.admin);
        o.addProperty("is_modo", u.modo);
        o.addProperty("is_bisounours", u.bisounours);
        o.addProperty("is_private", u.isPrivate);
        o.addProperty("today_answers_count", 0);
        o.addProperty("region", u.region);
        o.addProperty("bio", u.bio);
        o.addProperty("reveal_count", u.revealCount);
        o.addProperty("gave_gift", viewer != null && viewer.gaveGemTo.contains(u.id));
        o.add("notifications_enabled", gson.toJsonTree(u.notificationsEnabled));
        o.addProperty("is_user_old", false);
        o.addProperty("popularity", (double) u.viewCount);
        o.addProperty("externalId", viewer == u ? u.externalId : null);
        if (u.placeID != null || u.placeName != null) {
            JsonObject place = new JsonObject();
            place.addProperty("placeID", u.placeID); place.addProperty("placeName", u.placeName);
            place.addProperty("placeLocality", u.placeLocality); place.addProperty("placeCountry", u.placeCountry);
            o.add("place", place);
        }
        JsonArray bf = new JsonArray(), sent = new JsonArray();
        if (full) {
            for (String id : u.bestfriends) if (users.containsKey(id)) bf.add(userJson(users.get(id), u, false));
            messages.values().stream().filter(m -> m.from.equals(u.id)).map(m -> m.to).distinct().forEach(sent::add);
        }
        o.add("bestfriends", bf);
        o.add("message_already_send_to", sent);
        return o;
    }

    private JsonElement userOrNull(String id, User viewer) {
        User u = id == null ? null : users.get(id);
        return u == null ? JsonNull.INSTANCE : userJson(u, viewer, false);
    }

    private JsonArray tagsOf(JsonObject body) {
        JsonArray a = new JsonArray();
        if (body != null && body.has("tagged_users") && body.get("tagged_users").isJsonArray())
            for (JsonElement e : body.getAsJsonArray("tagged_users")) if (e.isJsonObject()) a.add(e);
        return a;
    }

    private JsonObject commentJson(Comment c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", c.id);
        o.addProperty("text", c.text);
        o.addProperty("sticker", c.sticker);
        o.add("created_by", c.anonymous && (viewer == null || !viewer.id.equals(c.createdBy)) ? JsonNull.INSTANCE : userOrNull(c.createdBy, viewer));
        o.addProperty("created_at", c.createdAt);
        o.addProperty("is_anonymous", c.anonymous);
        o.add("tagged_users", c.tagged);
        return o;
    }

    /** A question (FeedMessage.kt); the author of an anonymous one shows only to the author or once revealed. */
    JsonObject messageJson(Message m, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", m.id);
        o.addProperty("text", m.text);
        o.add("created_for", userOrNull(m.to, viewer));
        boolean hidden = m.anonymous && !m.revealed && (viewer == null || !viewer.id.equals(m.from));
        o.add("created_by", hidden ? JsonNull.INSTANCE : userOrNull(m.from, viewer));
        o.addProperty("created_at", m.createdAt);
        o.addProperty("updated_at", m.updatedAt);
        o.addProperty("is_anonymous", m.anonymous);
        o.addProperty("answer", m.answer);
        o.addProperty("comments_count", m.comments.size());
        o.addProperty("is_web", false);
        o.addProperty("is_post", m.answered);
        o.addProperty("source", m.source);
        o.addProperty("is_reveal", m.revealed);
        o.addProperty("is_protected", false);
        o.addProperty("is_private", m.isPrivate);
        o.addProperty("is_only_bestfriends", m.onlyBestfriends);
        o.add("photo", JsonNull.INSTANCE);
        o.add("thumbnail", JsonNull.INSTANCE);
        o.addProperty("notif_enabled", viewer != null && !m.notifOff.contains(viewer.id));
        o.addProperty("type", m.type);
        JsonArray reactions = new JsonArray(), mine = new JsonArray();
        JsonElement byUser = JsonNull.INSTANCE;
        int total = 0;
        for (var e : m.reactions.entrySet()) {
            JsonObject r = new JsonObject();
            r.add("users", gson.toJsonTree(e.getValue()));
            r.addProperty("_id", e.getKey());
            r.addProperty("name", e.getKey());
            r.addProperty("count", e.getValue().size());
            reactions.add(r);
            total += e.getValue().size();
            if (viewer != null && e.getValue().contains(viewer.id)) { mine.add(e.getKey()); byUser = r; }
        }
        o.add("reactions", reactions);
        o.addProperty("reactions_count", total);
        o.add("userHasReacted", mine);
        o.add("reaction_by_user", byUser);
        return o;
    }

    /** A post or an article (BucketMessage.kt). */
    JsonObject postJson(Post p, User viewer) {
        JsonObject o = new JsonObject();
        JsonObject a = p.article;
        o.addProperty("_id", p.id);
        o.addProperty("text", p.text);
        o.add("created_by", userOrNull(p.creator, viewer));
        o.addProperty("created_at", p.createdAt);
        o.addProperty("updated_at", p.updatedAt);
        o.add("age", JsonNull.INSTANCE);
        o.addProperty("comments_count", p.comments.size());
        o.addProperty("share_count", p.shareCount);
        o.addProperty("photo", p.photo);
        o.addProperty("sticker", p.sticker);
        o.addProperty("interest", p.interest);
        o.addProperty("is_pin", false);
        o.addProperty("notif_enabled", viewer != null && p.notifOn.contains(viewer.id));
        for (String k : new String[]{"link", "logo", "name", "category", "article_created_by"})
            o.addProperty(k, a == null || str(a, k) == null ? "" : str(a, k));
        o.add("tagged_users", p.tagged);
        return o;
    }

    JsonObject notifJson(Notif n, User viewer) {
        JsonObject o = new JsonObject();
        Message m = n.messageId == null ? null : messages.get(n.messageId);
        Post p = n.postId == null ? null : posts.get(n.postId);
        boolean hidden = n.anonymous && (m == null || !m.revealed);
        o.addProperty("_id", n.id);
        o.addProperty("kind", n.kind);
        o.add("created_by", hidden ? JsonNull.INSTANCE : userOrNull(n.from, viewer));
        o.addProperty("created_at", n.createdAt);
        o.addProperty("is_view", n.view);
        o.addProperty("text", n.text);
        o.add("message", m == null ? JsonNull.INSTANCE : messageJson(m, viewer));
        o.add("post", p == null ? JsonNull.INSTANCE : postJson(p, viewer));
        o.addProperty("is_anonymous", n.anonymous);
        return o;
    }

    private <T> JsonArray array(Collection<T> items, java.util.function.Function<T, JsonElement> f) {
        JsonArray a = new JsonArray();
        for (T t : items) a.add(f.apply(t));
        return a;
    }

    private User visibleUser(String id, User viewer) {
        User u = "me".equals(id) ? viewer : users.get(id);
        return u == null || u.banned ? null : u;
    }

    // ------------------------------------------------------------------------------- app & auth

    public synchronized Res maintenance() { return Res.ok(gson.toJsonTree(maintenance)); }

    public synchronized Res checkVersion(String version) { return Res.ok(gson.toJsonTree(acceptedVersions.contains(version))); }

    /** getToken / getTokenCode: finds or creates the user; a banned one gets 400 and no token. */
    public synchronized Res signIn(String externalId, String code, String country, String lang) {
        if ((externalId == null || externalId.isEmpty()) && (code == null || code.isEmpty()))
            return Res.err(400, "Missing externalId or code");
        User u = null;
        for (User x : users.values())
            if (externalId != null ? externalId.equals(x.externalId) : code.equals(x.phone)) { u = x; break; }
        if (u != null && u.banned) return Res.err(400, "Banned: " + (u.username == null ? "" : u.username));
        if (u == null) {
            u = new User();
            u.id = newId();
            if (externalId != null) u.externalId = externalId;
            // The stand-in has no Account Kit: the authorization code stands for the phone number it was issued for.
            else u.phone = code;
            u.region = country;
            users.put(u.id, u);
            if (u.phone != null)
                for (User x : users.values())
                    if (x != u && x.contactPhones.contains(digits(u.phone))) notify(x.id, "CONTACT_JOINED", u.id, null, null, false);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        u.lastActive = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.add("errorMessage", JsonNull.INSTANCE);
        o.addProperty("token", token);
        o.add("user", userJson(u, u, true));
        return Res.ok(o);
    }

    public synchronized Res logout(String token) { tokens.remove(token); return Res.ok(); }

    public synchronized Res deleteAccount(User me) {
        users.remove(me.id);
        tokens.values().removeIf(me.id::equals);
        messages.values().removeIf(m -> m.from.equals(me.id) || m.to.equals(me.id));
        posts.values().removeIf(p -> me.id.equals(p.creator));
        notifs.removeIf(n -> me.id.equals(n.to) || me.id.equals(n.from));
        for (User x : users.values()) {
            x.following.remove(me.id); x.bestfriends.remove(me.id); x.blocked.remove(me.id); x.superFollowing.remove(me.id);
        }
        return Res.ok();
    }

    // ------------------------------------------------------------------------------------ users

    public synchronized Res me(User me) { return Res.ok(userJson(me, me, true)); }

    public synchronized Res showUser(User me, String id) {
        User u = visibleUser(id, me);
        return u == null ? Res.err(404, "User not found") : Res.ok(userJson(u, me, u == me));
    }

    /** PATCH users/me: only the fields sent change; reveal_count adds the purchased pack. */
    public synchronized Res patchMe(User me, JsonObject b) {
        String username = str(b, "username");
        if (username != null) {
            for (User x : users.values())
                if (x != me && username.equalsIgnoreCase(x.username)) return Res.err(409, "Username already used");
            me.username = username;
        }
        String externalId = str(b, "externalId");
        if (externalId != null) {
            for (User x : users.values())
                if (x != me && externalId.equals(x.externalId)) return Res.err(409, "externalId already linked");
            me.externalId = externalId;
        }
        if (str(b, "fullname") != null) me.fullname = str(b, "fullname");
        if (str(b, "photo") != null) me.photo = str(b, "photo");
        if (b.has("photos") && b.get("photos").isJsonArray()) me.photos = strings(b, "photos");
        if (str(b, "thumbnail") != null) me.thumbnail = str(b, "thumbnail");
        if (str(b, "age") != null) me.age = str(b, "age");
        if (str(b, "region") != null) me.region = str(b, "region");
        if (str(b, "bio") != null) me.bio = str(b, "bio");
        if (str(b, "is_bisounours") != null) me.bisounours = bool(b, "is_bisounours");
        if (str(b, "is_private") != null) me.isPrivate = bool(b, "is_private");
        if (str(b, "did_share") != null) me.didShare = bool(b, "did_share");
        if (str(b, "accept_contact") != null) me.acceptContact = bool(b, "accept_contact");
        if (str(b, "placeID") != null) me.placeID = str(b, "placeID");
        if (str(b, "placeName") != null) me.placeName = str(b, "placeName");
        if (str(b, "placeLocality") != null) me.placeLocality = str(b, "placeLocality");
        if (str(b, "placeCountry") != null) me.placeCountry = str(b, "placeCountry");
        if (b.has("notifications_enabled") && b.get("notifications_enabled").isJsonArray())
            me.notificationsEnabled = strings(b, "notifications_enabled");
        if (str(b, "reveal_count") != null) me.revealCount += b.get("reveal_count").getAsInt();
        if (str(b, "parrain") != null && me.parrain == null) me.parrain = str(b, "parrain");
        return Res.ok(userJson(me, me, true));
    }

    public synchronized Res registerPush(User me, JsonObject b) {
        me.pushToken = str(b, "push_token");
        me.platform = str(b, "platform");
        return Res.ok();
    }

    public synchronized Res suggested(User me) {
        List<User> l = new ArrayList<>();
        for (User u : users.values())
            if (u != me && !u.banned && u.username != null && !me.following.contains(u.id) && !me.blocked.contains(u.id) && !u.blocked.contains(me.id))
                l.add(u);
        l.sort(Comparator.comparingLong(u -> -users.values().stream().filter(x -> x.following.contains(u.id)).count()));
        return Res.ok(array(page(l, 0), u -> userJson(u, me, false)));
    }

    /** One user by username: exact match first, then the first one that starts with the query; 404 if none. */
    public synchronized Res search(User me, String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        User found = null;
        for (User u : users.values())
            if (!u.banned && u.username != null && u.username.toLowerCase(Locale.ROOT).equals(q)) { found = u; break; }
        if (found == null)
            for (User u : users.values())
                if (!u.banned && u.username != null && !q.isEmpty() && u.username.toLowerCase(Locale.ROOT).startsWith(q)) { found = u; break; }
        return found == null ? Res.err(404, "No user") : Res.ok(userJson(found, me, false));
    }

    public synchronized Res active(User me) {
        long t = System.currentTimeMillis();
        JsonArray active = new JsonArray(), recent = new JsonArray();
        for (String id : me.following) {
            User u = users.get(id);
            if (u == null || u.banned || u.lastActive == 0) continue;
            if (t - u.lastActive < 10 * 60_000L) active.add(userJson(u, me, false));
            else if (t - u.lastActive < 24 * 3600_000L) recent.add(userJson(u, me, false));
        }
        JsonObject o = new JsonObject();
        o.add("active_users", active);
        o.add("recently_active_users", recent);
        return Res.ok(o);
    }

    /** The registered users among the caller's phone contacts; the contacts are kept for CONTACT_JOINED. */
    public synchronized Res contacts(User me, JsonObject b) {
        Set<String> phones = new LinkedHashSet<>();
        if (b.has("contacts") && b.get("contacts").isJsonArray())
            for (JsonElement e : b.getAsJsonArray("contacts"))
                if (e.isJsonObject() && !digits(str(e.getAsJsonObject(), "phone")).isEmpty()) phones.add(digits(str(e.getAsJsonObject(), "phone")));
        me.contactPhones.addAll(phones);
        JsonArray a = new JsonArray();
        for (User u : users.values())
            if (u != me && !u.banned && u.phone != null && phones.contains(digits(u.phone))) a.add(userJson(u, me, false));
        return Res.ok(a);
    }

    /** Tells the caller's registered contacts that the caller has joined. */
    public synchronized Res pushToContacts(User me) {
        for (User u : users.values())
            if (u != me && u.phone != null && me.contactPhones.contains(digits(u.phone))) notify(u.id, "CONTACT_JOINED", me.id, null, null, false);
        return Res.ok();
    }

    public synchronized Res follow(User me, String id, boolean on) {
        User u = visibleUser(id, me);
        if (u == null || u == me) return Res.err(404, "User not found");
        if (on && u.blocked.contains(me.id)) return Res.err(403, "Blocked");
        if (on && me.following.add(u.id)) notify(u.id, "FOLLOW", me.id, null, null, false);
        if (!on) { me.following.remove(u.id); me.superFollowing.remove(u.id); }
        return Res.ok();
    }

    public synchronized Res followGroup(User me, JsonObject b) {
        for (String id : strings(b, "users")) {
            User u = users.get(id);
            if (u == null || u.banned || u == me) continue;
            if (me.following.add(u.id)) notify(u.id, "FOLLOW", me.id, null, null, false);
        }
        return Res.ok();
    }

    public synchronized Res bestfriend(User me, String id, boolean on) {
        User u = visibleUser(id, me);
        if (u == null || u == me) return Res.err(404, "User not found");
        if (on) me.bestfriends.add(u.id); else me.bestfriends.remove(u.id);
        return Res.ok();
    }

    /** Toggles the caller's notifications for that user's activity. */
    public synchronized Res superFollow(User me, String id) {
        User u = visibleUser(id, me);
        if (u == null || u == me) return Res.err(404, "User not found");
        if (me.superFollowing.remove(u.id)) return Res.ok();
        me.superFollowing.add(u.id);
        me.following.add(u.id);
        notify(u.id, "SUPER_FOLLOW", me.id, null, null, false);
        return Res.ok();
    }

    public synchronized Res block(User me, String id, boolean on) {
        User u = visibleUser(id, me);
        if (u == null || u == me) return Res.err(404, "User not found");
        if (on) { me.blocked.add(u.id); me.following.remove(u.id); u.following.remove(me.id); me.bestfriends.remove(u.id); }
        else me.blocked.remove(u.id);
        return Res.ok();
    }

    public synchronized Res blocked(User me) {
        List<User> l = new ArrayList<>();
        for (String id : me.blocked) if (users.containsKey(id)) l.add(users.get(id));
        return Res.ok(array(l, u -> userJson(u, me, false)));
    }

    public synchronized Res followList(User me, String id, boolean following) {
        User u = visibleUser(id, me);
        if (u == null) return Res.err(404, "User not found");
        List<User> l = new ArrayList<>();
        if (following) { for (String f : u.following) if (users.containsKey(f) && !users.get(f).banned) l.add(users.get(f)); }
        else for (User x : users.values()) if (!x.banned && x.following.contains(u.id)) l.add(x);
        return Res.ok(array(l, x -> userJson(x, me, false)));
    }

    /** An admin (or moderator) deletes a user: the user is banned, signed out, and refused at sign-in. */
    public synchronized Res deleteUser(User me, String id) {
        if (!me.admin && !me.modo) return Res.err(403, "Admins only");
        User u = users.get(id);
        if (u == null) return Res.err(404, "User not found");
        if (u.admin) return Res.err(403, "Cannot delete an admin");
        u.banned = true;
        tokens.values().removeIf(u.id::equals);
        return Res.ok();
    }

    public synchronized Res report(User me, String what, String id, JsonObject b) {
        JsonObject r = b == null ? new JsonObject() : b.deepCopy();
        r.addProperty("what", what); r.addProperty("id", id); r.addProperty("by", me.id); r.addProperty("at", now());
        String kind = null, to = null, messageId = null, postId = null;
        switch (what) {
            case "user" -> { if (!users.containsKey(id)) return Res.err(404, "User not found"); kind = "REPORT_USER"; to = id; }
            case "message" -> { Message m = messages.get(id); if (m == null) return Res.err(404, "Message not found"); kind = "REPORT_MESSAGE"; to = m.from; messageId = id; }
            case "post" -> { Post p = posts.get(id); if (p == null) return Res.err(404, "Post not found"); kind = "REPORT_POST"; to = p.creator; postId = id; }
            case "notification" -> { }
            default -> { // a comment of a message or a post
                Comment c = findComment(what, str(b, "post_id"), str(b, "comment_id"));
                if (c == null) return Res.err(404, "Comment not found");
                kind = "REPORT_COMMENT"; to = c.createdBy;
            }
        }
        reports.add(r);
        if (kind != null) notify(to, kind, null, messageId, postId, false);
        return Res.ok();
    }

    public synchronized Res viewed(User me, String id) {
        User u = visibleUser(id, me);
        if (u == null) return Res.err(404, "User not found");
        if (u != me && u.viewedBy.add(me.id)) u.viewCount++;
        return Res.ok();
    }

    public synchronized Res wizz(User me, String id) {
        User u = visibleUser(id, me);
        if (u == null || u == me) return Res.err(404, "User not found");
        if (u.blocked.contains(me.id)) return Res.err(403, "Blocked");
        notify(u.id, "WIZZ", me.id, null, null, false);
        return Res.ok();
    }

    public synchronized Res gem(User me, String id) {
        User u = visibleUser(id, me);
        if (u == null || u == me) return Res.err(404, "User not found");
        if (me.gaveGemTo.add(u.id)) { u.giftsCount++; notify(u.id, "GIVE", me.id, null, null, false); }
        return Res.ok();
    }

    // --------------------------------------------------------------------------------- messages

    public synchronized Res sendMessage(User me, JsonObject b, boolean reactions) {
        User to = visibleUser(str(b, "uid"), me);
        if (to == null) return Res.err(404, "User not found");
        String text = str(b, "text");
        if (!reactions && (text == null || text.isBlank())) return Res.err(400, "Empty message");
        if (to.blocked.contains(me.id) || to.mutedSenders.contains(me.id)) return Res.err(403, "Blocked");
        Message m = new Message();
        m.id = newId(); m.from = me.id; m.to = to.id; m.text = text; m.anonymous = bool(b, "is_anonymous");
        m.createdAt = m.updatedAt = now(); m.source = "Yiim";
        if (reactions) { m.type = str(b, "type") == null ? "reactions" : str(b, "type"); m.reactionsCsv = str(b, "reactions"); m.answered = true;
            if (m.reactionsCsv != null) for (String r : m.reactionsCsv.split(",")) if (!r.isBlank()) m.reactions.put(r.trim(), new LinkedHashSet<>()); }
        messages.put(m.id, m);
        if (!reactions) notify(to.id, m.anonymous ? "MESSAGE_ANONYMOUS" : "MESSAGE", me.id, m.id, null, m.anonymous);
        if (reactions) { JsonObject o = new JsonObject(); o.addProperty("_id", m.id); return Res.ok(o); }
        return Res.ok();
    }

    public synchronized Res answer(User me, JsonObject b) {
        Message m = messages.get(str(b, "messageId"));
        if (m == null) return Res.err(404, "Message not found");
        if (!m.to.equals(me.id)) return Res.err(403, "Not your message");
        m.answer = str(b, "text"); m.isPrivate = bool(b, "is_private"); m.onlyBestfriends = bool(b, "is_only_bestfriends");
        m.answered = true; m.updatedAt = now();
        notify(m.from, "ANSWER", me.id, m.id, null, false);
        return Res.ok();
    }

    private boolean canSee(Message m, User viewer) {
        if (viewer.id.equals(m.to) || viewer.id.equals(m.from)) return true;
        if (!m.answered || m.isPrivate) return false;
        User owner = users.get(m.to);
        return !m.onlyBestfriends || (owner != null && owner.bestfriends.contains(viewer.id));
    }

    /** A user's answered questions, newest first, 20 a page from page 0; 400 for a private profile the caller does not follow. */
    public synchronized Res userMessages(User me, String id, int pageNo) {
        User u = visibleUser(id, me);
        if (u == null) return Res.err(404, "User not found");
        if (u != me && u.isPrivate && !me.following.contains(u.id)) return Res.err(400, "Private profile");
        if (u.blocked.contains(me.id)) return Res.err(400, "Blocked");
        List<Message> l = new ArrayList<>();
        for (Message m : messages.values()) if (m.to.equals(u.id) && m.answered && canSee(m, me)) l.add(m);
        l.sort(Comparator.comparing((Message m) -> m.updatedAt).thenComparing(m -> m.id).reversed());
        return Res.ok(array(page(l, Math.max(0, pageNo)), m -> messageJson(m, me)));
    }

    public synchronized Res deleteMessage(User me, String id) {
        Message m = messages.get(id);
        if (m == null) return Res.err(404, "Message not found");
        if (!me.id.equals(m.to) && !me.id.equals(m.from) && !me.admin && !me.modo) return Res.err(403, "Not allowed");
        messages.remove(id);
        notifs.removeIf(n -> id.equals(n.messageId));
        return Res.ok();
    }

    /** Spends one of the caller's reveals (403 when none is left) to show who sent an anonymous question. */
    public synchronized Res reveal(User me, String id) {
        Message m = messages.get(id);
        if (m == null) return Res.err(404, "Message not found");
        if (!m.to.equals(me.id)) return Res.err(403, "Not your message");
        if (m.anonymous && !m.revealed) {
            if (me.revealCount <= 0) return Res.err(403, "No reveal left");
            me.revealCount--;
            m.revealed = true;
        }
        return Res.ok(messageJson(m, me));
    }

    public synchronized Res messageComments(User me, String id) {
        Message m = messages.get(id);
        if (m == null || !canSee(m, me)) return Res.err(404, "Message not found");
        return Res.ok(array(m.comments, c -> commentJson(c, me)));
    }

    private Comment newComment(User me, JsonObject b, boolean anonymous) {
        Comment c = new Comment();
        c.id = newId(); c.text = str(b, "text"); c.sticker = str(b, "sticker"); c.createdBy = me.id; c.createdAt = now();
        c.anonymous = anonymous; c.tagged = tagsOf(b);
        return c;
    }

    private boolean repeated(List<Comment> comments, User me, JsonObject b) {
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment c = comments.get(i);
            if (c.createdBy.equals(me.id))
                return Objects.equals(c.text, str(b, "text")) && Objects.equals(c.sticker, str(b, "sticker"));
        }
        return false;
    }

    private void notifyTagged(Comment c, User me, String messageId, String postId) {
        for (JsonElement e : c.tagged) notify(str(e.getAsJsonObject(), "_id"), "TAGGED", me.id, messageId, postId, false);
    }

    public synchronized Res commentMessage(User me, String id, JsonObject b) {
        Message m = messages.get(id);
        if (m == null || !canSee(m, me)) return Res.err(404, "Message not found");
        if ((str(b, "text") == null || str(b, "text").isBlank()) || repeated(m.comments, me, b)) return Res.err(409, "Comment refused");
        Comment c = newComment(me, b, bool(b, "is_anonymous"));
        m.comments.add(c);
        Set<String> to = new LinkedHashSet<>(List.of(m.to, m.from));
        for (Comment x : m.comments) to.add(x.createdBy);
        for (String u : to) if (!m.notifOff.contains(u)) notify(u, "COMMENT", me.id, m.id, null, c.anonymous);
        notifyTagged(c, me, m.id, null);
        return Res.ok();
    }

    public synchronized Res react(User me, String id, JsonObject b) {
        Message m = messages.get(id);
        String r = str(b, "reaction");
        if (m == null || !canSee(m, me)) return Res.err(404, "Message not found");
        if (r == null || r.isBlank()) return Res.err(400, "No reaction");
        for (var set : m.reactions.values()) set.remove(me.id);
        m.reactions.computeIfAbsent(r, k -> new LinkedHashSet<>()).add(me.id);
        return Res.ok();
    }

    public synchronized Res toggleMessageNotif(User me, String id) {
        Message m = messages.get(id);
        if (m == null) return Res.err(404, "Message not found");
        if (!m.notifOff.remove(me.id)) m.notifOff.add(me.id);
        return Res.ok();
    }

    /** Blocks (or unblocks) the possibly anonymous author of a question sent to the caller. */
    public synchronized Res muteSender(User me, String id, boolean on) {
        Message m = messages.get(id);
        if (m == null) return Res.err(404, "Message not found");
        if (on) me.mutedSenders.add(m.from); else me.mutedSenders.remove(m.from);
        return Res.ok();
    }

    // ------------------------------------------------------------------------------------ posts

    public synchronized Res interests() {
        return Res.ok(data.getAsJsonArray("interests"));
    }

    public synchronized Res articles(User me) {
        List<Post> l = new ArrayList<>();
        for (Post p : posts.values()) if (p.article != null) l.add(p);
        return Res.ok(array(l, p -> postJson(p, me)));
    }

    private List<Post> visiblePosts(User me) {
        List<Post> l = new ArrayList<>();
        for (Post p : posts.values()) {
            User c = p.creator == null ? null : users.get(p.creator);
            if (p.article == null && c != null && !c.banned && !me.blocked.contains(c.id) && !c.blocked.contains(me.id)) l.add(p);
        }
        Collections.reverse(l);
        return l;
    }

    /** Posts newest first: "Yiim" or none = all, "Abos" = people the caller follows, else that interest. Page 0 and 1 are both the first. */
    public synchronized Res bucket(User me, String interest, Integer pageNo) {
        List<Post> l = new ArrayList<>();
        for (Post p : visiblePosts(me)) {
            if (interest == null || interest.equals("Yiim") || interest.equals("Pour toi")
                    || (interest.equals("Abos") && (me.following.contains(p.creator) || me.id.equals(p.creator)))
                    || interest.equals(p.interest)) l.add(p);
        }
        int pg = pageNo == null ? 0 : Math.max(0, pageNo - 1);
        return Res.ok(array(page(l, pg), p -> postJson(p, me)));
    }

    public synchronized Res userPosts(User me, String id) {
        User u = visibleUser(id, me);
        if (u == null) return Res.err(404, "User not found");
        List<Post> l = new ArrayList<>();
        for (Post p : visiblePosts(me)) if (u.id.equals(p.creator)) l.add(p);
        return Res.ok(array(l, p -> postJson(p, me)));
    }

    /** 0 = accepted; 1 = refused (empty, or the same as the caller's previous post). */
    public synchronized Res post(User me, JsonObject b) {
        boolean empty = (str(b, "text") == null || str(b, "text").isBlank()) && str(b, "photo") == null && str(b, "sticker") == null;
        Post last = null;
        for (Post p : posts.values()) if (me.id.equals(p.creator)) last = p;
        if (empty || (last != null && Objects.equals(last.text, str(b, "text")) && Objects.equals(last.photo, str(b, "photo"))
                && Objects.equals(last.sticker, str(b, "sticker")))) return Res.ok(gson.toJsonTree(1));
        Post p = new Post();
        p.id = newId(); p.creator = me.id; p.text = str(b, "text"); p.photo = str(b, "photo"); p.sticker = str(b, "sticker");
        p.interest = str(b, "interest") == null ? "Yiim" : str(b, "interest"); p.tagged = tagsOf(b);
        p.createdAt = p.updatedAt = now();
        p.notifOn.add(me.id);
        posts.put(p.id, p);
        for (JsonElement e : p.tagged) notify(str(e.getAsJsonObject(), "_id"), "TAGGED", me.id, null, p.id, false);
        return Res.ok(gson.toJsonTree(0));
    }

    public synchronized Res deletePost(User me, String id) {
        Post p = posts.get(id);
        if (p == null || p.article != null) return Res.err(404, "Post not found");
        if (!me.id.equals(p.creator) && !me.admin && !me.modo) return Res.err(403, "Not allowed");
        posts.remove(id);
        notifs.removeIf(n -> id.equals(n.postId));
        return Res.ok();
    }

    public synchronized Res postComments(User me, String id) {
        Post p = posts.get(id);
        if (p == null) return Res.err(404, "Post not found");
        return Res.ok(array(p.comments, c -> commentJson(c, me)));
    }

    /** 0 = accepted; 1 = refused (empty, or the same text as the caller's previous comment there). */
    public synchronized Res commentPost(User me, String id, JsonObject b) {
        Post p = posts.get(id);
        if (p == null) return Res.err(404, "Post not found");
        boolean empty = (str(b, "text") == null || str(b, "text").isBlank()) && str(b, "sticker") == null && str(b, "photo") == null;
        if (empty || repeated(p.comments, me, b)) return Res.ok(gson.toJsonTree(1));
        Comment c = newComment(me, b, false);
        p.comments.add(c);
        for (String u : p.notifOn) notify(u, "COMMENT_POST", me.id, null, p.id, false);
        notifyTagged(c, me, null, p.id);
        return Res.ok(gson.toJsonTree(0));
    }

    public synchronized Res togglePostNotif(User me, String id) {
        Post p = posts.get(id);
        if (p == null) return Res.err(404, "Post not found");
        if (!p.notifOn.remove(me.id)) p.notifOn.add(me.id);
        return Res.ok();
    }

    public synchronized Res share(User me, String id) {
        Post p = posts.get(id);
        if (p == null) return Res.err(404, "Post not found");
        if (p.sharedBy.add(me.id)) p.shareCount++;
        return Res.ok();
    }

    private Comment findComment(String type, String parentId, String commentId) {
        List<Comment> l = "posts".equals(type) ? (posts.containsKey(parentId) ? posts.get(parentId).comments : null)
                : (messages.containsKey(parentId) ? messages.get(parentId).comments : null);
        if (l != null) for (Comment c : l) if (c.id.equals(commentId)) return c;
        return null;
    }

    /** A comment goes away by its author, the owner of the message or post, an admin or a moderator. */
    public synchronized Res deleteComment(User me, String type, JsonObject b) {
        String parentId = str(b, "post_id"), commentId = str(b, "comment_id");
        Comment c = findComment(type, parentId, commentId);
        if (c == null) return Res.err(404, "Comment not found");
        String owner = "posts".equals(type) ? posts.get(parentId).creator : messages.get(parentId).to;
        if (!me.id.equals(c.createdBy) && !me.id.equals(owner) && !me.admin && !me.modo) return Res.err(403, "Not allowed");
        ("posts".equals(type) ? posts.get(parentId).comments : messages.get(parentId).comments).remove(c);
        return Res.ok();
    }

    // ---------------------------------------------------------------------------- notifications

    /** The caller's notifications, newest first; reading them marks them seen. */
    public synchronized Res notifications(User me) {
        JsonArray a = new JsonArray();
        for (Notif n : notifs) if (n.to.equals(me.id)) a.add(notifJson(n, me));
        for (Notif n : notifs) if (n.to.equals(me.id)) n.view = true;
        return Res.ok(a);
    }

    public synchronized Res notificationCount(User me) {
        return Res.ok(gson.toJsonTree(notifs.stream().filter(n -> n.to.equals(me.id) && !n.view).count()));
    }

    public synchronized Res deleteNotification(User me, String id) {
        return notifs.removeIf(n -> n.id.equals(id) && n.to.equals(me.id)) ? Res.ok() : Res.err(404, "Notification not found");
    }

    public synchronized Res reportNotification(User me, String id, JsonObject b) {
        if (notifs.stream().noneMatch(n -> n.id.equals(id) && n.to.equals(me.id))) return Res.err(404, "Notification not found");
        return report(me, "notification", id, b);
    }

    // ---------------------------------------------------------------------------------- uploads

    public synchronized void putFile(String path, byte[] bytes, String type) {
        files.put(path, bytes);
        fileTypes.put(path, type == null ? "application/octet-stream" : type);
    }

    public synchronized byte[] file(String path) { return files.get(path); }

    public synchronized String fileType(String path) { return fileTypes.get(path); }

    // ------------------------------------------------------------------------ for tests to read

    /** The id of the user that a token belongs to, or null. */
    public synchronized String userIdOfToken(String token) { return tokens.get(token); }

    /** The number of reports received so far. */
    public synchronized int reportCount() { return reports.size(); }

    /** Sets when a user was last active, [minutesAgo] minutes ago (the active and recently active sections read it). */
    public synchronized void setLastActive(String userId, long minutesAgo) { users.get(userId).lastActive = System.currentTimeMillis() - minutesAgo * 60_000L; }

    /** The paths of the uploaded files; a user's phone (the sign-in code) and referrer, or null. */
    public synchronized Set<String> filePaths() { return new TreeSet<>(files.keySet()); }

    public synchronized String phoneOf(String userId) { User u = users.get(userId); return u == null ? null : u.phone; }

    public synchronized String parrainOf(String userId) { User u = users.get(userId); return u == null ? null : u.parrain; }

    /** Whether a user has recorded a share of its profile (did_share). */
    public synchronized boolean didShare(String userId) { User u = users.get(userId); return u != null && u.didShare; }

    /** The push token stored for a user, or null. */
    public synchronized String pushTokenOf(String userId) { User u = users.get(userId); return u == null ? null : u.pushToken; }
}
