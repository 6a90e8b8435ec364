/*
 * Stand-in for the app's API server, which can't be had: a small in-process HTTP server
 * (com.sun.net.httpserver) with in-memory state seeded from seed.json. Every answer is computed
 * from that state and the request; tests act as the other users through its public methods.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    public static final int ERR_NOT_SIGNED_IN = 2;
    public static final int ERR_BAD_LINK = 3;
    public static final int ERR_NOT_FOUND = 4;
    public static final int ERR_BAD_IMAGE = 8;
    public static final int ERR_IMAGE_TOO_SMALL = 21;

    /**
     * How long get/ waits for an event before it answers with none.
     */
    static final long LONG_POLL_MILLIS = 3000;

    private final HttpServer http;
    private final String base;
    private final JSONObject seed;

    private final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
    private final Map<String, Long> keys = new HashMap<String, Long>();
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private final Set<String> likes = new HashSet<String>();
    private final List<JSONObject> meetings = new ArrayList<JSONObject>();
    private final Set<String> deletedContacts = new HashSet<String>();
    private final Map<Long, List<JSONObject>> events = new HashMap<Long, List<JSONObject>>();
    private final Map<Long, byte[]> photoFiles = new HashMap<Long, byte[]>();
    private long nextId = 1000;

    /**
     * Payment confirmations and location updates as they arrived.
     */
    public final List<JSONObject> payments = new ArrayList<JSONObject>();
    public final List<JSONObject> locationUpdates = new ArrayList<JSONObject>();

    public ApiServer(int port) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/apiserver/seed.json").toPath()),
                StandardCharsets.UTF_8));
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            users.put(seedUsers.getJSONObject(i).getLong("id"), seedUsers.getJSONObject(i));
        }
        JSONArray seedLikes = seed.getJSONArray("likes");
        for (int i = 0; i < seedLikes.length(); i++) {
            likes.add(seedLikes.getJSONArray(i).getLong(0) + ">" + seedLikes.getJSONArray(i).getLong(1));
        }
        JSONArray seedMeetings = seed.getJSONArray("meetings");
        for (int i = 0; i < seedMeetings.length(); i++) {
            meetings.add(seedMeetings.getJSONObject(i));
        }
        JSONArray seedMessages = seed.getJSONArray("messages");
        for (int i = 0; i < seedMessages.length(); i++) {
            JSONObject m = seedMessages.getJSONObject(i);
            addMessage(m.getLong("from"), m.getLong("to"), m.getString("message").replace("{base}", base),
                    System.currentTimeMillis() - m.getLong("minutes_ago") * 60000);
        }
        messages.sort((a, b) -> Long.compare(a.optLong("time"), b.optLong("time")));
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // The client went away.
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public String getBaseUrl() {
        return base;
    }

    public ApiServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    // ---- what tests do as the other users, and what they read back ----

    /**
     * The secret a deep link for the user carries.
     */
    public synchronized String getSecret(long uid) {
        return users.get(uid).optString("secret");
    }

    public synchronized Long getUserIdForKey(String key) {
        return keys.get(key);
    }

    public synchronized JSONObject getUser(long uid) {
        return users.get(uid);
    }

    public synchronized void sendMessage(long from, long to, String text) {
        addMessage(from, to, text, System.currentTimeMillis());
        addEvent(to, "newmess");
    }

    public synchronized void like(long from, long to) {
        likes.add(from + ">" + to);
        addEvent(to, "like_new");
    }

    public synchronized void addEvent(long uid, String type) {
        if (!events.containsKey(uid)) {
            events.put(uid, new ArrayList<JSONObject>());
        }
        try {
            events.get(uid).add(new JSONObject().put("type", type));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        notifyAll();
    }

    public synchronized boolean isContactDeleted(long uid, long contact) {
        return deletedContacts.contains(uid + ">" + contact);
    }

    /**
     * The user's messages from the contact not read yet.
     */
    public synchronized int unreadCount(long uid, long contact) {
        int count = 0;
        for (JSONObject m : messages) {
            if (m.optLong("from") == contact && m.optLong("to") == uid && !m.optBoolean("read")) {
                count++;
            }
        }
        return count;
    }

    public synchronized byte[] getPhotoFile(long photoId) {
        return photoFiles.get(photoId);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
        }
        if (path.startsWith("photo/")) {
            byte[] image = photo(Long.parseLong(path.split("/")[1]));
            send(exchange, image != null ? 200 : 404, "image/png", image != null ? image : new byte[0]);
            return;
        }
        JSONObject reply = path.equals("get/") ? longPoll(params.get("key")) : answer(path, params, contentType, body);
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject answer(String path, Map<String, String> params, String contentType, byte[] body)
            throws Exception {
        switch (path) {
            case "dict/const/":
                return ok().put("data", seed.getJSONObject("const_dictionary"));
            case "dict/profile/":
                return ok().put("data", seed.getJSONObject("profile_dictionary"));
            case "user/create/":
                return createUser(params);
            case "user/deeplink/":
                long linked = parseLong(params.get("user_id"));
                if (!users.containsKey(linked) || !getSecret(linked).equals(params.get("secret"))) {
                    return error(ERR_BAD_LINK, "Wrong link");
                }
                keys.put(params.get("key"), linked);
                return ok().put("user", userJson(linked, linked));
            case "location/":
                return ok().put("data", findCities(String.valueOf(params.get("name"))));
            case "location/step/":
                return ok().put("data", locationStep(params));
            default:
        }
        Long me = keys.get(params.get("key"));
        if (me == null) {
            return error(ERR_NOT_SIGNED_IN, "Not signed in");
        }
        int offset = (int) parseLong(params.get("offset"));
        int limit = (int) parseLong(params.get("limit"));
        switch (path) {
            case "user/get/":
                return ok().put("user", userJson(me, me));
            case "user/location/":
                users.get(me).put("lat", Double.parseDouble(params.get("lat"))).put("lng", Double.parseDouble(params.get("lng")));
                locationUpdates.add(new JSONObject(params).put("uid", me));
                return ok();
            case "user/photo/add/":
                return addPhoto(me, contentType, body);
            case "contacts/":
                return ok().put("data", page(contacts(me), offset, limit));
            case "contacts/delete/":
                deletedContacts.add(me + ">" + parseLong(params.get("uid")));
                return ok();
            case "messages/":
                return ok().put("messages", page(history(me, parseLong(params.get("uid"))), offset, limit));
            case "messages/read/":
                long contact = parseLong(params.get("uid"));
                for (JSONObject m : messages) {
                    if (m.getLong("from") == contact && m.getLong("to") == me) {
                        m.put("read", true);
                    }
                }
                return ok();
            case "sympathy/":
                List<JSONObject> liked = sympathy(me, parseLong(params.get("type")) == 1);
                return ok().put("users", page(liked, offset, limit)).put("has_more", offset + limit < liked.size());
            case "meetings/":
                JSONArray spotlight = page(spotlight(me, parseLong(params.get("type")) == 1), offset, limit);
                return ok().put("spotlight", spotlight).put("_n", spotlight.length());
            case "search/":
                List<JSONObject> people = new ArrayList<JSONObject>();
                for (long uid : users.keySet()) {
                    if (uid != me) {
                        people.add(userJson(uid, me));
                    }
                }
                return ok().put("data", new JSONArray(people));
            case "payment/confirm/":
                payments.add(new JSONObject(params).put("uid", me));
                return ok();
            default:
                return error(ERR_NOT_FOUND, "Unknown method " + path);
        }
    }

    /**
     * Waits for an event of the key's user and hands over (and empties) the queue.
     */
    private synchronized JSONObject longPoll(String key) throws JSONException, InterruptedException {
        Long me = keys.get(key);
        if (me == null) {
            return error(ERR_NOT_SIGNED_IN, "Not signed in");
        }
        long until = System.currentTimeMillis() + LONG_POLL_MILLIS;
        while ((events.get(me) == null || events.get(me).isEmpty()) && System.currentTimeMillis() < until) {
            wait(Math.max(1, until - System.currentTimeMillis()));
        }
        List<JSONObject> queued = events.remove(me);
        return ok().put("events", new JSONArray(queued != null ? queued : new ArrayList<JSONObject>()));
    }

    private JSONObject createUser(Map<String, String> params) throws JSONException {
        if (params.get("name") == null || params.get("name").trim().isEmpty()) {
            return error(7, "Name is required");
        }
        long uid = nextId++;
        JSONObject user = new JSONObject()
                .put("id", uid)
                .put("name", params.get("name"))
                .put("gender", params.get("sex"))
                .put("birth", params.get("birthday"))
                .put("photos", new JSONArray())
                .put("user_search", new JSONObject()
                        .put("age_from", parseLong(params.get("search_age_from")))
                        .put("age_to", parseLong(params.get("search_age_to"))))
                .put("about", new JSONObject()
                        .put("hheight", new JSONObject().put("id", parseLong(params.get("height")) - 137))
                        .put("car", new JSONObject().put("id", parseLong(params.get("car"))))
                        .put("place_for_meet", new JSONObject().put("id", parseLong(params.get("place")))));
        JSONObject city = find(seed.getJSONArray("cities"), parseLong(params.get("city")));
        if (city != null) {
            setCity(user, city);
        }
        users.put(uid, user);
        keys.put(params.get("key"), uid);
        return ok().put("user", userJson(uid, uid));
    }

    private void setCity(JSONObject user, JSONObject city) throws JSONException {
        user.put("city_id", city.getLong("id")).put("city_name", city.getString("name"))
                .put("region_id", city.getLong("region_id"))
                .put("region_name", find(seed.getJSONArray("regions"), city.getLong("region_id")).getString("name"))
                .put("country_id", city.getLong("country_id"))
                .put("country_name", find(seed.getJSONArray("countries"), city.getLong("country_id")).getString("name"));
    }

    /**
     * Stores the "photo" part of a multipart upload; the image must decode and be at least 200
     * pixels on its shorter side.
     */
    private JSONObject addPhoto(long me, String contentType, byte[] body) throws Exception {
        byte[] image = multipartPart(body, contentType.substring(contentType.indexOf("boundary=") + 9), "photo");
        BufferedImage decoded = image != null ? ImageIO.read(new ByteArrayInputStream(image)) : null;
        if (decoded == null) {
            return error(ERR_BAD_IMAGE, "Bad image");
        }
        if (Math.min(decoded.getWidth(), decoded.getHeight()) < 200) {
            return error(ERR_IMAGE_TOO_SMALL, "Image too small");
        }
        long photoId = nextId++;
        photoFiles.put(photoId, image);
        users.get(me).getJSONArray("photos").put(photoId);
        return ok().put("photo", photoJson(photoId));
    }

    private static byte[] multipartPart(byte[] body, String boundary, String name) {
        byte[] header = ("name=\"" + name + "\"").getBytes(StandardCharsets.UTF_8);
        int start = indexOf(body, header, 0);
        if (start < 0) {
            return null;
        }
        start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start) + 4;
        int end = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8), start);
        byte[] part = new byte[end - start];
        System.arraycopy(body, start, part, 0, part.length);
        return part;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * An uploaded file, or a plain image in a colour of its own for a seeded photo.
     */
    private synchronized byte[] photo(long photoId) throws IOException {
        if (photoFiles.containsKey(photoId)) {
            return photoFiles.get(photoId);
        }
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((photoId * 37 % 360) / 360f, 0.5f, 0.9f));
        g.fillRect(0, 0, 300, 300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- state to JSON ----

    private JSONObject photoJson(long photoId) throws JSONException {
        return new JSONObject().put("id", photoId).put("url", base + "photo/" + photoId + "/@.jpg");
    }

    /**
     * The user as the app reads it, seen by the viewer: photos, likes, unread messages and the last
     * message between the two.
     */
    private JSONObject userJson(long uid, long viewer) throws JSONException {
        JSONObject user = users.get(uid);
        JSONObject json = new JSONObject(user.toString());
        json.remove("secret");
        json.remove("photos");
        JSONArray photoIds = user.getJSONArray("photos");
        JSONArray photos = new JSONArray();
        for (int i = 0; i < photoIds.length(); i++) {
            photos.put(photoJson(photoIds.getLong(i)));
        }
        json.put("photos_new", photos);
        if (photos.length() > 0) {
            json.put("photo_new", photos.getJSONObject(0));
        }
        if (uid == viewer) {
            json.put("paid_till_ts", user.optString("paid_till_ts", "1970-01-01 00:00:00"));
        } else {
            json.put("user_id", uid);
            json.put("voted", likes.contains(viewer + ">" + uid) ? "like" : "false");
            json.put("new_messages", unreadCount(viewer, uid));
            List<JSONObject> history = history(viewer, uid);
            if (!history.isEmpty()) {
                json.put("last_message", history.get(0).toString());
            }
        }
        return json;
    }

    private void addMessage(long from, long to, String text, long time) {
        try {
            messages.add(new JSONObject().put("id", nextId++).put("from", from).put("to", to).put("message", text)
                    .put("time", time).put("read", false));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Messages between the two, newest first, typed from me's side.
     */
    private List<JSONObject> history(long me, long other) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject m = messages.get(i);
            boolean out = m.getLong("from") == me && m.getLong("to") == other;
            if (out || m.getLong("from") == other && m.getLong("to") == me) {
                result.add(new JSONObject().put("id", m.getLong("id")).put("message", m.getString("message"))
                        .put("type", out ? "out" : "in").put("created", iso.format(new Date(m.getLong("time")))));
            }
        }
        return result;
    }

    /**
     * Everyone me has messages with, most recent conversation first, less deleted contacts.
     */
    private List<JSONObject> contacts(long me) throws JSONException {
        List<Long> order = new ArrayList<Long>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject m = messages.get(i);
            long other = m.getLong("from") == me ? m.getLong("to") : m.getLong("to") == me ? m.getLong("from") : 0;
            if (other != 0 && !order.contains(other) && !deletedContacts.contains(me + ">" + other)) {
                order.add(other);
            }
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (long uid : order) {
            result.add(userJson(uid, me));
        }
        return result;
    }

    /**
     * Users me liked, or only those who liked me back.
     */
    private List<JSONObject> sympathy(long me, boolean mutual) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (long uid : users.keySet()) {
            if (likes.contains(me + ">" + uid) && (!mutual || likes.contains(uid + ">" + me))) {
                result.add(userJson(uid, me));
            }
        }
        return result;
    }

    /**
     * Others' meetings, or me's own, each with its user under "info".
     */
    private List<JSONObject> spotlight(long me, boolean mine) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject meeting : meetings) {
            long uid = meeting.getLong("uid");
            if ((uid == me) == mine) {
                JSONObject info = userJson(uid, me);
                result.add(new JSONObject(meeting.toString()).put("info", info)
                        .put("user_search", info.optJSONObject("user_search")));
            }
        }
        return result;
    }

    private JSONArray findCities(String name) throws JSONException {
        JSONArray cities = seed.getJSONArray("cities");
        JSONArray result = new JSONArray();
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            if (city.getString("name").toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
                JSONObject found = new JSONObject();
                setCity(found, city);
                result.put(found.put("type", "city").put("geo_id", city.getLong("id")).put("name", city.getString("name")));
            }
        }
        return result;
    }

    private JSONArray locationStep(Map<String, String> params) throws JSONException {
        String type = params.get("type");
        JSONArray all = seed.getJSONArray("country".equals(type) ? "countries" : "region".equals(type) ? "regions" : "cities");
        String parentKey = "region".equals(type) ? "country_id" : "region_id";
        long parent = parseLong(params.get(parentKey));
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if ("country".equals(type) || item.getLong(parentKey) == parent) {
                result.put(new JSONObject().put("id", item.getLong("id")).put("name", item.getString("name")));
            }
        }
        return result;
    }

    // ---- helpers ----

    private static JSONObject find(JSONArray items, long id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray page(List<JSONObject> items, int offset, int limit) {
        return new JSONArray(items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size())));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errno", 0);
    }

    private static JSONObject error(int errno, String text) throws JSONException {
        return new JSONObject().put("errno", errno).put("error", text);
    }

    private static long parseLong(String value) {
        try {
            return value != null ? (long) Double.parseDouble(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
