// Replacement server for the app's backend (MockWebServer + route table + WebSocket), written from server-api.md.
package cool.blaster.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static cool.blaster.stubserver.State.M;
import static cool.blaster.stubserver.State.o;
import static cool.blaster.stubserver.State.str;

public final class StubServer {
    static final String JSON = "application/json; charset=utf-8";
    static final String SOCKET_PATH = "ws";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final State state = new State();
    private final MockWebServer server = new MockWebServer();
    private final List<Route> routes = new ArrayList<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-server-timer");
        t.setDaemon(true);
        return t;
    });
    private final Random random = new Random();

    public StubServer() {
        routes();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                while (server.getRequestCount() > 0 && takeQuietly() != null) { } // keep no request log
                return handle(request);
            }
        });
    }

    public void start() throws IOException { server.start(InetAddress.getByName("127.0.0.1"), 0); }

    public void start(int port) throws IOException { server.start(InetAddress.getByName("127.0.0.1"), port); }

    public String baseUrl() { return "http://127.0.0.1:" + server.getPort() + "/api/"; }

    public String socketUrl() { return "ws://127.0.0.1:" + server.getPort() + "/api/" + SOCKET_PATH; }

    public void shutdown() {
        timer.shutdownNow();
        for (Conn c : conns) c.ws.close(1001, "server shutdown");
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    public State state() { return state; }

    /** Whether a socket of this session is open (tests wait for it before the server pushes to them). */
    public boolean connected(String token) {
        for (Conn c : conns) if (c.token.equals(token)) return true;
        return false;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.baseUrl());
        System.out.println(s.socketUrl());
        new java.util.concurrent.CountDownLatch(1).await();
    }

    private RecordedRequest takeQuietly() {
        try {
            return server.takeRequest(0, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    // ---- request plumbing ----
    interface Handler { Object handle(Req r) throws Exception; }

    static final class Route {
        final String method; final Pattern pattern; final boolean auth; final Handler handler;
        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method; this.pattern = Pattern.compile(path); this.auth = auth; this.handler = handler;
        }
    }

    static final class Req {
        String method, token, host;
        HttpUrl url;
        Matcher m;
        byte[] body;
        String contentType;
        Map<String, String> form = new HashMap<>();
        JsonElement json;
        State.User me;

        JsonObject obj() { return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject(); }
        String p(String k) {
            String v = url.queryParameter(k);
            if (v == null) v = form.get(k);
            if (v == null) v = str(obj(), k);
            return v;
        }
        long l(String k) { String v = p(k); return v == null || v.isEmpty() ? 0 : Long.parseLong(v); }
        int i(String k, int def) { String v = p(k); return v == null || v.isEmpty() ? def : Integer.parseInt(v); }
        long id(int g) { return Long.parseLong(m.group(g)); }
    }

    private void on(String method, String path, Handler h) { routes.add(new Route(method, path, true, h)); }

    private void open(String method, String path, Handler h) { routes.add(new Route(method, path, false, h)); }

    static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", JSON).setBody(GSON.toJson(body));
    }

    static MockResponse text(int code, String type, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body);
    }

    static String expand(String s, String host) { return s.replace("\"/api/", "\"http://" + host + "/api/"); }

    private MockResponse handle(RecordedRequest rr) {
        Req r = new Req();
        r.method = rr.getMethod();
        r.url = rr.getRequestUrl();
        r.host = rr.getHeader("Host") != null ? rr.getHeader("Host") : "127.0.0.1:" + server.getPort();
        r.body = rr.getBody().readByteArray();
        r.contentType = rr.getHeader("Content-Type");
        String cookie = rr.getHeader("Cookie");
        if (cookie != null) for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("sid")) r.token = kv[1];
        }
        try {
            if (r.contentType != null && r.contentType.contains("json") && r.body.length > 0) {
                r.json = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
            } else if (r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded")) {
                for (String kv : new String(r.body, StandardCharsets.UTF_8).split("&")) {
                    if (kv.isEmpty()) continue;
                    String[] p = kv.split("=", 2);
                    r.form.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
                }
            }
            String path = r.url.encodedPath();
            if (!path.startsWith("/api/")) return text(404, "text/plain", "not found");
            String rel = path.substring(5);
            boolean pathMatched = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(rel);
                if (!m.matches()) continue;
                pathMatched = true;
                if (!route.method.equals(r.method)) continue;
                r.m = m;
                Object out;
                synchronized (state) {
                    r.me = state.userByToken(r.token);
                    if (route.auth && r.me == null) return text(401, "text/plain", "Unauthorized");
                    if (r.me != null) r.me.lastOnline = System.currentTimeMillis();
                    out = route.handler.handle(r);
                }
                if (out instanceof MockResponse) return (MockResponse) out;
                return text(200, JSON, expand(GSON.toJson(out == null ? new JsonObject() : (JsonElement) out), r.host));
            }
            return text(pathMatched ? 405 : 404, "text/plain", pathMatched ? "method not allowed" : "not found");
        } catch (Exception e) {
            e.printStackTrace();
            return text(500, "text/plain", String.valueOf(e));
        }
    }

    private MockResponse loggedIn(State.User u, Req r) {
        String token = state.login(u);
        return text(200, JSON, expand(GSON.toJson(state.userJson(u, u)), r.host)).setHeader("Set-Cookie", "sid=" + token + "; Path=/; HttpOnly");
    }

    // ---- socket ----
    final class Conn extends WebSocketListener {
        final long userId; final String token, host;
        volatile WebSocket ws;
        Conn(long userId, String token, String host) { this.userId = userId; this.token = token; this.host = host; }

        @Override public void onOpen(WebSocket webSocket, Response response) { ws = webSocket; conns.add(this); }
        @Override public void onMessage(WebSocket webSocket, String text) {
            try {
                JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
                synchronized (state) { socketMessage(this, str(frame, "name"), frame.getAsJsonObject("data")); }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        @Override public void onClosing(WebSocket webSocket, int code, String reason) { conns.remove(this); webSocket.close(1000, null); }
        @Override public void onClosed(WebSocket webSocket, int code, String reason) { conns.remove(this); }
        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) { conns.remove(this); }
    }

    /** Sends {"name":..,"data":..} to every open socket of the user, except the session `exceptToken`. */
    void push(long userId, String name, JsonElement data, String exceptToken) {
        for (Conn c : conns)
            if (c.userId == userId && c.ws != null && (exceptToken == null || !exceptToken.equals(c.token)))
                c.ws.send(expand(GSON.toJson(o("name", name, "data", data)), c.host));
    }

    void push(long userId, String name, JsonElement data) { push(userId, name, data, null); }

    void broadcast(State.Stream s, String name, JsonElement data) {
        push(s.userId, name, data);
        for (long v : s.viewers) push(v, name, data);
    }

    private void socketMessage(Conn c, String name, JsonObject data) {
        if ("message.typing".equals(name)) {
            long peer = data.get("user_id").getAsLong();
            State.Dialog d = state.dialog(c.userId, peer, false);
            push(peer, "message.typing", o("dialog_id", d == null ? 0 : d.id, "user_id", c.userId));
        } else if ("stream.like.new".equals(name)) {
            State.Stream s = state.streams.get(data.get("stream_id").getAsLong());
            if (s == null) return;
            String emoji = str(data, "emoji");
            s.likes++;
            s.emojis.put(emoji, s.emojis.getOrDefault(emoji, 0) + 1);
            broadcast(s, "stream.like.new", o("stream_id", s.id, "total_likes", s.likes,
                    "emojis", Collections.singletonList(emoji), "counter", 1, "interval_ms", 0));
        }
    }

    // ---- shared actions ----
    private void deliver(State.Dialog d, JsonObject msg, long from, String exceptToken) {
        long peer = d.peer(from);
        if (d.messages.size() == 1) push(peer, "dialog.new", o("dialog", state.dialogJson(d, state.user(peer))));
        else push(peer, "message.new", msg);
        push(from, "message.new", msg, exceptToken);
    }

    private void pushUnseen(long userId) { push(userId, "notification.unseen.updated", o("unseen", state.unseen(userId))); }

    private void pushBalance(State.User u) { push(u.id, "balance.update", o("balances", o("coin", u.coin, "star", u.star))); }

    private String phoneOf(Req r) {
        String phone = state.phoneHashes.get(r.p("phone_code_hash"));
        return phone != null && String.valueOf(r.p("code")).equals(state.phoneCodes.get(phone)) ? phone : null;
    }

    private JsonObject users(List<State.User> list, State.User me, int offset, int limit) {
        JsonArray a = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) a.add(state.userJson(list.get(i), me));
        return o("users", a, "lastInCache", offset + limit >= list.size());
    }

    private List<State.User> feed(State.User me, String gender, int ageFrom, int ageTo) {
        List<State.User> out = new ArrayList<>();
        for (State.User u : state.users.values()) {
            if (u.id == me.id || u.temp || u.paused || u.silentBanned || u.cards.isEmpty()) continue;
            if (state.reported(me.id, u.id, 1000) || state.reported(u.id, me.id, 1000)) continue;
            if (gender != null && !"any".equals(gender) && !gender.equals(u.gender)) continue;
            int age = LocalDate.parse(u.birthDate).until(LocalDate.now()).getYears();
            if (age < ageFrom || age > ageTo) continue;
            boolean disliked = false;
            for (JsonObject c : u.cards) disliked |= "dislike".equals(state.emotions.get(me.id + ":" + c.get("id")));
            if (!disliked) out.add(u);
        }
        return out;
    }

    private JsonObject setEmotion(State.User me, long userId, long cardId, String emotion) {
        state.emotions.put(me.id + ":" + cardId, emotion);
        JsonObject card = state.card(cardId);
        if (card != null && !"dislike".equals(emotion)) {
            State.Dialog d = state.dialog(me.id, userId, true);
            JsonObject msg = state.addMessage(d, me.id, "reaction", null, o("card", state.chatCard(card), "emotion", emotion));
            deliver(d, msg, me.id, null);
        }
        boolean mutually = false;
        State.User other = state.user(userId);
        if (other != null) for (JsonObject c : me.cards) {
            String e = state.emotions.get(userId + ":" + c.get("id"));
            mutually |= e != null && !"dislike".equals(e);
        }
        return o("mutually", mutually && !"dislike".equals(emotion), "rest_likes", -1);
    }

    private MockResponse upload(Req r, boolean video) throws Exception {
        String sha = hex(MessageDigest.getInstance("SHA-1").digest(r.body));
        if (state.uploads.containsKey(r.me.id + ":" + sha) && state.card(state.uploads.get(r.me.id + ":" + sha)) != null)
            return text(400, "text/plain", "file is duplicated");
        String type = r.contentType == null ? (video ? "video/mp4" : "image/jpeg") : r.contentType;
        String name = "u" + state.ids.incrementAndGet() + (video ? ".mp4" : type.contains("png") ? ".png" : ".jpg");
        String url = state.putMedia(name, r.body, type);
        String text = r.p("text") == null || r.p("text").isEmpty() ? null : r.p("text");
        JsonObject card;
        if (video) {
            String frame = state.putMedia("f" + name + ".png", State.png(0x3366cc), "image/png");
            card = state.addVideoCard(r.me, url, frame, mp4Duration(r.body), r.i("order", 0), text, r.i("color", 0), r.p("upload_hash"));
            if (r.p("timelines") != null) card.add("timelines", JsonParser.parseString(r.p("timelines")));
            if (r.p("slideshow_template_id") != null) card.addProperty("slideshow_template_id", r.i("slideshow_template_id", 0));
            if (r.p("tag_id") != null) for (JsonObject t : state.tags) if (t.get("id").getAsInt() == r.i("tag_id", 0)) card.add("tag", t);
        } else {
            card = state.addPhotoCard(r.me, url, r.i("order", 0), text, r.i("color", 0), r.p("upload_hash"));
        }
        state.uploads.put(r.me.id + ":" + sha, card.get("id").getAsLong());
        JsonObject view = state.cardJson(card, r.me);
        if (video) push(r.me.id, "card.created", o("card", view, "timestamp", System.currentTimeMillis() / 1000,
                "response_code", 200, "status", "ok"));
        return text(200, JSON, expand(GSON.toJson(view), r.host));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Reads the movie duration from the mp4's mvhd box; 0 if not found. */
    static float mp4Duration(byte[] b) {
        for (int i = 0; i + 32 < b.length; i++) {
            if (b[i] != 'm' || b[i + 1] != 'v' || b[i + 2] != 'h' || b[i + 3] != 'd') continue;
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b, i + 4, b.length - i - 4);
            boolean v1 = bb.get() == 1;
            bb.position(bb.position() + 3 + (v1 ? 16 : 8));
            long scale = bb.getInt() & 0xffffffffL;
            long dur = v1 ? bb.getLong() : bb.getInt() & 0xffffffffL;
            return scale == 0 ? 0f : (float) dur / scale;
        }
        return 0f;
    }

    private State.User fakeActor(State.User me) {
        List<State.User> others = new ArrayList<>();
        for (State.User u : state.users.values()) if (u.id != me.id && !u.temp) others.add(u);
        return others.get(random.nextInt(others.size()));
    }

    private JsonObject stats(State.Stream s) {
        List<JsonObject> likes = new ArrayList<>();
        for (Map.Entry<String, Integer> e : s.emojis.entrySet()) likes.add(o("emoji", e.getKey(), "amount", e.getValue()));
        Map<Long, Integer> byGift = new LinkedHashMap<>();
        for (JsonObject g : state.giftEvents)
            if (g.get("stream_id").getAsLong() == s.id) byGift.merge(g.get("gift_id").getAsLong(), 1, Integer::sum);
        List<JsonObject> gifts = new ArrayList<>();
        for (JsonObject g : state.gifts)
            if (byGift.containsKey(g.get("id").getAsLong())) gifts.add(o("url", g.get("icon"), "amount", byGift.get(g.get("id").getAsLong())));
        List<String> avatars = new ArrayList<>();
        for (long v : s.everViewed) if (state.avatar(state.user(v)) != null) avatars.add(state.avatar(state.user(v)));
        return o("likes", likes, "total_likes", s.likes, "achievements", new ArrayList<Object>(),
                "duration", (int) ((System.currentTimeMillis() - s.startedAt) / 1000), "total_gifts", s.gifts,
                "total_stars", (float) s.stars, "gifts", gifts, "total_users", s.everViewed.size(), "user_avatars", avatars);
    }

    private JsonObject leaderboard(State.User me, String key, Long filterTo, String period, long meId) {
        long since = "today".equals(period) ? LocalDate.now(ZoneOffset.UTC).atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000 : 0;
        Map<Long, Integer> sums = new HashMap<>();
        for (JsonObject g : state.giftEvents)
            if ((filterTo == null || g.get("to").getAsLong() == filterTo) && g.get("ts").getAsLong() >= since)
                sums.merge(g.get(key).getAsLong(), g.get("price").getAsInt(), Integer::sum);
        List<Map.Entry<Long, Integer>> sorted = new ArrayList<>(sums.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        JsonArray board = new JsonArray();
        JsonObject mine = null;
        for (int i = 0; i < sorted.size(); i++) {
            State.User u = state.user(sorted.get(i).getKey());
            if (u == null) continue;
            JsonObject j = state.userJson(u, me);
            j.addProperty("position", i + 1);
            j.addProperty("stars", sorted.get(i).getValue());
            board.add(j);
            if (u.id == meId) mine = j;
        }
        if (mine == null && state.user(meId) != null) mine = state.userJson(state.user(meId), me);
        return o("user", mine, "leaderboard", board);
    }

    private void endStream(State.Stream s, String status, String reasonId) {
        s.status = status;
        for (long v : s.viewers) push(v, "stream.offline", o("stream_id", s.id, "reason_id", reasonId));
    }

    // ---- route table ----
    private void routes() {
        final State st = state;
        // auth
        open("POST", "user/track", r -> loggedIn(st.newUser("Guest", null, null, true), r));
        open("POST", "user/login", r -> {
            Long id = st.accounts.get(r.p("social_network_type") + ":" + r.p("social_id"));
            return id == null || st.user(id) == null ? text(401, "text/plain", "Unauthorized") : loggedIn(st.user(id), r);
        });
        open("POST", "user/signup", r -> {
            String type = r.p("social_network_type");
            String key = "phone".equals(type) ? st.phoneHashes.get(r.p("phone_code_hash")) : r.p("social_id");
            if (key == null) return text(400, "text/plain", "bad sign-up");
            Long existing = st.accounts.get(type + ":" + key);
            if (existing != null && st.user(existing) != null) return loggedIn(st.user(existing), r);
            State.User u = st.newUser(r.p("name"), r.p("gender"), r.p("birth_date"), false);
            String original = "phone".equals(type) ? key : str(r.obj().getAsJsonObject("meta_data"), "original_name");
            st.link(u, type, key, original == null ? u.name : original, "phone".equals(type) ? key : null);
            return loggedIn(u, r);
        });
        open("POST", "user/phone/login", r -> {
            String phone = phoneOf(r);
            if (phone == null) return text(400, "text/plain", "wrong code");
            Long id = st.accounts.get("phone:" + phone);
            return id == null || st.user(id) == null ? o("id", 0) : loggedIn(st.user(id), r);
        });
        open("POST", "user/phone/send_code", r -> {
            String phone = r.p("phone"), hash = UUID.randomUUID().toString();
            st.phoneCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
            System.out.println("stub server: SMS code for " + phone + " is " + st.phoneCodes.get(phone));
            st.phoneHashes.put(hash, phone);
            return o("phone_code_hash", hash, "timeout", 300000, "resend_timeout", 30000, "max_attempts", 5);
        });
        on("POST", "user/phone/link", r -> {
            String phone = phoneOf(r);
            if (phone == null) return text(400, "text/plain", "wrong code");
            Long owner = st.accounts.get("phone:" + phone);
            if (owner != null && owner != r.me.id) return text(409, "text/plain", "phone is linked to another user");
            if (owner == null) st.link(r.me, "phone", phone, phone, phone);
            return o("type", "phone", "original_name", phone, "phone", phone);
        });
        on("POST", "user/link_account", r -> {
            String type = r.p("social_network_type"), id = r.p("social_id");
            Long owner = st.accounts.get(type + ":" + id);
            if (owner != null && owner != r.me.id) return text(400, "text/plain", "account is linked to another user");
            if (owner == null) {
                String original = str(r.obj().getAsJsonObject("meta_data"), "original_name");
                st.link(r.me, type, id, original == null ? r.me.name : original, null);
            }
            return text(200, "text/plain", ""); // the route returns nothing (the app reads no body)
        });
        on("DELETE", "user/profile/drop", r -> {
            st.users.remove(r.me.id);
            st.sessions.values().removeIf(v -> v == r.me.id);
            st.accounts.values().removeIf(v -> v == r.me.id);
            st.follows.remove(r.me.id);
            for (java.util.Set<Long> s : st.follows.values()) s.remove(r.me.id);
            st.dialogs.removeIf(d -> d.a == r.me.id || d.b == r.me.id);
            return null;
        });

        // profile and users
        on("GET", "user/profile", r -> st.userJson(r.me, r.me));
        on("PUT", "user/profile", r -> {
            JsonObject b = r.obj();
            if (b.has("name")) r.me.name = str(b, "name");
            if (b.has("gender")) r.me.gender = str(b, "gender");
            if (b.has("is_paused")) r.me.paused = b.get("is_paused").getAsBoolean();
            if (b.has("cards_order")) for (JsonElement e : b.getAsJsonArray("cards_order")) {
                JsonObject c = st.card(e.getAsJsonObject().get("card_id").getAsLong());
                if (c != null && st.cardOwner.get(c.get("id").getAsLong()) == r.me.id) c.add("order", e.getAsJsonObject().get("order"));
            }
            r.me.cards.sort((x, y) -> x.get("order").getAsInt() - y.get("order").getAsInt());
            return st.userJson(r.me, r.me);
        });
        on("GET", "user/profile/instagram", r -> text(200, "text/html; charset=utf-8",
                "http://" + r.host + "/api/instagram/auth?user=" + r.me.id));
        open("GET", "instagram/auth", r -> {
            State.User u = st.user(r.l("user"));
            if (u != null) {
                List<JsonObject> photos = new ArrayList<>();
                for (int i = 0; i < 3; i++) photos.add(o("id", st.ids.incrementAndGet(), "preview_url", M + "img" + i + ".png", "url", M + "img" + i + ".png"));
                long id = st.ids.incrementAndGet();
                JsonObject card = st.addCard(u, o("id", id, "type", "instagram", "order", u.cards.size(), "color", 0,
                        "total_views", 0, "photos", photos, "hide", false, "is_seen", false, "reason_id", 0,
                        "total_reactions", 0, "idea_id", 0,
                        "meta", o("color", 0, "idea_id", 0, "username", "insta_" + u.id, "media_count", 3, "show_nickname", true)));
                push(u.id, "card.created", o("card", st.cardJson(card, u), "timestamp", System.currentTimeMillis() / 1000,
                        "response_code", 200, "status", "ok"));
            }
            return text(200, "text/html; charset=utf-8",
                    "<html><body><script>location.href='blaster://instagram-auth-success'</script></body></html>");
        });
        on("GET", "user/profile/(\\d+)", r -> {
            State.User u = st.user(r.id(1));
            return u == null ? text(404, "text/plain", "no such user") : st.userJson(u, r.me);
        });
        on("GET", "user/profile/(\\d+)/(subscribers|subscribes)", r -> {
            long id = r.id(1);
            List<State.User> list = new ArrayList<>();
            for (State.User u : st.users.values())
                if (r.m.group(2).equals("subscribers") ? st.isFollowing(u.id, id) : st.isFollowing(id, u.id)) list.add(u);
            return users(list, r.me, r.i("offset", 0), r.i("limit", 20));
        });
        on("GET", "user/mutual_followings", r -> {
            List<State.User> list = new ArrayList<>();
            for (State.User u : st.users.values())
                if (st.isFollowing(u.id, r.me.id) && st.isFollowing(r.me.id, u.id)) list.add(u);
            return users(list, r.me, r.i("offset", 0), r.i("limit", 100));
        });
        on("POST", "user/subscribe", r -> {
            long id = r.l("user_id");
            if (st.user(id) == null) return text(404, "text/plain", "no such user");
            if (st.follows.computeIfAbsent(r.me.id, k -> new LinkedHashSet<>()).add(id)) {
                st.notice(id, r.me.id, "subscribe", 0);
                pushUnseen(id);
            }
            return null;
        });
        on("POST", "user/unsubscribe", r -> {
            if (st.follows.containsKey(r.me.id)) st.follows.get(r.me.id).remove(r.l("user_id"));
            return null;
        });
        on("GET", "user/info", r -> o("promos", new JsonArray()));
        on("GET", "user/balance", r -> o("balances", o("coin", r.me.coin, "star", r.me.star)));
        on("POST", "user/stats/link", r -> o("link", "https://sparkwave.example/user/" + r.me.id));
        on("POST", "user/premium", r -> {
            // A body without a subscription takes the trial on offer (none: nothing changes).
            if (r.p("subscription_id") == null) {
                if (r.me.potentialPremium > 0) r.me.premiumUntil = System.currentTimeMillis() / 1000 + r.me.potentialPremium;
                r.me.potentialPremium = 0;
                return o("active_until", r.me.premiumUntil);
            }
            r.me.premiumUntil = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
            st.purchases.add(o("user_id", r.me.id, "product_id", r.p("subscription_id"), "token", r.p("token")));
            pushBalance(r.me);
            return o("active_until", r.me.premiumUntil);
        });
        on("POST", "user/firebase_token", r -> { r.me.fcmToken = r.p("token"); return null; });
        Handler record = r -> { st.log.add(o("user_id", r.me.id, "path", r.url.encodedPath(), "body", r.json)); return null; };
        on("POST", "user_analytic", record);
        on("POST", "advertising/seen", record);
        on("PUT", "user/moderator_edit", r -> { record.handle(r); return text(200, "text/plain", ""); }); // returns nothing
        on("GET", "user/reactions_to_me", r -> {
            LinkedHashSet<State.User> list = new LinkedHashSet<>();
            List<String> keys = new ArrayList<>(st.emotions.keySet());
            keys.addAll(st.likes);
            Collections.reverse(keys);
            for (String k : keys) {
                long by = Long.parseLong(k.substring(0, k.indexOf(':'))), card = Long.parseLong(k.substring(k.indexOf(':') + 1));
                Long owner = st.cardOwner.get(card);
                if (owner != null && owner == r.me.id && by != r.me.id && st.user(by) != null
                        && !"dislike".equals(st.emotions.get(k))) list.add(st.user(by));
            }
            return users(new ArrayList<>(list), r.me, r.i("offset", 0), r.i("limit", 10));
        });

        // cards and feed
        on("POST", "photo/create_card", r -> upload(r, false));
        on("POST", "video/create_card", r -> upload(r, true));
        on("PUT", "card/(\\d+)", r -> {
            JsonObject c = st.card(r.id(1));
            if (c == null || st.cardOwner.get(r.id(1)) != r.me.id) return text(404, "text/plain", "no such card");
            JsonObject b = r.obj();
            for (String k : new String[]{"color", "text", "order"}) if (b.has(k)) c.add(k, b.get(k));
            if (b.has("show_nickname")) {
                if (!c.has("meta")) c.add("meta", o("color", 0, "idea_id", 0));
                c.getAsJsonObject("meta").add("show_nickname", b.get("show_nickname"));
            }
            return null;
        });
        on("DELETE", "card/(\\d+)", r -> {
            JsonObject c = st.card(r.id(1));
            if (c == null || st.cardOwner.get(r.id(1)) != r.me.id) return text(404, "text/plain", "no such card");
            r.me.cards.remove(c);
            st.cardOwner.remove(r.id(1));
            return null;
        });
        on("GET", "feed/recomendation", r -> users(feed(r.me, null, 0, 200), r.me, 0, 50));
        on("GET", "feed", r -> users(feed(r.me, r.p("gender"), r.i("age_from", 0), r.i("age_to", 200)), r.me, 0, 50));
        on("POST", "feed/like", r -> {
            long card = r.l("card_id");
            Long owner = st.cardOwner.get(card);
            if (owner == null) return text(404, "text/plain", "no such card");
            if (st.likes.add(r.me.id + ":" + card) && owner != r.me.id) {
                st.notice(owner, r.me.id, "like", card);
                pushUnseen(owner);
                for (JsonObject c : r.me.cards) if (st.likes.contains(owner + ":" + c.get("id"))) { // a mutual like: a match
                    push(owner, "match.new", o("user", st.userJson(r.me, st.user(owner))));
                    push(r.me.id, "match.new", o("user", st.userJson(st.user(owner), r.me)));
                    break;
                }
            }
            return null;
        });
        on("DELETE", "feed/like", r -> { st.likes.remove(r.me.id + ":" + r.l("card_id")); return null; });
        on("POST", "feed/set_emotion", r -> setEmotion(r.me, r.l("user_id"), r.l("card_id"), r.p("emotion")));
        on("POST", "feed/set_emotions", r -> {
            JsonObject last = o("mutually", false, "rest_likes", -1);
            for (JsonElement e : r.json.getAsJsonArray()) {
                JsonObject x = e.getAsJsonObject();
                last = setEmotion(r.me, x.get("user_id").getAsLong(), x.get("card_id").getAsLong(), str(x, "emotion"));
            }
            return last;
        });
        on("PUT", "feed/seen_card/(\\d+)", r -> {
            JsonObject c = st.card(r.id(1));
            if (c != null && st.seen.add(r.me.id + ":" + r.id(1))) c.addProperty("total_views", c.get("total_views").getAsInt() + 1);
            if (!r.me.premium() && st.seenReports.merge(r.me.id, 1, Integer::sum) % st.adEvery == 0)
                push(r.me.id, "advertising.show", o("page", "feed", "type", "native"));
            return null;
        });
        on("POST", "feed/silent_ban/(\\d+)", r -> {
            State.User u = st.user(r.id(1));
            if (u == null) return text(404, "text/plain", "no such user");
            if (!"moderator".equals(r.me.role)) return text(403, "text/plain", "not a moderator");
            u.silentBanned = true; // the author still sees their own feed; nobody else sees them
            return null;
        });
        on("POST", "feed/set_quality", r -> {
            long cardId = r.l("card_id");
            JsonObject c = st.card(cardId);
            if (c == null) return text(404, "text/plain", "no such card");
            int quality = r.i("quality", 0), reason = r.i("reason_id", 0);
            c.addProperty("quality", quality);
            if (quality < 0) {
                c.addProperty("hide", true);
                c.addProperty("reason_id", reason);
                push(st.cardOwner.get(cardId), "moderate.new", o("card_id", cardId, "reason_id", reason));
            }
            return null;
        });

        // chat
        on("GET", "user/dialogs", r -> {
            List<State.Dialog> mine = new ArrayList<>();
            for (State.Dialog d : st.dialogs) if ((d.a == r.me.id || d.b == r.me.id) && !d.messages.isEmpty()) mine.add(d);
            mine.sort((x, y) -> Long.compare(y.messages.get(y.messages.size() - 1).get("id").getAsLong(),
                    x.messages.get(x.messages.size() - 1).get("id").getAsLong()));
            JsonArray a = new JsonArray();
            int offset = r.i("offset", 0), limit = r.i("limit", 20);
            for (int i = offset; i < Math.min(mine.size(), offset + limit); i++) a.add(st.dialogJson(mine.get(i), r.me));
            return o("count", mine.size(), "dialogs", a);
        });
        on("GET", "dialog/with_user/(\\d+)", r -> {
            if (st.user(r.id(1)) == null) return text(404, "text/plain", "no such user");
            State.Dialog d = st.dialog(r.me.id, r.id(1), true);
            st.markRead(d, r.me.id);
            return o("dialog", st.dialogJson(d, r.me));
        });
        on("GET", "dialog/with_user/(\\d+)/messages", r -> {
            State.Dialog d = st.dialog(r.me.id, r.id(1), false);
            JsonArray a = new JsonArray();
            if (d == null) return a;
            st.markRead(d, r.me.id);
            long from = r.l("from_message_id");
            int limit = r.i("limit", 30);
            for (int i = d.messages.size() - 1; i >= 0 && a.size() < limit; i--)
                if (from <= 0 || d.messages.get(i).get("id").getAsLong() < from) a.add(d.messages.get(i));
            return a;
        });
        on("POST", "message/dialog_or_message", r -> {
            long to = r.l("user_id");
            if (st.user(to) == null) return text(404, "text/plain", "no such user");
            if (st.reported(to, r.me.id, 1000)) return text(403, "text/plain", "blocked");
            State.Dialog d = st.dialog(r.me.id, to, true);
            JsonObject msg = st.addMessage(d, r.me.id, "message", r.p("text"), null);
            deliver(d, msg, r.me.id, r.token);
            return o("message", msg, "dialog", st.dialogJson(d, r.me));
        });
        on("GET", "icebreaker/(long|short)", r -> o("icebreakers", st.icebreakers));

        // notifications
        on("GET", "notification_center/notifications", r -> {
            List<JsonObject> items = new ArrayList<>();
            for (State.Notice n : st.notices) if (n.to == r.me.id) items.add(st.noticeJson(n, r.me));
            int offset = r.p("scroll_id") == null ? 0 : Integer.parseInt(r.p("scroll_id")), limit = r.i("limit", 20);
            int end = Math.min(items.size(), offset + limit);
            return o("scroll_id", end < items.size() ? String.valueOf(end) : null,
                    "items", items.subList(Math.min(offset, items.size()), end));
        });
        on("GET", "notification_center/unseen", r -> o("unseen", st.unseen(r.me.id)));
        on("POST", "notification_center/mark_seen", r -> {
            List<String> ids = new ArrayList<>();
            for (JsonElement e : r.obj().getAsJsonArray("ids")) ids.add(e.getAsString());
            for (State.Notice n : st.notices) if (n.to == r.me.id && ids.contains(n.id)) n.seen = true;
            return o("unseen", st.unseen(r.me.id));
        });

        // catalogues
        on("GET", "idea", r -> o("ideas", st.ideas, "banners", new JsonArray()));
        on("GET", "idea/(\\d+)", r -> {
            for (JsonObject idea : st.ideas) if (idea.get("id").getAsLong() == r.id(1)) {
                JsonObject j = idea.deepCopy();
                JsonArray cards = new JsonArray();
                JsonArray all = idea.getAsJsonArray("cards");
                int offset = r.i("offset", 0), limit = r.i("limit", 21);
                for (int i = offset; i < Math.min(all.size(), offset + limit); i++) cards.add(all.get(i));
                j.add("cards", cards);
                return o("idea", j);
            }
            return text(404, "text/plain", "no such idea");
        });
        on("GET", "music", r -> State.el(st.melodies));
        on("GET", "music/tracks", r -> {
            int offset = r.i("offset", 0), limit = r.i("limit", 50);
            return State.el(st.songs.subList(Math.min(offset, st.songs.size()), Math.min(st.songs.size(), offset + limit)));
        });
        on("GET", "slideshow", r -> o("slideshows", st.slideshows));
        on("GET", "tag", r -> o("tags", st.tags));
        open("GET", "config", r -> o("cdn", M, "available_stream_likes", java.util.Arrays.asList(State.LIKE_EMOJIS)));
        open("GET", "terms/(terms-of-use|community-guidelines|privacy-policy)", r -> o("html",
                "<h1>" + r.m.group(1).replace('-', ' ') + "</h1><p>" + ("ru".equals(r.p("lang")) ? "Тестовый текст." : "Test text.") + "</p>"));
        open("GET", "page/(\\w+)", r -> text(200, "text/html; charset=utf-8", "<html><body><h1>" + r.m.group(1) + "</h1></body></html>"));
        open("GET", "media/(.+)", r -> {
            byte[] b = st.media.get(r.m.group(1));
            return b == null ? text(404, "text/plain", "no such file")
                    : new MockResponse().setHeader("Content-Type", st.mediaTypes.get(r.m.group(1))).setBody(new okio.Buffer().write(b));
        });
        open("GET", "stream/preview/(\\d+)", r -> {
            State.Stream s = st.streams.get(r.id(1));
            String avatar = s == null ? null : st.avatar(st.user(s.userId));
            byte[] b = avatar == null ? State.png(0x333333) : st.media.get(avatar.substring(M.length()));
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(b));
        });

        // store
        // The app appends its own parameters with "&", so each link already holds a query.
        on("GET", "store/(exchange_link|withdraw/link|withdraw/history_link)", r ->
                o("link", "/api/store/page/" + r.m.group(1).replace('/', '_') + "?user_id=" + r.me.id));
        open("GET", "store/page/(\\w+)", r -> {
            State.User u = st.users.get(r.l("user_id"));
            String page = r.m.group(1), amount = page.startsWith("exchange") ? r.p("diamonds") + " stars to exchange for coins"
                    : page.equals("withdraw_link") ? r.p("balance") + " stars = "
                        + String.format(java.util.Locale.US, "%.2f", r.i("balance", 0) / Float.parseFloat(r.p("exchangeRate"))) + " " + r.p("currency")
                    : (u == null ? 0 : u.star) + " stars, no withdrawals yet";
            return text(200, "text/html; charset=utf-8", "<html><body><h1>" + page.replace('_', ' ') + "</h1><p>" + amount + "</p></body></html>");
        });
        on("GET", "store/gift", r -> o("gifts", st.gifts));
        on("GET", "store/product", r -> o("products", st.products));
        on("GET", "store/task", r -> o("tasks", st.tasks));
        on("GET", "store/purchase", r -> o("purchases", st.inAppProducts));
        on("POST", "store/product", r -> {
            for (JsonObject p : st.products) if (p.get("id").getAsInt() == r.i("id", -1)) {
                int price = r.me.premium() && p.has("premium_price") ? p.get("premium_price").getAsInt() : p.get("price").getAsInt();
                if (r.me.coin < price) return text(402, "text/plain", "not enough coins");
                r.me.coin -= price;
                st.purchases.add(o("user_id", r.me.id, "product_id", p.get("id").getAsString(), "amount", -price));
                pushBalance(r.me);
                return null;
            }
            return text(404, "text/plain", "no such product");
        });
        on("POST", "store/purchase", r -> {
            for (JsonObject p : st.purchases) if (r.p("token") != null && r.p("token").equals(str(p, "token"))) return null;
            for (JsonObject p : st.inAppProducts) if (p.get("product_id").getAsString().equals(r.p("product_id"))) {
                r.me.coin += p.get("amount").getAsInt();
                st.purchases.add(o("user_id", r.me.id, "product_id", r.p("product_id"), "token", r.p("token"), "amount", p.get("amount")));
                pushBalance(r.me);
                return null;
            }
            return text(400, "text/plain", "unknown product");
        });

        // reports and moderation
        on("POST", "report", r -> {
            JsonObject rep = r.obj().deepCopy();
            rep.addProperty("by", r.me.id);
            st.reports.add(rep);
            return null;
        });
        on("DELETE", "report", r -> {
            st.reports.removeIf(x -> x.get("by").getAsLong() == r.me.id && String.valueOf(r.l("user_id")).equals(str(x, "user_id"))
                    && String.valueOf(r.i("reason_id", 0)).equals(str(x, "reason_id")));
            return null;
        });
        on("POST", "moderation/mute/stream_viewer", r -> {
            st.reports.add(o("by", r.l("streamer_id"), "user_id", r.l("viewer_id"), "reason_id", 1002, "time_sec", r.l("time_sec")));
            return null;
        });
        on("POST", "moderation/mute_global/stream_viewer", r -> {
            if (st.user(r.l("viewer_id")) != null) st.user(r.l("viewer_id")).globalMuted = true;
            return null;
        });
        on("POST", "stream/ban", r -> {
            State.User u = st.user(r.l("user_id"));
            if (u == null) return text(404, "text/plain", "no such user");
            u.banUntil = r.l("time_sec") == 0 ? 253402300799L : System.currentTimeMillis() / 1000 + r.l("time_sec"); // 0: no end (9999-12-31)
            u.banReason = r.l("reason_id");
            State.Stream s = st.liveStream(u.id);
            if (s != null) {
                endStream(s, "banned", "banned");
                JsonObject fin = stats(s);
                fin.addProperty("reason", "banned");
                push(u.id, "stream.finish", fin);
            }
            return null;
        });

        // streams
        on("GET", "stream", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (State.Stream s : st.streams.values())
                if ("online".equals(s.status) && s.userId != r.me.id && !st.reported(r.me.id, s.userId, 1000))
                    list.add(st.streamJson(s, r.me, M + "seed.mp4"));
            return o("banners", new JsonArray(), "streams", list);
        });
        on("POST", "stream", r -> {
            if (r.me.banUntil > System.currentTimeMillis() / 1000)
                return json(403, o("message", "banned", "ban_until_ts", r.me.banUntil, "reason_id", r.me.banReason));
            if (st.liveStream(r.me.id) != null) return text(409, "text/plain", "stream already exists");
            State.Stream s = new State.Stream();
            s.id = st.ids.incrementAndGet();
            s.userId = r.me.id;
            s.title = r.p("title");
            st.streams.put(s.id, s);
            return st.streamJson(s, r.me, "rtmp://127.0.0.1:1935/live/" + s.id);
        });
        on("GET", "stream/by_user/(\\d+)", r -> {
            State.Stream s = st.liveStream(r.id(1));
            if (s == null) return text(404, "text/plain", "no stream");
            if (st.reported(s.userId, r.me.id, 1001)) return text(403, "text/plain", "kicked out");
            if (s.userId != r.me.id && !"true".equals(r.p("hidden")) && s.viewers.add(r.me.id)) {
                s.everViewed.add(r.me.id);
                broadcast(s, "stream.viewers.update", o("stream_id", s.id, "viewer_amount", s.viewers.size()));
                broadcast(s, "stream.sysmessage.new", o("id", st.ids.incrementAndGet(), "stream_id", s.id,
                        "text", r.me.name + " joined", "user", st.userJson(r.me, null), "type", "user_join"));
            }
            return st.streamJson(s, r.me, M + "seed.mp4");
        });
        on("GET", "stream/share", r -> o("link", "https://sparkwave.example/stream/user/" + r.l("user_id")));
        on("POST", "stream/share", r -> {
            long streamer = r.l("streamer_id");
            for (JsonElement e : r.obj().getAsJsonArray("user_ids")) {
                if (st.user(e.getAsLong()) == null) continue;
                State.Dialog d = st.dialog(r.me.id, e.getAsLong(), true);
                deliver(d, st.addMessage(d, r.me.id, "message", "https://sparkwave.example/stream/user/" + streamer, null), r.me.id, r.token);
            }
            return null;
        });
        on("GET", "stream/viewers", r -> {
            State.Stream s = st.streams.get(r.l("stream_id"));
            if (s == null) return text(404, "text/plain", "no stream");
            List<JsonObject> viewers = new ArrayList<>();
            for (long v : s.viewers) if (st.user(v) != null) viewers.add(st.userJson(st.user(v), r.me));
            return o("viewers", viewers, "leads", 0, "streamId", s.id); // every viewer is listed (leads: those not listed); the app reads streamId as named
        });
        on("POST", "stream/message", r -> {
            State.Stream s = st.streams.get(r.l("stream_id"));
            if (s == null || !"online".equals(s.status)) return text(404, "text/plain", "no stream");
            String t = r.p("text");
            if (r.me.globalMuted || st.reported(s.userId, r.me.id, 1002))
                return json(400, o("message", "muted", "localized_message", "You can't write in this chat"));
            if (t == null || t.trim().isEmpty()) return json(400, o("message", "empty", "localized_message", "Message is empty"));
            JsonObject msg = o("id", st.ids.incrementAndGet(), "stream_id", s.id, "random_id", r.p("random_id"),
                    "user", st.userJson(r.me, null), "text", t);
            s.messages.add(msg);
            broadcast(s, "stream.messages.new", State.el(Collections.singletonList(msg)));
            return msg;
        });
        on("POST", "stream/gift", r -> {
            State.Stream s = st.streams.get(r.l("stream_id"));
            if (s == null || !"online".equals(s.status)) return text(404, "text/plain", "no stream");
            for (JsonObject g : st.gifts) if (g.get("id").getAsLong() == r.l("gift_id")) {
                int price = g.get("price").getAsInt();
                if (r.me.coin < price) return text(402, "text/plain", "not enough coins");
                State.User caster = st.user(s.userId);
                r.me.coin -= price;
                caster.star += price;
                s.gifts++;
                s.stars += price;
                st.giftEvents.add(o("from", r.me.id, "to", caster.id, "stream_id", s.id, "gift_id", g.get("id"),
                        "price", price, "ts", System.currentTimeMillis()));
                JsonObject gift = o("id", g.get("id"), "stream_id", s.id, "title", g.get("title"),
                        "random_id", UUID.randomUUID().toString(), "user", st.userJson(r.me, null), "icon", g.get("icon"),
                        "image", g.get("icon"), "style", g.get("style"), "loop_count", g.get("loop_count"), "price", price, "count", 1);
                pushBalance(r.me);
                broadcast(s, "stream.balance.update", o("stream_id", s.id, "balances", o("coin", caster.coin, "star", caster.star)));
                broadcast(s, "stream.gifts.new", State.el(Collections.singletonList(gift)));
                return gift;
            }
            return text(404, "text/plain", "no such gift");
        });
        on("POST", "stream/link", r -> o("link", "rtmp://127.0.0.1:1935/live/obs-" + r.me.id));
        on("POST", "stream/finish/(\\d+)", r -> {
            State.Stream s = st.streams.get(r.id(1));
            if (s == null || s.userId != r.me.id) return text(404, "text/plain", "no stream");
            endStream(s, "offline", "offline");
            return stats(s);
        });
        on("GET", "leaderboard/fans/(\\d+)", r -> leaderboard(r.me, "from", r.id(1), r.p("period"), r.me.id));
        on("GET", "leaderboard/streamers", r -> leaderboard(r.me, "to", null, r.p("period"), r.l("streamer_id")));

        // dev: fake items from a seed user after `delay` ms
        on("POST", "user/profile/fake_(dialog|match|message|reaction)", r -> {
            final State.User me = r.me;
            final String kind = r.m.group(1);
            final boolean bySocket = "true".equals(r.p("by_socket"));
            timer.schedule(() -> {
                synchronized (state) {
                    State.User from = fakeActor(me);
                    JsonObject card = me.cards.isEmpty() ? null : me.cards.get(0);
                    State.Dialog d = st.dialog(from.id, me.id, true);
                    JsonObject msg;
                    if (("match".equals(kind) || "reaction".equals(kind)) && card != null) {
                        st.emotions.put(from.id + ":" + card.get("id"), "love");
                        if (st.likes.add(from.id + ":" + card.get("id"))) st.notice(me.id, from.id, "like", card.get("id").getAsLong());
                        msg = st.addMessage(d, from.id, "reaction", null, o("card", st.chatCard(card), "emotion", "love"));
                    } else {
                        msg = st.addMessage(d, from.id, "message", "Hi from " + from.name + "!", null);
                    }
                    if (bySocket) {
                        deliver(d, msg, from.id, null);
                        pushUnseen(me.id);
                    }
                }
            }, r.l("delay"), TimeUnit.MILLISECONDS);
            return null;
        });

        // WebSocket (the Cookie header names the user)
        on("GET", SOCKET_PATH, r -> new MockResponse().withWebSocketUpgrade(new Conn(r.me.id, r.token, r.host)));
    }
}
