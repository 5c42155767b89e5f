// Replacement server for the app's backend: its in-memory state and JSON views, written from server-api.md.
package cool.blaster.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

/** All server data. Dispatcher threads lock on this object; tests should too when they seed or read. */
public final class State {
    /** JSON strings that start with this prefix get "http://host" put in front when sent. */
    public static final String M = "/api/media/";
    public static final String[] LIKE_EMOJIS = {"❤️", "🔥", "😂", "👍", "😍"};

    public static final class User {
        public long id;
        public String name, gender = "male", birthDate = "1998-05-20", role, fcmToken;
        public boolean temp, paused, verified, globalMuted, silentBanned;
        public int coin, star;
        public Long premiumUntil;
        boolean premium() { return premiumUntil != null && premiumUntil > System.currentTimeMillis() / 1000; }
        public int potentialPremium; // seconds of premium trial on offer
        public long banUntil, banReason, lastOnline = System.currentTimeMillis();
        public final List<JsonObject> linked = new ArrayList<>();
        public final List<JsonObject> cards = new ArrayList<>();
    }

    public static final class Dialog {
        public long id, a, b;
        public final List<JsonObject> messages = new ArrayList<>(); // oldest first
        public final Map<Long, Integer> unread = new HashMap<>();
        public long peer(long me) { return me == a ? b : a; }
    }

    public static final class Stream {
        public long id, userId, startedAt = System.currentTimeMillis();
        public String title, status = "online";
        public int likes, gifts, stars;
        public final Map<String, Integer> emojis = new LinkedHashMap<>();
        public final Set<Long> viewers = new LinkedHashSet<>(), everViewed = new LinkedHashSet<>();
        public final List<JsonObject> messages = new ArrayList<>();
    }

    public static final class Notice {
        public String id, type;
        public long to, from, cardId;
        public LocalDateTime at = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(java.time.temporal.ChronoUnit.MILLIS);
        public boolean seen;
    }

    public final AtomicLong userIds = new AtomicLong(1000), ids = new AtomicLong(100000);
    public int startCoins = 100;
    public int adEvery = 10;                                              // a feed ad after this many seen reports
    public final Map<Long, Integer> seenReports = new HashMap<>();       // user id -> seen reports sent
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Long> sessions = new HashMap<>();           // cookie token -> user id
    public final Map<String, String> phoneCodes = new HashMap<>();       // phone -> last code sent
    public final Map<String, String> phoneHashes = new HashMap<>();      // phone_code_hash -> phone
    public final Map<String, Long> accounts = new HashMap<>();           // "vk:<social_id>", "phone:<phone>" -> user id
    public final Map<Long, Long> cardOwner = new HashMap<>();
    public final Map<String, Long> uploads = new HashMap<>();            // "<user>:<sha1 of bytes>" -> card id
    public final Set<String> likes = new LinkedHashSet<>();              // "<user>:<card>"
    public final Map<String, String> emotions = new LinkedHashMap<>();   // "<user>:<card>" -> emotion
    public final Set<String> seen = new HashSet<>();                     // "<user>:<card>"
    public final Map<Long, Set<Long>> follows = new HashMap<>();         // follower -> followed users
    public final List<Dialog> dialogs = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<JsonObject> reports = new ArrayList<>();           // ReportRequest + "by"
    public final Map<Long, Stream> streams = new LinkedHashMap<>();
    public final List<JsonObject> giftEvents = new ArrayList<>();        // {from, to, stream_id, gift_id, price, ts}
    public final List<JsonObject> purchases = new ArrayList<>();         // {user_id, product_id, token, amount}
    public final List<JsonObject> log = new ArrayList<>();               // calls only recorded: analytics, ads, fcm...
    public final List<JsonObject> gifts = new ArrayList<>(), products = new ArrayList<>(),
            inAppProducts = new ArrayList<>(), tasks = new ArrayList<>(), ideas = new ArrayList<>(),
            melodies = new ArrayList<>(), songs = new ArrayList<>(), slideshows = new ArrayList<>(),
            tags = new ArrayList<>(), icebreakers = new ArrayList<>();
    public final Map<String, byte[]> media = new HashMap<>();
    public final Map<String, String> mediaTypes = new HashMap<>();

