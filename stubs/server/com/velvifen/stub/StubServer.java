// Stand-in for the app's HTTP server (api.example, api.tips.example, yy.tripapp.example, ... see stubs/hosts):
// answers every path the app calls, computed from an in-memory store seeded from stubs/server/data.json.
package com.velvifen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {
    static final int PAGE = 10;
    static final String SEED = "stubs/server/data.json", KEY = "velvifen.stub.server";
    static final ObjectMapper JSON = new ObjectMapper();
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    static final String[] FAV_KINDS = {"messageId", "topicId", "areaId", "tagId", "recommendId"};
    private static Runnable stopper;   // stops this copy's server; kept in a system property, shared by all class loaders
    private static Map<String, Object> store;
    private static final Map<String, byte[]> uploads = new HashMap<>();

    /** Serves on port 80 of the address stubs/hosts gives the app's hosts (127.0.0.1), once per JVM; a copy of this class in another (Robolectric) class loader hands over to this one. */
    public static synchronized void start() {
        Object running = System.getProperties().get(KEY);
        if (running != null && running == stopper) return;
        if (store == null) reset();
        if (running != null) ((Runnable) running).run();
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 80), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", new StubServer());
        server.start();
        stopper = () -> server.stop(0);
        System.getProperties().put(KEY, stopper);
    }

    public static void reset() { reset(true); }

    /** Restores the store to data.json, or (seeded false) to empty lists with the same menu settings. */
    @SuppressWarnings("unchecked")
    public static synchronized void reset(boolean seeded) {
        try {
            store = JSON.readValue(new File(SEED), Map.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!seeded) for (Object v : store.values()) if (v instanceof List) ((List<?>) v).clear();
        uploads.clear();
    }

    /** Live view of a store list, e.g. "feedbacks", "messages", "favs", "users". */
    public static synchronized List<Map<String, Object>> list(String name) { return L(name); }

    /** Live view of the menu settings: sort, visibility, versionCode. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> menu() { return (Map<String, Object>) store.get("menu"); }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        byte[] body = null;
        synchronized (StubServer.class) {
            Map<String, byte[]> files = new HashMap<>();
            Map<String, String> p = params(ex, files);
            @SuppressWarnings("unchecked") Map<String, Object> menu = (Map<String, Object>) store.get("menu");
            if (path.startsWith("/v1.1/")) {
                Object r = api(path.substring(6), p, files);
                if (r != null) body = JSON.writeValueAsBytes(r);
            } else if (path.equals("/menu/sort.txt") || path.equals("/menu/visibility.txt")) {
                type = "text/plain; charset=utf-8";
                body = String.valueOf(menu.get(path.substring(6, path.length() - 4))).getBytes(UTF_8);
            } else if (path.equals("/menu/version.txt")) {
                type = "text/plain";
                body = String.valueOf(menu.get("versionCode")).getBytes(UTF_8);
            } else if (path.equals("/menu/velvifen.apk")) {
                type = "application/vnd.android.package-archive";
                body = new byte[I(menu, "apkSize")];
                for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + 7);
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                body = png(path);
            } else if (path.startsWith("/upload/")) {
                type = "image/jpeg";
                body = uploads.get(path.substring(8));
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    // ---- endpoints: {"status":200,"result":...} or {"status":<other>,"msg":...}; null → HTTP 404

    static Object api(String name, Map<String, String> p, Map<String, byte[]> files) {
        int cur = Math.max(1, ip(p, "cur")), uid = ip(p, p.containsKey("curUserId") ? "curUserId" : "userId");
        switch (name) {
            case "topicList": {
                Comparator<Map<String, Object>> c = ip(p, "orderBy") == 0
                        ? Comparator.comparingInt(t -> -(I(t, "likeCount") + comments("topicId", I(t, "id")).size())) : NEWEST;
                return ok(page(sorted(L("topics"), c), cur).stream().map(t -> topicRow(t, uid)).collect(Collectors.toList()));
            }
            case "commentList": {
                boolean topic = ip(p, "topicId") != 0;
                String kind = topic ? "topicId" : "messageId";
                Map<String, Object> target = find(topic ? "topics" : "messages", ip(p, kind));
                if (target == null) return fail(topic ? "话题不存在" : "帖子不存在");
                Map<String, Object> author = find("users", I(target, "userId")), r = new LinkedHashMap<>();
                r.put("user", author == null ? null : m("name", author.get("name"), "logo", author.get("logo")));
                if (topic) {
                    r.put("topic", topicRow(target, uid));
                } else {
                    r.put("message", messageRow(target, uid));
                    Map<String, Object> a = areaOf(target);
                    if (a != null) r.put("area", m("id", a.get("id"), "name", a.get("name"), "count", inArea(I(a, "id")).size()));
                }
                r.put("fav", fav(uid, kind, I(target, "id")));
                r.put("commentList", page(comments(kind, I(target, "id")), cur).stream()
                        .map(c -> commentRow(c, I(target, "userId"))).collect(Collectors.toList()));
                return ok(r);
            }
            case "saveComment": {
                boolean topic = ip(p, "topicId") != 0;
                String kind = topic ? "topicId" : "messageId";
                if (find("users", ip(p, "userId")) == null) return fail("请先登录");
                if (blank(p.get("content"))) return fail("内容不能为空");
                Map<String, Object> target = find(topic ? "topics" : "messages", ip(p, kind));
                if (target == null) return fail(topic ? "话题不存在" : "帖子不存在");
                Map<String, Object> c = m("id", nextId("comments"), "messageId", topic ? 0 : I(target, "id"),
                        "topicId", topic ? I(target, "id") : 0, "userId", ip(p, "userId"), "parentId", ip(p, "parentId"),
                        "type", ip(p, "type"), "floor", comments(kind, I(target, "id")).size() + 1,
                        "content", p.get("content"), "likeCount", 0, "createTime", now());
                L("comments").add(c);
                return ok(commentRow(c, I(target, "userId")));
            }
            case "recommendList": {
                Map<String, Object> r = new LinkedHashMap<>();
                if (ip(p, "type") == 0) {
                    List<Map<String, Object>> rows = page(sorted(L("messages"), NEWEST), cur).stream()
                            .map(x -> messageRow(x, uid)).collect(Collectors.toList());
                    if (cur == 1) for (Map<String, Object> ad : L("adverts")) {
                        Map<String, Object> row = new LinkedHashMap<>(ad);
                        row.put("isAdvert", 1);
                        rows.add(Math.min(1, rows.size()), row);
                    }
                    r.put("messageList", rows);
                    r.put("areaList", cur == 1 ? L("banners") : List.of());
                    Map<String, Object> rec = L("recommends").isEmpty() ? null : L("recommends").get(0);
                    if (cur == 1 && rec != null) r.put("tag", recommendRow(rec, uid));
                    r.put("countryList", L("areas").stream().filter(a -> I(a, "type") == 1)
                            .map(a -> m("id", a.get("id"), "name", a.get("name"))).collect(Collectors.toList()));
                } else {
                    r.put("recommendList", page(L("recommends"), cur).stream().map(x -> recommendRow(x, uid)).collect(Collectors.toList()));
                    r.put("tagList", cur == 1 ? tagRows(true) : List.of());
                }
                return ok(r);
            }
            case "areaList": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> continent : children(0)) {
                    rows.add(m("type", 0, "id", continent.get("id"), "name", continent.get("name")));
                    for (Map<String, Object> country : children(I(continent, "id"))) {
                        rows.add(m("type", 1, "id", country.get("id"), "name", country.get("name"), "logo", country.get("logo")));
                        List<Map<String, Object>> cities = children(I(country, "id"));
                        for (int i = 0; i < cities.size(); i += 2)
                            rows.add(m("type", 2, "item", cities.subList(i, Math.min(i + 2, cities.size())).stream()
                                    .map(a -> m("id", a.get("id"), "name", a.get("name"), "logo", a.get("logo"))).collect(Collectors.toList())));
                    }
                }
                // the areas page loads page 1 only (AreaFragment.onLoadMore fetches nothing), so page 1 holds every area
                return ok(m("hotList", cur == 1 ? hotAreas(-1) : List.of(), "areaList", cur == 1 ? rows : List.of()));
            }
            case "favList": {
                int t = ip(p, "type");
                if (t == 0) return ok(m("messageList", page(favs(uid, "messageId", "messages"), cur).stream()
                        .map(x -> messageRow(x, uid)).collect(Collectors.toList())));
                if (t == 1) return ok(m("favList", page(favs(uid, "areaId", "areas"), cur).stream()
                                .map(StubServer::areaCount).collect(Collectors.toList()),
                        "hotList", cur == 1 ? hotAreas(uid) : List.of()));
                return ok(m("recommendList", page(favs(uid, "recommendId", "recommends"), cur).stream()
                                .map(x -> recommendRow(x, uid)).collect(Collectors.toList()),
                        "tagList", cur == 1 ? favs(uid, "tagId", null).stream()
                                .map(g -> m("id", g.get("id"), "name", g.get("name"), "areaId", 0)).collect(Collectors.toList()) : List.of()));
            }
            case "messageList": {
                int areaId = ip(p, "areaId"), tagId = ip(p, "tagId");
                boolean tagPage = ip(p, "type") != 0;
                List<Map<String, Object>> hits = inArea(areaId).stream().filter(x -> hasTag(x, tagId)).collect(Collectors.toList());
                double lat = dp(p, "lat"), lng = dp(p, "lng");
                Comparator<Map<String, Object>> c = switch (ip(p, "orderBy")) {
                    case 0 -> HOT;
                    case 2 -> Comparator.comparingInt(x -> I(x, "nohelpCount") - I(x, "usefulCount"));
                    case 3 -> Comparator.comparingDouble(x -> distance(x, lat, lng));
                    default -> NEWEST;
                };
                Map<String, Object> r = new LinkedHashMap<>(), area = find("areas", areaId);
                if (area != null) r.put("area", m("id", areaId, "name", area.get("name"), "logo", area.get("logo"), "shortUrl", url("a", areaId)));
                r.put("fav", tagPage ? fav(uid, "tagId", tagId) : fav(uid, "areaId", areaId));
                r.put("shortUrl", tagPage ? url("g", tagId) : url("a", areaId));
                r.put("messageList", page(sorted(hits, c), cur).stream().map(x -> messageRow(x, uid)).collect(Collectors.toList()));
                if (cur > 1) return ok(r);
                List<Map<String, Object>> areas;
                if (tagPage) {   // areas holding messages with this tag
                    areas = L("messages").stream().filter(x -> hasTag(x, tagId)).map(StubServer::areaOf)
                            .filter(Objects::nonNull).distinct().collect(Collectors.toList());
                } else {         // the area (or its parent when it has no sub-areas) and its sub-areas
                    int scope = area == null || !children(areaId).isEmpty() ? areaId : I(area, "parent");
                    areas = new ArrayList<>(children(scope));
                    if (find("areas", scope) != null) areas.add(0, find("areas", scope));
                }
                r.put("areaList", areas.stream().map(a -> m("id", a.get("id"), "name", a.get("name"))).collect(Collectors.toList()));
                List<Map<String, Object>> local = inArea(areaId), tags = new ArrayList<>(), sons = new ArrayList<>();
                tags.add(m("id", 0, "name", "全部", "sonList", List.of()));
                Map<String, Object> sel = tagId == 0 ? null : tagById(parentTag(tagId) == 0 ? tagId : parentTag(tagId));
                for (Map<String, Object> g : L("tags")) {
                    List<Map<String, Object>> counted = sonList(g).stream().map(s -> m("id", s.get("id"), "name", s.get("name"),
                            "count", (int) local.stream().filter(x -> hasTag(x, I(s, "id"))).count())).collect(Collectors.toList());
                    tags.add(m("id", g.get("id"), "name", g.get("name"), "sonList", counted));
                    if (sel == null || sel == g) counted.stream().filter(s -> I(s, "count") > 0).forEach(sons::add);
                }
                r.put("tagList", tags);
                r.put("sonList", sons);
                return ok(r);
            }
            case "recommendMessage": {
                Map<String, Object> rec = find("recommends", ip(p, "id"));
                if (rec == null) return fail("推荐不存在");
                Map<String, Object> r = new LinkedHashMap<>();
                if (cur == 1) r.put("recommend", recommendRow(rec, uid));
                r.put("fav", fav(uid, "recommendId", I(rec, "id")));
                r.put("shortUrl", url("r", I(rec, "id")));
                r.put("messageList", page(ids(rec, "messageIds", "messages"), cur).stream().map(x -> messageRow(x, uid)).collect(Collectors.toList()));
                return ok(r);
            }
            case "keywordList":
                return ok(((List<?>) store.get("keywords")).stream().map(k -> m("name", k)).collect(Collectors.toList()));
            case "search": {
                String k = p.getOrDefault("keyword", "").trim();
                List<Map<String, Object>> areas = k.isEmpty() ? List.of() : L("areas").stream().filter(a -> matches(k, a)).collect(Collectors.toList());
                List<Map<String, Object>> hits = k.isEmpty() ? List.of() : L("messages").stream().filter(x -> S(x, "content").contains(k)
                        || !S(x, "scenic").isEmpty() && (S(x, "scenic").contains(k) || k.contains(S(x, "scenic")))
                        || areas.stream().anyMatch(a -> within(x, I(a, "id")))).collect(Collectors.toList());
                return ok(m("areaList", areas.stream().map(a -> m("id", a.get("id"), "name", a.get("name"), "type", a.get("type"))).collect(Collectors.toList()),
                        "messageList", page(sorted(hits, NEWEST), cur).stream().map(x -> messageRow(x, 0)).collect(Collectors.toList())));
            }
            case "userData":
                if (ip(p, "type") == 0) return ok(page(sorted(L("messages").stream().filter(x -> I(x, "userId") == uid)
                        .collect(Collectors.toList()), NEWEST), cur).stream().map(x -> messageRow(x, uid)).collect(Collectors.toList()));
                return ok(page(sorted(L("pushes").stream().filter(x -> I(x, "userId") == 0 || I(x, "userId") == uid)
                        .collect(Collectors.toList()), NEWEST), cur).stream().map(x -> m("content", x.get("content"), "createTime", x.get("createTime")))
                        .collect(Collectors.toList()));
            case "tagList":
                return ok(tagRows(false));
            case "saveMessage": {
                if (find("users", uid) == null) return fail("请先登录");
                if (blank(p.get("content"))) return fail("内容不能为空");
                List<Integer> tagIds = new ArrayList<>(), areaIds = new ArrayList<>();
                for (String s : p.getOrDefault("tagIds", "").split(","))
                    if (!s.isBlank() && tagById(Integer.parseInt(s.trim())) != null) tagIds.add(Integer.parseInt(s.trim()));
                for (String s : p.getOrDefault("areaIds", "").split(",")) {
                    int id = s.isBlank() ? 0 : Integer.parseInt(s.split("_")[0].trim());
                    if (find("areas", id) != null && !areaIds.contains(id)) areaIds.add(id);
                }
                Map<String, Object> x = m("id", nextId("messages"), "userId", uid, "areaIds", areaIds, "tagIds", tagIds,
                        "content", p.get("content"), "logo", upload(files), "scenic", p.getOrDefault("tag", ""), "type", ip(p, "type"),
                        "createTime", now(), "likeCount", 0, "usefulCount", 0, "nohelpCount", 0, "lat", dp(p, "lat"), "lng", dp(p, "lng"));
                L("messages").add(x);
                return ok(messageRow(x, uid));
            }
            case "saveTopic": {
                if (find("users", uid) == null) return fail("请先登录");
                if (blank(p.get("title")) || blank(p.get("content"))) return fail("标题和内容不能为空");
                Map<String, Object> t = m("id", nextId("topics"), "userId", uid, "title", p.get("title"), "content", p.get("content"),
                        "logo", upload(files), "likeCount", 0, "createTime", now());
                L("topics").add(t);
                return ok(topicRow(t, uid));
            }
            case "saveFeedback":
                if (blank(p.get("content"))) return fail("内容不能为空");
                L("feedbacks").add(m("content", p.get("content"), "createTime", now()));
                return ok(null);
            case "addLike": {
                String kind = ip(p, "messageId") != 0 ? "messages" : ip(p, "topicId") != 0 ? "topics" : "comments";
                Map<String, Object> x = find(kind, ip(p, kind.replaceAll("s$", "Id")));
                if (x == null) return fail("内容不存在");
                x.put("likeCount", I(x, "likeCount") + 1);
                return ok(m("likeCount", x.get("likeCount")));
            }
            case "addUseful": {
                Map<String, Object> x = find("messages", ip(p, "messageId"));
                if (x == null) return fail("帖子不存在");
                String key = ip(p, "type") == 0 ? "usefulCount" : "nohelpCount";
                x.put(key, I(x, key) + 1);
                return ok(m(key, x.get(key)));
            }
            case "saveFav": {
                if (find("users", uid) == null) return fail("请先登录");
                for (String kind : FAV_KINDS) {
                    int id = ip(p, kind);
                    if (id == 0) continue;
                    L("favs").removeIf(f -> I(f, "userId") == uid && kind.equals(f.get("kind")) && I(f, "id") == id);
                    if (ip(p, "delete") == 0) L("favs").add(m("userId", uid, "kind", kind, "id", id));
                }
                return ok(null);
            }
            case "saveHistory":
                if (find("users", uid) == null) return fail("请先登录");
                L("history").add(m("userId", uid, "createTime", now()));
                return ok(null);
            case "saveUser": {
                Map<String, Object> u = L("users").stream().filter(x -> Objects.equals(x.get("platform"), p.get("platform"))
                        && Objects.equals(x.get("openId"), p.get("openId"))).findFirst().orElse(null);
                if (blank(p.get("platform")) || blank(p.get("openId"))) return fail("登录信息不完整");
                if (u == null) L("users").add(u = m("id", nextId("users"), "platform", p.get("platform"), "openId", p.get("openId")));
                if (!blank(p.get("name"))) u.put("name", p.get("name"));
                if (p.get("logo") != null) u.put("logo", p.get("logo"));
                return ok(m("id", u.get("id"), "name", u.get("name"), "logo", u.get("logo")));
            }
            default:
                return null;
        }
    }

    // ---- rows as the app reads them

    static Map<String, Object> messageRow(Map<String, Object> x, int uid) {
        int id = I(x, "id");
        Map<String, Object> a = areaOf(x), u = find("users", I(x, "userId"));
        List<Map<String, Object>> tags = ints(x, "tagIds").stream().map(StubServer::tagById).filter(Objects::nonNull)
                .map(g -> m("id", g.get("id"), "name", g.get("name"))).collect(Collectors.toList());
        return m("isAdvert", 0, "id", id, "content", x.get("content"), "logo", S(x, "logo"), "scenic", S(x, "scenic"),
                "createTime", x.get("createTime"), "likeCount", I(x, "likeCount"), "usefulCount", I(x, "usefulCount"),
                "nohelpCount", I(x, "nohelpCount"), "commentCount", comments("messageId", id).size(), "fav", fav(uid, "messageId", id),
                "areaId", a == null ? 0 : a.get("id"), "areaName", a == null ? "" : a.get("name"), "tags", tags,
                "tag", tags.stream().map(g -> (String) g.get("name")).collect(Collectors.joining(" ")),
                "userId", I(x, "userId"), "userName", u == null ? "" : u.get("name"), "userLogo", u == null ? "" : u.get("logo"),
                "shortUrl", url("m", id));
    }

    static Map<String, Object> topicRow(Map<String, Object> t, int uid) {
        int id = I(t, "id");
        Map<String, Object> u = find("users", I(t, "userId"));
        return m("id", id, "title", t.get("title"), "content", t.get("content"), "logo", S(t, "logo"),
                "userLogo", u == null ? "" : u.get("logo"), "userName", u == null ? "" : u.get("name"), "createTime", t.get("createTime"),
                "likeCount", I(t, "likeCount"), "commentCount", comments("topicId", id).size(), "fav", fav(uid, "topicId", id),
                "shortUrl", url("t", id));
    }

    /** owner is 1 when the comment's writer also wrote the message/topic. */
    static Map<String, Object> commentRow(Map<String, Object> c, int ownerId) {
        Map<String, Object> u = find("users", I(c, "userId"));
        return m("id", c.get("id"), "content", c.get("content"), "createTime", c.get("createTime"), "floor", I(c, "floor"),
                "parentId", I(c, "parentId"), "type", I(c, "type"), "likeCount", I(c, "likeCount"),
                "owner", I(c, "userId") == ownerId ? 1 : 0, "userName", u == null ? "" : u.get("name"), "logo", u == null ? "" : u.get("logo"));
    }

    static Map<String, Object> recommendRow(Map<String, Object> r, int uid) {
        return m("id", r.get("id"), "style", I(r, "style"), "title", r.get("title"), "logo", r.get("logo"), "content", r.get("content"),
                "count", ints(r, "messageIds").size(), "fav", fav(uid, "recommendId", I(r, "id")));
    }

    /** One row of sub-tag buttons per tag; withArea adds areaId 0 for TagClickListener. */
    static List<List<Map<String, Object>>> tagRows(boolean withArea) {
        return L("tags").stream().map(g -> sonList(g).stream().map(s -> withArea
                ? m("id", s.get("id"), "name", s.get("name"), "areaId", 0) : m("id", s.get("id"), "name", s.get("name")))
                .collect(Collectors.toList())).collect(Collectors.toList());
    }

    // ---- store queries

    static final Comparator<Map<String, Object>> NEWEST = Comparator.comparing((Map<String, Object> x) -> S(x, "createTime")).reversed();
    static final Comparator<Map<String, Object>> HOT =
            Comparator.comparingInt(x -> -(I(x, "likeCount") + I(x, "usefulCount") + comments("messageId", I(x, "id")).size()));

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> L(String name) { return (List<Map<String, Object>>) store.get(name); }

    static Map<String, Object> find(String list, int id) {
        for (Map<String, Object> x : L(list)) if (I(x, "id") == id) return x;
        return null;
    }

    static int nextId(String list) {
        return L(list).stream().mapToInt(x -> I(x, "id")).max().orElse(0) + 1;
    }

    static List<Map<String, Object>> sorted(List<Map<String, Object>> list, Comparator<Map<String, Object>> c) {
        List<Map<String, Object>> r = new ArrayList<>(list);
        r.sort(c.thenComparing(x -> -I(x, "id")));
        return r;
    }

    static <T> List<T> page(List<T> list, int cur) {
        int from = Math.min((cur - 1) * PAGE, list.size());
        return new ArrayList<>(list.subList(from, Math.min(from + PAGE, list.size())));
    }

    static List<Map<String, Object>> comments(String kind, int id) {
        List<Map<String, Object>> r = L("comments").stream().filter(c -> I(c, kind) == id).collect(Collectors.toList());
        r.sort(Comparator.comparingInt(c -> I(c, "floor")));
        return r;
    }

    static int fav(int uid, String kind, int id) {
        return L("favs").stream()
                .anyMatch(f -> I(f, "userId") == uid && kind.equals(f.get("kind")) && I(f, "id") == id) ? 1 : 0;
    }

    /** The user's favourites of one kind, newest first; list null = tags. */
    static List<Map<String, Object>> favs(int uid, String kind, String list) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> f : L("favs"))
            if (I(f, "userId") == uid && kind.equals(f.get("kind"))) {
                Map<String, Object> x = list == null ? tagById(I(f, "id")) : find(list, I(f, "id"));
                if (x != null) r.add(0, x);
            }
        return r;
    }

    static List<Map<String, Object>> ids(Map<String, Object> x, String key, String list) {
        return ints(x, key).stream().map(id -> find(list, id)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static List<Integer> ints(Map<String, Object> x, String key) {
        return x.get(key) == null ? List.of() : (List<Integer>) x.get(key);
    }

    static List<Map<String, Object>> children(int parent) {
        return L("areas").stream().filter(a -> I(a, "parent") == parent).collect(Collectors.toList());
    }

    /** The message's most specific area. */
    static Map<String, Object> areaOf(Map<String, Object> x) {
        return ids(x, "areaIds", "areas").stream().max(Comparator.comparingInt(a -> I(a, "type"))).orElse(null);
    }

    /** Whether one of the message's areas is areaId or lies inside it. */
    static boolean within(Map<String, Object> x, int areaId) {
        for (Map<String, Object> a : ids(x, "areaIds", "areas"))
            for (Map<String, Object> up = a; up != null; up = find("areas", I(up, "parent"))) if (I(up, "id") == areaId) return true;
        return false;
    }

    static List<Map<String, Object>> inArea(int areaId) {
        return L("messages").stream().filter(x -> areaId == 0 || within(x, areaId)).collect(Collectors.toList());
    }

    /** Cities by message count (not already favourited by uid), as {id, name, logo, count}. */
    static List<Map<String, Object>> hotAreas(int uid) {
        return L("areas").stream().filter(a -> I(a, "type") == 2 && fav(uid, "areaId", I(a, "id")) == 0)
                .map(StubServer::areaCount).sorted(Comparator.comparingInt(a -> -I(a, "count"))).limit(8).collect(Collectors.toList());
    }

    static Map<String, Object> areaCount(Map<String, Object> a) {
        return m("id", a.get("id"), "name", a.get("name"), "logo", a.get("logo"), "count", inArea(I(a, "id")).size());
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> sonList(Map<String, Object> tag) {
        return tag.get("sonList") == null ? List.of() : (List<Map<String, Object>>) tag.get("sonList");
    }

    static Map<String, Object> tagById(int id) {
        for (Map<String, Object> g : L("tags")) {
            if (I(g, "id") == id) return g;
            for (Map<String, Object> s : sonList(g)) if (I(s, "id") == id) return s;
        }
        return null;
    }

    static int parentTag(int id) {
        for (Map<String, Object> g : L("tags"))
            for (Map<String, Object> s : sonList(g)) if (I(s, "id") == id) return I(g, "id");
        return 0;
    }

    /** tagId 0 matches all; a tag matches its own messages and its sub-tags' messages. */
    static boolean hasTag(Map<String, Object> x, int tagId) {
        return tagId == 0 || ints(x, "tagIds").stream().anyMatch(t -> t == tagId || parentTag(t) == tagId);
    }

    static boolean matches(String k, Map<String, Object> a) {
        String n = S(a, "name");
        return !n.isEmpty() && (n.contains(k) || k.contains(n));
    }

    static double distance(Map<String, Object> x, double lat, double lng) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(D(x, "lat")), dl = Math.toRadians(D(x, "lng") - lng);
        return Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dl)));
    }

    /** Stores an uploaded file and returns its URL on this server, or "" without one. */
    static String upload(Map<String, byte[]> files) {
        if (files.get("upload") == null) return "";
        String name = (uploads.size() + 1) + ".jpg";
        uploads.put(name, files.get("upload"));
        return "http://api.example/upload/" + name;
    }

    // ---- small helpers

    static Map<String, Object> ok(Object result) { return m("status", 200, "result", result); }

    static Map<String, Object> fail(String msg) { return m("status", 500, "msg", msg); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String url(String kind, int id) { return "http://m.tripapp.example/" + kind + "/" + id; }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    static boolean blank(String s) { return s == null || s.isBlank(); }

    static int I(Map<String, Object> x, String k) { return x.get(k) == null ? 0 : ((Number) x.get(k)).intValue(); }

    static double D(Map<String, Object> x, String k) { return x.get(k) == null ? 0 : ((Number) x.get(k)).doubleValue(); }

    static String S(Map<String, Object> x, String k) { return x.get(k) == null ? "" : x.get(k).toString(); }

    static int ip(Map<String, String> p, String k) { return blank(p.get(k)) ? 0 : (int) Double.parseDouble(p.get(k).trim()); }

    static double dp(Map<String, String> p, String k) { return blank(p.get(k)) ? 0 : Double.parseDouble(p.get(k).trim()); }

    /** Query string plus the body: urlencoded form, or multipart (text parts UTF-8, file parts into files). */
    static Map<String, String> params(HttpExchange ex, Map<String, byte[]> files) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/form-data")) {
            String boundary = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher n = NAME.matcher(h < 0 ? "" : part.substring(0, h));
                if (!n.find()) continue;
                byte[] v = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
                if (part.substring(0, h).contains("filename=")) files.put(n.group(1), v);
                else p.put(n.group(1), new String(v, UTF_8));
            }
        } else {
            form(new String(body, UTF_8), p);
        }
        return p;
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** A small PNG whose colour comes from the path. */
    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, path.hashCode() & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