    public State() { seed(); }

    // ---- small JSON helpers ----
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    static JsonElement el(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        JsonArray a = new JsonArray();
        for (Object x : (Iterable<?>) v) a.add(el(x));
        return a;
    }

    static String str(JsonObject j, String k) {
        return j != null && j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : null;
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
    }

    // ---- queries tests can use ----
    public synchronized String lastPhoneCode(String phone) { return phoneCodes.get(phone); }

    public synchronized User user(long id) { return users.get(id); }

    public synchronized User userByToken(String token) {
        Long id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    public synchronized String login(User u) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        return token;
    }

    public synchronized User newUser(String name, String gender, String birthDate, boolean temp) {
        User u = new User();
        u.id = userIds.incrementAndGet();
        u.name = name;
        if (gender != null) u.gender = gender;
        if (birthDate != null) u.birthDate = birthDate;
        u.temp = temp;
        u.coin = temp ? 0 : startCoins;
        users.put(u.id, u);
        return u;
    }

    public synchronized void link(User u, String type, String key, String originalName, String phone) {
        accounts.put(type + ":" + key, u.id);
        u.linked.add(o("type", type, "original_name", originalName, "phone", phone));
        u.temp = false;
    }

    public synchronized JsonObject card(long id) {
        Long owner = cardOwner.get(id);
        if (owner == null || !users.containsKey(owner)) return null;
        for (JsonObject c : users.get(owner).cards) if (c.get("id").getAsLong() == id) return c;
        return null;
    }

    public synchronized String putMedia(String name, byte[] bytes, String type) {
        media.put(name, bytes);
        mediaTypes.put(name, type);
        return M + name;
    }

    public synchronized JsonObject addPhotoCard(User u, String url, int order, String text, int color, String uploadHash) {
        long id = ids.incrementAndGet();
        JsonObject c = o("id", id, "type", "photo", "order", order, "text", text, "color", color, "total_views", 0,
                "photo", o("id", id, "preview_url", url, "url", url), "hide", false, "is_seen", false,
                "upload_hash", uploadHash, "reason_id", 0, "total_reactions", 0, "idea_id", 0);
        return addCard(u, c);
    }

    public synchronized JsonObject addVideoCard(User u, String url, String frame, float duration, int order, String text,
                                                int color, String uploadHash) {
        long id = ids.incrementAndGet();
        JsonObject video = o("id", id, "duration", duration, "with_sound", true, "width", 720, "height", 1280,
                "rotate", 0, "first_frame_800", frame, "first_frame_320", frame, "first_frame_160", frame,
                "first_frame_130", frame, "files", o("mp4", url), "hls_ready", false, "avg_color", "3366cc",
                "ios_frontal", false, "preview_video", url);
        JsonObject c = o("id", id, "type", "video", "order", order, "text", text, "color", color, "total_views", 0,
                "video", video, "hide", false, "is_seen", false, "upload_hash", uploadHash, "reason_id", 0,
                "total_reactions", 0, "idea_id", 0);
        return addCard(u, c);
    }

    synchronized JsonObject addCard(User u, JsonObject c) {
        u.cards.add(c);
        cardOwner.put(c.get("id").getAsLong(), u.id);
        return c;
    }

    public synchronized boolean isFollowing(long who, long whom) {
        Set<Long> s = follows.get(who);
        return s != null && s.contains(whom);
    }

    public synchronized boolean reported(long by, long user, int reason) {
        for (JsonObject r : reports)
            if (r.get("by").getAsLong() == by && str(r, "user_id") != null && r.get("user_id").getAsLong() == user
                    && str(r, "reason_id") != null && r.get("reason_id").getAsInt() == reason) return true;
        return false;
    }

    public synchronized Stream liveStream(long userId) {
        for (Stream s : streams.values()) if (s.userId == userId && "online".equals(s.status)) return s;
        return null;
    }

    public synchronized Dialog dialog(long a, long b, boolean create) {
        for (Dialog d : dialogs) if ((d.a == a && d.b == b) || (d.a == b && d.b == a)) return d;
        if (!create) return null;
        Dialog d = new Dialog();
        d.id = ids.incrementAndGet();
        d.a = a;
        d.b = b;
        dialogs.add(d);
        return d;
    }

    /** Adds a message from `from` to the dialog; the peer gets one more unread. */
    public synchronized JsonObject addMessage(Dialog d, long from, String type, String text, JsonObject reaction) {
        JsonObject m = o("id", ids.incrementAndGet(), "is_seen", false, "dialog_id", d.id, "user_id", from, "text", text,
                "created_at", now(), "created_at_ts", System.currentTimeMillis(), "type", type, "reaction", reaction);
        d.messages.add(m);
        long peer = d.peer(from);
        d.unread.put(peer, d.unread.getOrDefault(peer, 0) + 1);
        return m;
    }

    public synchronized void markRead(Dialog d, long me) {
        d.unread.put(me, 0);
        for (JsonObject m : d.messages) if (m.get("user_id").getAsLong() != me) m.addProperty("is_seen", true);
    }

    public synchronized int unseen(long userId) {
        int n = 0;
        for (Notice x : notices) if (x.to == userId && !x.seen) n++;
        return n;
    }

    public synchronized Notice notice(long to, long from, String type, long cardId) {
        Notice n = new Notice();
        n.id = String.valueOf(ids.incrementAndGet());
        n.to = to;
        n.from = from;
        n.type = type;
        n.cardId = cardId;
        notices.add(0, n);
        return n;
    }

    // ---- JSON views (computed for the viewer `me`, which may be null) ----
    String avatar(User u) {
        for (JsonObject c : u.cards) {
            if (c.has("photo")) return c.getAsJsonObject("photo").get("url").getAsString();
            if (c.has("video")) return str(c.getAsJsonObject("video"), "first_frame_320");
        }
        return null;
    }

    JsonObject reactionsOn(List<Long> cardIds) {
        JsonObject r = o("cry", 0, "mmm", 0, "wow", 0, "love", 0, "angry", 0, "laugh", 0, "dislike", 0);
        for (Map.Entry<String, String> e : emotions.entrySet()) {
            long card = Long.parseLong(e.getKey().substring(e.getKey().indexOf(':') + 1));
            if (cardIds.contains(card) && r.has(e.getValue())) r.addProperty(e.getValue(), r.get(e.getValue()).getAsInt() + 1);
        }
        return r;
    }

    /** A user's reactions, or none while all are 0 (the app shows the badge whenever they are present). */
    JsonObject userReactions(List<Long> cardIds) {
        JsonObject r = reactionsOn(cardIds);
        for (Map.Entry<String, JsonElement> e : r.entrySet()) if (e.getValue().getAsInt() > 0) return r;
        return null;
    }

    int likesOn(long cardId) {
        int n = 0;
        for (String l : likes) if (l.endsWith(":" + cardId)) n++;
        return n;
    }

    public synchronized JsonObject cardJson(JsonObject c, User me) {
        JsonObject j = c.deepCopy();
        long id = c.get("id").getAsLong();
        JsonObject reactions = reactionsOn(Collections.singletonList(id));
        int total = 0;
        for (Map.Entry<String, JsonElement> e : reactions.entrySet()) total += e.getValue().getAsInt();
        j.add("reactions", reactions);
        j.addProperty("total_reactions", total);
        j.addProperty("total_likes", likesOn(id));
        if (me != null) {
            j.addProperty("is_like", likes.contains(me.id + ":" + id));
            j.addProperty("is_seen", seen.contains(me.id + ":" + id) || cardOwner.get(id) == me.id);
            if (emotions.containsKey(me.id + ":" + id)) j.addProperty("emotion", emotions.get(me.id + ":" + id));
        }
        return j;
    }

    public synchronized JsonObject userJson(User u, User me) {
        boolean self = me != null && me.id == u.id;
        JsonArray cards = new JsonArray();
        List<Long> cardIds = new ArrayList<>();
        int likesReceived = 0;
        for (JsonObject c : u.cards) {
            cardIds.add(c.get("id").getAsLong());
            likesReceived += likesOn(c.get("id").getAsLong());
            if (self || !c.get("hide").getAsBoolean()) cards.add(cardJson(c, me));
        }
        int likesSent = 0, subscribers = 0, gifted = 0;
        for (String l : likes) if (l.startsWith(u.id + ":")) likesSent++;
        for (Set<Long> s : follows.values()) if (s.contains(u.id)) subscribers++;
        for (JsonObject g : giftEvents) if (g.get("from").getAsLong() == u.id) gifted += g.get("price").getAsInt();
        Set<Long> subscribes = follows.get(u.id);
        Stream live = liveStream(u.id);
        String avatar = avatar(u);
        int age = Period.between(LocalDate.parse(u.birthDate), LocalDate.now()).getYears();
        return o("id", u.id, "name", u.name, "gender", u.gender, "age", age, "cards", cards,
                "distance", self ? null : 1.5, "birth_date", u.birthDate,
                "linked_accounts", self ? u.linked : new ArrayList<Object>(), "unseen_cards", false, "target_card_id", 0,
                "emotions", userReactions(cardIds), "preview", avatar, "premium_available_until", u.premiumUntil,
                "potential_premium_time", self ? u.potentialPremium : 0,
                "rest_likes", -1, "likes_limit_period", 0, "verified", u.verified, "is_paused", u.paused,
                "search_distance", o("from", 1, "to", -1), "last_online", u.lastOnline, "role", u.role,
                "total_likes_sent", likesSent, "ctr", 0, "total_likes_received", likesReceived,
                "balances", o("coin", u.coin, "star", u.star), "avatar", avatar, "image", avatar,
                "spend_stat", o("coins_gifted", gifted, "stars_received", u.star),
                "subscribers_amount", subscribers, "subscribes_amount", subscribes == null ? 0 : subscribes.size(),
                "is_following_you", me != null && isFollowing(u.id, me.id),
                "is_followed_by_you", me != null && isFollowing(me.id, u.id),
                "is_subscribed", me != null && isFollowing(me.id, u.id),
                "withdraw_rules", o("min_withdraw_amount", 1000, "rate", 100, "currency_mask", "$%@", "currency", "USD"),
                "has_cards", !u.cards.isEmpty(), "messaging", true, "need_to_be_top_1", 0, "need_to_next_place", 0,
                "position", 0, "stars", u.star, "to_be_in_rating", 0,
                "blocked", me != null && reported(me.id, u.id, 1000),
                "can_chat_in_streams", !u.globalMuted && (me == null || !reported(me.id, u.id, 1002)),
                "kicked_out", me != null && reported(me.id, u.id, 1001), "gifted", gifted,
                "online_stream", live == null ? null : o("id", live.id, "preview", avatar));
    }

    public synchronized JsonObject dialogJson(Dialog d, User me) {
        User peer = users.get(d.peer(me.id));
        List<JsonObject> msgs = new ArrayList<>();
        if (!d.messages.isEmpty()) msgs.add(d.messages.get(d.messages.size() - 1));
        List<Long> myCards = new ArrayList<>();
        for (JsonObject c : me.cards) myCards.add(c.get("id").getAsLong());
        return o("id", d.id, "image", avatar(peer), "unread_count", d.unread.getOrDefault(me.id, 0),
                "user", userJson(peer, me), "messages", msgs, "emotions", userReactions(myCards));
    }

    public synchronized JsonObject chatCard(JsonObject c) {
        String preview = c.has("photo") ? c.getAsJsonObject("photo").get("url").getAsString()
                : c.has("video") ? str(c.getAsJsonObject("video"), "first_frame_320") : null;
        return o("id", c.get("id"), "type", c.get("type"), "preview", preview, "text", str(c, "text"),
                "color", c.get("color"));
    }

    public synchronized JsonObject noticeJson(Notice n, User me) {
        JsonObject c = n.cardId == 0 ? null : card(n.cardId);
        User from = users.get(n.from);
        return o("id", n.id, "type", n.type, "create_at", n.at.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                "users", from == null ? new ArrayList<Object>() : Collections.singletonList(userJson(from, me)),
                "is_seen", n.seen, "card", c == null ? null : chatCard(c));
    }

    public synchronized JsonObject streamJson(Stream s, User me, String url) {
        User u = users.get(s.userId);
        String preview = avatar(u);
        return o("id", s.id, "preview", preview, "blured_frame", preview, "avg_color", "3366cc", "name", u.name,
                "subtitle", s.title, "status", s.status, "user", userJson(u, me), "viewers_amount", s.viewers.size(),
                "total_likes", s.likes, "url", url, "balances", o("coin", u.coin, "star", u.star), "title", s.title,
                "message", "", "ban_until_ts", u.banUntil, "reason_id", u.banReason, "meta", "");
    }

    // ---- seed data ----
    static byte[] png(int rgb) {
        BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++) for (int x = 0; x < 90; x++) img.setRGB(x, y, y < 80 ? rgb : rgb / 2 & 0x7f7f7f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    private void seed() {
        String mp4 = putMedia("seed.mp4", Base64.getDecoder().decode(SeedMedia.MP4), "video/mp4");
        String m4a = "seed.m4a";
        media.put(m4a, Base64.getDecoder().decode(SeedMedia.M4A));
        mediaTypes.put(m4a, "audio/mp4");
        int[] colors = {0xE91E63, 0x3F51B5, 0x009688, 0xFF9800, 0x9C27B0, 0x795548};
        for (int i = 0; i < colors.length; i++) putMedia("img" + i + ".png", png(colors[i]), "image/png");
        // The casting tutorial's slides (the app's fixed CDN paths): plain placeholders.
        for (String n : new String[] {"1", "1-bottom", "2", "3"}) putMedia("images/live-tutor-slide-" + n + ".webp", png(0x673AB7), "image/png");
        String[][] people = {{"Anna", "female", "1999-03-14"}, {"Max", "male", "1996-07-02"},
                {"Kate", "female", "2000-11-23"}, {"Leo", "male", "1994-01-30"}};
        for (int i = 0; i < people.length; i++) {
            User u = newUser(people[i][0], people[i][1], people[i][2], false);
            u.star = 50 * i;
            link(u, "phone", "+1555000000" + (i + 1), "+1555000000" + (i + 1), "+1555000000" + (i + 1));
            addPhotoCard(u, M + "img" + i + ".png", 0, "Hi, I'm " + u.name, colors[i], null);
            addVideoCard(u, mp4, M + "img" + (i + 1) + ".png", 1f, 1, null, colors[i + 1], null);
        }
        follows.put(1002L, new LinkedHashSet<>(Collections.singletonList(1001L)));
        Stream live = new Stream();
        live.id = ids.incrementAndGet();
        live.userId = 1004;
        live.title = "Evening chat";
        streams.put(live.id, live);

        String[][] giftRows = {{"Rose", "basic", "5"}, {"Heart", "basic", "10"}, {"Rocket", "full_width", "50"}, {"Rain", "rain", "100"}};
        for (int i = 0; i < giftRows.length; i++)
            gifts.add(o("id", i + 1, "type", "gift", "title", giftRows[i][0], "description", giftRows[i][0] + " gift",
                    "gradient", o("from", "#FF5F6D", "to", "#FFC371"), "icon", M + "img" + i + ".png",
                    "price", Integer.parseInt(giftRows[i][2]), "currency", "coin", "style", giftRows[i][1],
                    "loop_count", 1, "price_to", Integer.parseInt(giftRows[i][2])));
        products.add(o("id", 1, "type", "rewind", "status", "active", "price", 10, "premium_price", 5,
                "description", "Go back to the last card", "title", "Rewind", "icon", M + "img4.png"));
        inAppProducts.add(o("product_id", "coins_100", "amount", 100, "currency", "coin"));
        inAppProducts.add(o("product_id", "coins_500", "amount", 500, "currency", "coin"));
        tasks.add(o("id", 1, "status", "available", "recharge", "24h", "amount", 10, "type", "check_in",
                "name", "check_in", "title", "Daily check-in", "button", "Get", "gradient", o("from", "43CEA2", "to", "185A9D")));
        tasks.add(o("id", 2, "status", "available", "recharge", "7d", "amount", 30, "type", "sharing_instagram",
                "name", "sharing_instagram", "title", "Share to Instagram", "button", "Share", "gradient", o("from", "F7971E", "to", "FFD200")));
        String[] tagNames = {"music", "travel", "sport"};
        for (int i = 0; i < tagNames.length; i++) tags.add(o("id", i + 1, "title", "#" + tagNames[i], "image", M + "img" + i + ".png"));
        for (int i = 0; i < 2; i++) {
            List<JsonObject> ideaCards = new ArrayList<>();
            for (int k = 0; k < 3; k++) {
                User author = users.get(1001L + k);
                ideaCards.add(o("id", ids.incrementAndGet(), "type", "video", "video", author.cards.get(1).get("video"),
                        "color", "3366cc", "image_url", M + "img" + k + ".png", "user", userJson(author, null),
                        "label", k == 0 ? "example" : null));
            }
            ideas.add(o("id", i + 1, "icon_url", M + "img" + (i + 2) + ".png", "image", M + "img" + (i + 2) + ".png",
                    "name", i == 0 ? "Tell a story" : "Show your hobby", "tag", tags.get(i), "cards", ideaCards,
                    "type", "interview", "description", "Record a short video", "total_cards", ideaCards.size(),
                    "cards_promo", new ArrayList<Object>(), "subtitle", "Idea #" + (i + 1)));
        }
        String[] melodyNames = {"Sunny", "Chill", "Drive"};
        for (int i = 0; i < melodyNames.length; i++)
            melodies.add(o("id", i + 1, "icon", M + "img" + i + ".png", "name", melodyNames[i], "file",
                    M + "melody" + (i + 1) + ".m4a", "duration", 2f));
        for (int i = 0; i < 3; i++)
            songs.add(o("id", 100 + i, "icon", M + "img" + i + ".png", "name", "Song " + (i + 1), "file",
                    M + "song" + (i + 1) + ".m4a", "color", "3366cc", "author", "Artist " + (i + 1), "duration", 2f));
        for (int i = 0; i < 3; i++) {
            media.put("melody" + (i + 1) + ".m4a", media.get(m4a));
            media.put("song" + (i + 1) + ".m4a", media.get(m4a));
            mediaTypes.put("melody" + (i + 1) + ".m4a", "audio/mp4");
            mediaTypes.put("song" + (i + 1) + ".m4a", "audio/mp4");
        }
        slideshows.add(o("id", 1, "icon", M + "img5.png", "source_url", M + "slideshow1.mp4", "example_url", mp4,
                "avg_color", "3366cc", "preview", M + "img5.png", "max_images", 5, "min_images", 2,
                "frame_box", o("x", 0, "y", 0, "width", 90, "height", 160), "frame_duration", 1f,
                "width", 90, "height", 160, "title", "Classic"));
        media.put("slideshow1.mp4", media.get("seed.mp4"));
        mediaTypes.put("slideshow1.mp4", "video/mp4");
        icebreakers.add(o("id", 1, "priority", 1, "titles", Collections.singletonList("What made you smile today?")));
        icebreakers.add(o("id", 2, "priority", 2, "titles", Collections.singletonList("Best trip ever?")));
    }
}
