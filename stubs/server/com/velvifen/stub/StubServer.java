// Stand-in for the app's HTTP server (api.example, api.tips.example, yy.tripapp.example, ... see stubs/hosts):
// answers every path the app calls, computed from an in-memory store seeded from stubs/server/data.json.
package com.velvifen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.codehaus.jackson.map.ObjectMapper;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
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
    static final String SEED = "stubs/server/data.json";
    static final String KEY = "velvifen.stub.server";
    static final ObjectMapper JSON = new ObjectMapper();
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    static final String[] FAV_KINDS = {"messageId", "topicId", "areaId", "tagId", "recommendId"};
    private static Runnable stopper;   // stops this copy's server; kept in a system property, shared by all class loaders
    private static Map<String, Object> store;
    private static final Map<String, byte[]> uploads = new HashMap<>();

    /** Serves HTTPS on port 443 of the address stubs/hosts gives the app's hosts (127.0.0.1), once per JVM, with the key pom.xml makes (the tests' trust store); a copy of this class in another (Robolectric) class loader hands over to this one. */
    public static synchronized void start() {
        Object running = System.getProperties().get(KEY);
        if (running != null && running == stopper) {
            return;
        }
        if (store == null) {
            reset();
        }
        if (running != null) {
            ((Runnable) running).run();
        }
        HttpsServer server;
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", new StubServer());
        server.start();
        stopper = () -> server.stop(0);
        System.getProperties().put(KEY, stopper);
    }

    public static void reset() {
        reset(true);
    }

    /** Restores the store to data.json, or (seeded false) to empty lists with the same menu settings. */
    @SuppressWarnings("unchecked")
    public static synchronized void reset(boolean seeded) {
        try {
            store = JSON.readValue(new File(SEED), Map.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!seeded) {
            for (Object value : store.values()) {
                if (value instanceof List) {
                    ((List<?>) value).clear();
                }
            }
        }
        uploads.clear();
    }

    /** Live view of a store list, e.g. "feedbacks", "messages", "favs", "users". */
    public static synchronized List<Map<String, Object>> list(String name) {
        return storeList(name);
    }

    /** Live view of the menu settings: sort, visibility, versionCode. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> menu() {
        return (Map<String, Object>) store.get("menu");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        byte[] body = null;
        synchronized (StubServer.class) {
            Map<String, byte[]> files = new HashMap<>();
            Map<String, String> params = readParams(exchange, files);
            @SuppressWarnings("unchecked")
            Map<String, Object> menu = (Map<String, Object>) store.get("menu");
            if (path.startsWith("/v1.1/")) {
                Object result = api(path.substring(6), params, files);
                if (result != null) {
                    body = JSON.writeValueAsBytes(result);
                }
            } else if (path.equals("/menu/sort.txt") || path.equals("/menu/visibility.txt")) {
                type = "text/plain; charset=utf-8";
                body = String.valueOf(menu.get(path.substring(6, path.length() - 4))).getBytes(UTF_8);
            } else if (path.equals("/menu/version.txt")) {
                type = "text/plain";
                body = String.valueOf(menu.get("versionCode")).getBytes(UTF_8);
            } else if (path.equals("/menu/velvifen.apk")) {
                type = "application/vnd.android.package-archive";
                body = new byte[intOf(menu, "apkSize")];
                for (int i = 0; i < body.length; i++) {
                    body[i] = (byte) (i * 31 + 7);
                }
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                body = png(path);
            } else if (path.startsWith("/upload/")) {
                type = "image/jpeg";
                body = uploads.get(path.substring(8));
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    // ---- endpoints: {"status":200,"result":...} or {"status":<other>,"msg":...}; null → HTTP 404

    static Object api(String name, Map<String, String> params, Map<String, byte[]> files) {
        int cur = Math.max(1, intParam(params, "cur"));
        int uid = intParam(params, params.containsKey("curUserId") ? "curUserId" : "userId");
        switch (name) {
            case "topicList": {
                Comparator<Map<String, Object>> order = NEWEST;
                if (intParam(params, "orderBy") == 0) {
                    order = Comparator.comparingInt(topic -> -(intOf(topic, "likeCount")
                            + comments("topicId", intOf(topic, "id")).size()));
                }
                return ok(page(sorted(storeList("topics"), order), cur).stream()
                        .map(topic -> topicRow(topic, uid))
                        .collect(Collectors.toList()));
            }
            case "commentList": {
                boolean topic = intParam(params, "topicId") != 0;
                String kind = topic ? "topicId" : "messageId";
                Map<String, Object> target = find(topic ? "topics" : "messages", intParam(params, kind));
                if (target == null) {
                    return fail(topic ? "话题不存在" : "帖子不存在");
                }
                Map<String, Object> author = find("users", intOf(target, "userId"));
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("user", author == null ? null : map("name", author.get("name"), "logo", author.get("logo")));
                if (topic) {
                    result.put("topic", topicRow(target, uid));
                } else {
                    result.put("message", messageRow(target, uid));
                    Map<String, Object> area = areaOf(target);
                    if (area != null) {
                        result.put("area", map("id", area.get("id"), "name", area.get("name"),
                                "count", inArea(intOf(area, "id")).size()));
                    }
                }
                result.put("fav", fav(uid, kind, intOf(target, "id")));
                result.put("commentList", page(comments(kind, intOf(target, "id")), cur).stream()
                        .map(comment -> commentRow(comment, intOf(target, "userId")))
                        .collect(Collectors.toList()));
                return ok(result);
            }
            case "saveComment": {
                boolean topic = intParam(params, "topicId") != 0;
                String kind = topic ? "topicId" : "messageId";
                if (find("users", intParam(params, "userId")) == null) {
                    return fail("请先登录");
                }
                if (blank(params.get("content"))) {
                    return fail("内容不能为空");
                }
                Map<String, Object> target = find(topic ? "topics" : "messages", intParam(params, kind));
                if (target == null) {
                    return fail(topic ? "话题不存在" : "帖子不存在");
                }
                Map<String, Object> comment = map("id", nextId("comments"),
                        "messageId", topic ? 0 : intOf(target, "id"),
                        "topicId", topic ? intOf(target, "id") : 0,
                        "userId", intParam(params, "userId"),
                        "parentId", intParam(params, "parentId"),
                        "type", intParam(params, "type"),
                        "floor", comments(kind, intOf(target, "id")).size() + 1,
                        "content", params.get("content"),
                        "likeCount", 0,
                        "createTime", now());
                storeList("comments").add(comment);
                return ok(commentRow(comment, intOf(target, "userId")));
            }
            case "recommendList": {
                Map<String, Object> result = new LinkedHashMap<>();
                if (intParam(params, "type") == 0) {
                    List<Map<String, Object>> rows = page(sorted(storeList("messages"), NEWEST), cur).stream()
                            .map(message -> messageRow(message, uid))
                            .collect(Collectors.toList());
                    if (cur == 1) {
                        for (Map<String, Object> advert : storeList("adverts")) {
                            Map<String, Object> row = new LinkedHashMap<>(advert);
                            row.put("isAdvert", 1);
                            rows.add(Math.min(1, rows.size()), row);
                        }
                    }
                    result.put("messageList", rows);
                    result.put("areaList", cur == 1 ? storeList("banners") : List.of());
                    Map<String, Object> recommend = storeList("recommends").isEmpty() ? null : storeList("recommends").get(0);
                    if (cur == 1 && recommend != null) {
                        result.put("tag", recommendRow(recommend));
                    }
                    result.put("countryList", storeList("areas").stream()
                            .filter(area -> intOf(area, "type") == 1)
                            .map(StubServer::areaRow)
                            .collect(Collectors.toList()));
                } else {
                    result.put("recommendList", page(storeList("recommends"), cur).stream()
                            .map(StubServer::recommendRow)
                            .collect(Collectors.toList()));
                    result.put("tagList", cur == 1 ? tagRows(true) : List.of());
                }
                return ok(result);
            }
            case "areaList": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> continent : children(0)) {
                    rows.add(map("type", 0, "id", continent.get("id"), "name", continent.get("name")));
                    for (Map<String, Object> country : children(intOf(continent, "id"))) {
                        rows.add(map("type", 1, "id", country.get("id"), "name", country.get("name"),
                                "logo", country.get("logo")));
                        List<Map<String, Object>> cities = children(intOf(country, "id"));
                        for (int i = 0; i < cities.size(); i += 2) {
                            List<Map<String, Object>> pair = cities.subList(i, Math.min(i + 2, cities.size())).stream()
                                    .map(city -> map("id", city.get("id"), "name", city.get("name"), "logo", city.get("logo")))
                                    .collect(Collectors.toList());
                            rows.add(map("type", 2, "item", pair));
                        }
                    }
                }
                // the areas page loads page 1 only (AreaFragment.onLoadMore fetches nothing), so page 1 holds every area
                return ok(map("hotList", cur == 1 ? hotAreas(-1) : List.of(), "areaList", cur == 1 ? rows : List.of()));
            }
            case "favList": {
                int type = intParam(params, "type");
                if (type == 0) {
                    return ok(map("messageList", page(favs(uid, "messageId", "messages"), cur).stream()
                            .map(message -> messageRow(message, uid))
                            .collect(Collectors.toList())));
                }
                if (type == 1) {
                    List<Map<String, Object>> favAreas = page(favs(uid, "areaId", "areas"), cur).stream()
                            .map(StubServer::areaRow)
                            .collect(Collectors.toList());
                    return ok(map("favList", favAreas, "hotList", cur == 1 ? hotAreas(uid) : List.of()));
                }
                List<Map<String, Object>> recommends = page(favs(uid, "recommendId", "recommends"), cur).stream()
                        .map(StubServer::recommendRow)
                        .collect(Collectors.toList());
                List<Map<String, Object>> tags = cur == 1
                        ? favs(uid, "tagId", null).stream()
                                .map(tag -> map("id", tag.get("id"), "name", tag.get("name"), "areaId", 0))
                                .collect(Collectors.toList())
                        : List.of();
                return ok(map("recommendList", recommends, "tagList", tags));
            }
            case "messageList": {
                int areaId = intParam(params, "areaId");
                int tagId = intParam(params, "tagId");
                boolean tagPage = intParam(params, "type") != 0;
                List<Map<String, Object>> hits = inArea(areaId).stream()
                        .filter(message -> hasTag(message, tagId))
                        .collect(Collectors.toList());
                double lat = doubleParam(params, "lat");
                double lng = doubleParam(params, "lng");
                Comparator<Map<String, Object>> order = switch (intParam(params, "orderBy")) {
                    case 0 -> HOT;
                    case 2 -> Comparator.comparingInt(message -> intOf(message, "nohelpCount")
                            - intOf(message, "usefulCount"));
                    case 3 -> Comparator.comparingDouble(message -> distance(message, lat, lng));
                    default -> NEWEST;
                };
                Map<String, Object> result = new LinkedHashMap<>();
                Map<String, Object> area = find("areas", areaId);
                if (area != null) {
                    result.put("area", map("id", areaId, "name", area.get("name"), "logo", area.get("logo"),
                            "shortUrl", url("a", areaId)));
                }
                result.put("fav", tagPage ? fav(uid, "tagId", tagId) : fav(uid, "areaId", areaId));
                result.put("shortUrl", tagPage ? url("g", tagId) : url("a", areaId));
                result.put("messageList", page(sorted(hits, order), cur).stream()
                        .map(message -> messageRow(message, uid))
                        .collect(Collectors.toList()));
                if (cur > 1) {
                    return ok(result);
                }
                List<Map<String, Object>> areas;
                if (tagPage) {
                    // areas holding messages with this tag
                    areas = storeList("messages").stream()
                            .filter(message -> hasTag(message, tagId))
                            .map(StubServer::areaOf)
                            .filter(Objects::nonNull)
                            .distinct()
                            .collect(Collectors.toList());
                } else {
                    // the area (or its parent when it has no sub-areas) and its sub-areas
                    int scope = area == null || !children(areaId).isEmpty() ? areaId : intOf(area, "parent");
                    areas = new ArrayList<>(children(scope));
                    if (find("areas", scope) != null) {
                        areas.add(0, find("areas", scope));
                    }
                }
                result.put("areaList", areas.stream().map(StubServer::areaRow).collect(Collectors.toList()));
                List<Map<String, Object>> local = inArea(areaId);
                List<Map<String, Object>> tags = new ArrayList<>();
                List<Map<String, Object>> sons = new ArrayList<>();
                tags.add(map("id", 0, "name", "全部", "sonList", List.of()));
                Map<String, Object> selected = tagId == 0 ? null : tagById(parentTag(tagId) == 0 ? tagId : parentTag(tagId));
                for (Map<String, Object> tag : storeList("tags")) {
                    List<Map<String, Object>> counted = sonList(tag).stream()
                            .map(son -> map("id", son.get("id"), "name", son.get("name"),
                                    "count", (int) local.stream()
                                            .filter(message -> hasTag(message, intOf(son, "id")))
                                            .count()))
                            .collect(Collectors.toList());
                    tags.add(map("id", tag.get("id"), "name", tag.get("name"), "sonList", counted));
                    if (selected == null || selected == tag) {
                        counted.stream().filter(son -> intOf(son, "count") > 0).forEach(sons::add);
                    }
                }
                result.put("tagList", tags);
                result.put("sonList", sons);
                return ok(result);
            }
            case "recommendMessage": {
                Map<String, Object> recommend = find("recommends", intParam(params, "id"));
                if (recommend == null) {
                    return fail("推荐不存在");
                }
                Map<String, Object> result = new LinkedHashMap<>();
                if (cur == 1) {
                    result.put("recommend", recommendRow(recommend));
                }
                result.put("fav", fav(uid, "recommendId", intOf(recommend, "id")));
                result.put("shortUrl", url("r", intOf(recommend, "id")));
                result.put("messageList", page(ids(recommend, "messageIds", "messages"), cur).stream()
                        .map(message -> messageRow(message, uid))
                        .collect(Collectors.toList()));
                return ok(result);
            }
            case "keywordList":
                return ok(((List<?>) store.get("keywords")).stream()
                        .map(keyword -> map("name", keyword))
                        .collect(Collectors.toList()));
            case "search": {
                String keyword = params.getOrDefault("keyword", "").trim();
                List<Map<String, Object>> areas = keyword.isEmpty() ? List.of() : storeList("areas").stream()
                        .filter(area -> matches(keyword, area))
                        .collect(Collectors.toList());
                List<Map<String, Object>> hits = keyword.isEmpty() ? List.of() : storeList("messages").stream()
                        .filter(message -> text(message, "content").contains(keyword)
                                || !text(message, "scenic").isEmpty()
                                        && (text(message, "scenic").contains(keyword)
                                                || keyword.contains(text(message, "scenic")))
                                || areas.stream().anyMatch(area -> within(message, intOf(area, "id"))))
                        .collect(Collectors.toList());
                List<Map<String, Object>> areaRows = areas.stream()
                        .map(area -> map("id", area.get("id"), "name", area.get("name"), "type", area.get("type")))
                        .collect(Collectors.toList());
                List<Map<String, Object>> messageRows = page(sorted(hits, NEWEST), cur).stream()
                        .map(message -> messageRow(message, 0))
                        .collect(Collectors.toList());
                return ok(map("areaList", areaRows, "messageList", messageRows));
            }
            case "userData": {
                if (intParam(params, "type") == 0) {
                    List<Map<String, Object>> own = storeList("messages").stream()
                            .filter(message -> intOf(message, "userId") == uid)
                            .collect(Collectors.toList());
                    return ok(page(sorted(own, NEWEST), cur).stream()
                            .map(message -> messageRow(message, uid))
                            .collect(Collectors.toList()));
                }
                List<Map<String, Object>> pushes = storeList("pushes").stream()
                        .filter(push -> intOf(push, "userId") == 0 || intOf(push, "userId") == uid)
                        .collect(Collectors.toList());
                return ok(page(sorted(pushes, NEWEST), cur).stream()
                        .map(push -> map("content", push.get("content"), "createTime", push.get("createTime")))
                        .collect(Collectors.toList()));
            }
            case "tagList":
                return ok(tagRows(false));
            case "saveMessage": {
                if (find("users", uid) == null) {
                    return fail("请先登录");
                }
                if (blank(params.get("content"))) {
                    return fail("内容不能为空");
                }
                List<Integer> tagIds = new ArrayList<>();
                List<Integer> areaIds = new ArrayList<>();
                for (String part : params.getOrDefault("tagIds", "").split(",")) {
                    if (!part.isBlank() && tagById(Integer.parseInt(part.trim())) != null) {
                        tagIds.add(Integer.parseInt(part.trim()));
                    }
                }
                for (String part : params.getOrDefault("areaIds", "").split(",")) {
                    int id = part.isBlank() ? 0 : Integer.parseInt(part.split("_")[0].trim());
                    if (find("areas", id) != null && !areaIds.contains(id)) {
                        areaIds.add(id);
                    }
                }
                Map<String, Object> message = map("id", nextId("messages"), "userId", uid,
                        "areaIds", areaIds, "tagIds", tagIds,
                        "content", params.get("content"), "logo", upload(files),
                        "scenic", params.getOrDefault("tag", ""), "type", intParam(params, "type"),
                        "createTime", now(), "likeCount", 0, "usefulCount", 0, "nohelpCount", 0,
                        "lat", doubleParam(params, "lat"), "lng", doubleParam(params, "lng"));
                storeList("messages").add(message);
                return ok(messageRow(message, uid));
            }
            case "saveTopic": {
                if (find("users", uid) == null) {
                    return fail("请先登录");
                }
                if (blank(params.get("title")) || blank(params.get("content"))) {
                    return fail("标题和内容不能为空");
                }
                Map<String, Object> topic = map("id", nextId("topics"), "userId", uid,
                        "title", params.get("title"), "content", params.get("content"),
                        "logo", upload(files), "likeCount", 0, "createTime", now());
                storeList("topics").add(topic);
                return ok(topicRow(topic, uid));
            }
            case "saveFeedback":
                if (blank(params.get("content"))) {
                    return fail("内容不能为空");
                }
                storeList("feedbacks").add(map("content", params.get("content"), "createTime", now()));
                return ok(null);
            case "addLike": {
                String kind = intParam(params, "messageId") != 0 ? "messages"
                        : intParam(params, "topicId") != 0 ? "topics"
                        : "comments";
                Map<String, Object> liked = find(kind, intParam(params, kind.replaceAll("s$", "Id")));
                if (liked == null) {
                    return fail("内容不存在");
                }
                liked.put("likeCount", intOf(liked, "likeCount") + 1);
                return ok(map("likeCount", liked.get("likeCount")));
            }
            case "addUseful": {
                Map<String, Object> message = find("messages", intParam(params, "messageId"));
                if (message == null) {
                    return fail("帖子不存在");
                }
                String key = intParam(params, "type") == 0 ? "usefulCount" : "nohelpCount";
                message.put(key, intOf(message, key) + 1);
                return ok(map(key, message.get(key)));
            }
            case "saveFav": {
                if (find("users", uid) == null) {
                    return fail("请先登录");
                }
                for (String kind : FAV_KINDS) {
                    int id = intParam(params, kind);
                    if (id == 0) {
                        continue;
                    }
                    storeList("favs").removeIf(saved -> intOf(saved, "userId") == uid
                            && kind.equals(saved.get("kind")) && intOf(saved, "id") == id);
                    if (intParam(params, "delete") == 0) {
                        storeList("favs").add(map("userId", uid, "kind", kind, "id", id));
                    }
                }
                return ok(null);
            }
            case "saveHistory":
                if (find("users", uid) == null) {
                    return fail("请先登录");
                }
                storeList("history").add(map("userId", uid, "createTime", now()));
                return ok(null);
            case "saveUser": {
                Map<String, Object> user = storeList("users").stream()
                        .filter(existing -> Objects.equals(existing.get("platform"), params.get("platform"))
                                && Objects.equals(existing.get("openId"), params.get("openId")))
                        .findFirst()
                        .orElse(null);
                if (blank(params.get("platform")) || blank(params.get("openId"))) {
                    return fail("登录信息不完整");
                }
                if (user == null) {
                    user = map("id", nextId("users"), "platform", params.get("platform"), "openId", params.get("openId"));
                    storeList("users").add(user);
                }
                if (!blank(params.get("name"))) {
                    user.put("name", params.get("name"));
                }
                if (params.get("logo") != null) {
                    user.put("logo", params.get("logo"));
                }
                return ok(map("id", user.get("id"), "name", user.get("name"), "logo", user.get("logo")));
            }
            default:
                return null;
        }
    }

    // ---- rows as the app reads them

    static Map<String, Object> messageRow(Map<String, Object> message, int uid) {
        int id = intOf(message, "id");
        Map<String, Object> area = areaOf(message);
        Map<String, Object> user = find("users", intOf(message, "userId"));
        List<Map<String, Object>> tags = ints(message, "tagIds").stream()
                .map(StubServer::tagById)
                .filter(Objects::nonNull)
                .map(tag -> map("id", tag.get("id"), "name", tag.get("name")))
                .collect(Collectors.toList());
        String tagNames = tags.stream()
                .map(tag -> (String) tag.get("name"))
                .collect(Collectors.joining(" "));
        return map("isAdvert", 0, "id", id, "content", message.get("content"),
                "logo", text(message, "logo"), "scenic", text(message, "scenic"),
                "createTime", message.get("createTime"),
                "likeCount", intOf(message, "likeCount"), "usefulCount", intOf(message, "usefulCount"),
                "nohelpCount", intOf(message, "nohelpCount"), "commentCount", comments("messageId", id).size(),
                "fav", fav(uid, "messageId", id),
                "areaId", area == null ? 0 : area.get("id"), "areaName", area == null ? "" : area.get("name"),
                "tags", tags, "tag", tagNames,
                "userName", user == null ? "" : user.get("name"), "userLogo", user == null ? "" : user.get("logo"),
                "shortUrl", url("m", id));
    }

    static Map<String, Object> topicRow(Map<String, Object> topic, int uid) {
        int id = intOf(topic, "id");
        Map<String, Object> user = find("users", intOf(topic, "userId"));
        return map("id", id, "title", topic.get("title"), "content", topic.get("content"),
                "logo", text(topic, "logo"),
                "userLogo", user == null ? "" : user.get("logo"), "userName", user == null ? "" : user.get("name"),
                "createTime", topic.get("createTime"),
                "likeCount", intOf(topic, "likeCount"), "commentCount", comments("topicId", id).size(),
                "fav", fav(uid, "topicId", id),
                "shortUrl", url("t", id));
    }

    /** owner is 1 when the comment's writer also wrote the message/topic. */
    static Map<String, Object> commentRow(Map<String, Object> comment, int ownerId) {
        Map<String, Object> user = find("users", intOf(comment, "userId"));
        return map("id", comment.get("id"), "content", comment.get("content"), "createTime", comment.get("createTime"),
                "floor", intOf(comment, "floor"), "likeCount", intOf(comment, "likeCount"),
                "owner", intOf(comment, "userId") == ownerId ? 1 : 0,
                "userName", user == null ? "" : user.get("name"), "logo", user == null ? "" : user.get("logo"));
    }

    static Map<String, Object> recommendRow(Map<String, Object> recommend) {
        return map("id", recommend.get("id"), "style", intOf(recommend, "style"), "title", recommend.get("title"),
                "logo", recommend.get("logo"), "content", recommend.get("content"));
    }

    /** An area as {id, name}. */
    static Map<String, Object> areaRow(Map<String, Object> area) {
        return map("id", area.get("id"), "name", area.get("name"));
    }

    /** One row of sub-tag buttons per tag; withArea adds areaId 0 for TagClickListener. */
    static List<List<Map<String, Object>>> tagRows(boolean withArea) {
        return storeList("tags").stream()
                .map(tag -> sonList(tag).stream()
                        .map(son -> withArea
                                ? map("id", son.get("id"), "name", son.get("name"), "areaId", 0)
                                : map("id", son.get("id"), "name", son.get("name")))
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    // ---- store queries

    static final Comparator<Map<String, Object>> NEWEST =
            Comparator.comparing((Map<String, Object> row) -> text(row, "createTime")).reversed();
    static final Comparator<Map<String, Object>> HOT =
            Comparator.comparingInt(message -> -(intOf(message, "likeCount") + intOf(message, "usefulCount")
                    + comments("messageId", intOf(message, "id")).size()));

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> storeList(String name) {
        return (List<Map<String, Object>>) store.get(name);
    }

    static Map<String, Object> find(String listName, int id) {
        for (Map<String, Object> row : storeList(listName)) {
            if (intOf(row, "id") == id) {
                return row;
            }
        }
        return null;
    }

    static int nextId(String listName) {
        return storeList(listName).stream().mapToInt(row -> intOf(row, "id")).max().orElse(0) + 1;
    }

    static List<Map<String, Object>> sorted(List<Map<String, Object>> rows, Comparator<Map<String, Object>> order) {
        List<Map<String, Object>> result = new ArrayList<>(rows);
        result.sort(order.thenComparing(row -> -intOf(row, "id")));
        return result;
    }

    static <T> List<T> page(List<T> list, int cur) {
        int from = Math.min((cur - 1) * PAGE, list.size());
        return new ArrayList<>(list.subList(from, Math.min(from + PAGE, list.size())));
    }

    static List<Map<String, Object>> comments(String kind, int id) {
        List<Map<String, Object>> result = storeList("comments").stream()
                .filter(comment -> intOf(comment, kind) == id)
                .collect(Collectors.toList());
        result.sort(Comparator.comparingInt(comment -> intOf(comment, "floor")));
        return result;
    }

    static int fav(int uid, String kind, int id) {
        boolean starred = storeList("favs").stream()
                .anyMatch(saved -> intOf(saved, "userId") == uid
                        && kind.equals(saved.get("kind")) && intOf(saved, "id") == id);
        return starred ? 1 : 0;
    }

    /** The user's favourites of one kind, newest first; listName null = tags. */
    static List<Map<String, Object>> favs(int uid, String kind, String listName) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> saved : storeList("favs")) {
            if (intOf(saved, "userId") == uid && kind.equals(saved.get("kind"))) {
                Map<String, Object> row = listName == null ? tagById(intOf(saved, "id")) : find(listName, intOf(saved, "id"));
                if (row != null) {
                    result.add(0, row);
                }
            }
        }
        return result;
    }

    static List<Map<String, Object>> ids(Map<String, Object> row, String key, String listName) {
        return ints(row, key).stream()
                .map(id -> find(listName, id))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static List<Integer> ints(Map<String, Object> row, String key) {
        return row.get(key) == null ? List.of() : (List<Integer>) row.get(key);
    }

    static List<Map<String, Object>> children(int parent) {
        return storeList("areas").stream()
                .filter(area -> intOf(area, "parent") == parent)
                .collect(Collectors.toList());
    }

    /** The message's most specific area. */
    static Map<String, Object> areaOf(Map<String, Object> message) {
        return ids(message, "areaIds", "areas").stream()
                .max(Comparator.comparingInt(area -> intOf(area, "type")))
                .orElse(null);
    }

    /** Whether one of the message's areas is areaId or lies inside it. */
    static boolean within(Map<String, Object> message, int areaId) {
        for (Map<String, Object> area : ids(message, "areaIds", "areas")) {
            for (Map<String, Object> up = area; up != null; up = find("areas", intOf(up, "parent"))) {
                if (intOf(up, "id") == areaId) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<Map<String, Object>> inArea(int areaId) {
        return storeList("messages").stream()
                .filter(message -> areaId == 0 || within(message, areaId))
                .collect(Collectors.toList());
    }

    /** Cities by message count (not already favourited by uid), as {id, name}. */
    static List<Map<String, Object>> hotAreas(int uid) {
        return storeList("areas").stream()
                .filter(area -> intOf(area, "type") == 2 && fav(uid, "areaId", intOf(area, "id")) == 0)
                .sorted(Comparator.comparingInt(city -> -inArea(intOf(city, "id")).size()))
                .limit(8)
                .map(StubServer::areaRow)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> sonList(Map<String, Object> tag) {
        return tag.get("sonList") == null ? List.of() : (List<Map<String, Object>>) tag.get("sonList");
    }

    static Map<String, Object> tagById(int id) {
        for (Map<String, Object> tag : storeList("tags")) {
            if (intOf(tag, "id") == id) {
                return tag;
            }
            for (Map<String, Object> son : sonList(tag)) {
                if (intOf(son, "id") == id) {
                    return son;
                }
            }
        }
        return null;
    }

    static int parentTag(int id) {
        for (Map<String, Object> tag : storeList("tags")) {
            for (Map<String, Object> son : sonList(tag)) {
                if (intOf(son, "id") == id) {
                    return intOf(tag, "id");
                }
            }
        }
        return 0;
    }

    /** tagId 0 matches all; a tag matches its own messages and its sub-tags' messages. */
    static boolean hasTag(Map<String, Object> message, int tagId) {
        return tagId == 0 || ints(message, "tagIds").stream().anyMatch(id -> id == tagId || parentTag(id) == tagId);
    }

    static boolean matches(String keyword, Map<String, Object> area) {
        String name = text(area, "name");
        return !name.isEmpty() && (name.contains(keyword) || keyword.contains(name));
    }

    static double distance(Map<String, Object> message, double lat, double lng) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(doubleOf(message, "lat"));
        double deltaLng = Math.toRadians(doubleOf(message, "lng") - lng);
        return Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.cos(deltaLng)));
    }

    /** Stores an uploaded file and returns its URL on this server, or "" without one. */
    static String upload(Map<String, byte[]> files) {
        if (files.get("upload") == null) {
            return "";
        }
        String name = (uploads.size() + 1) + ".jpg";
        uploads.put(name, files.get("upload"));
        return "https://api.example/upload/" + name;
    }

    // ---- small helpers

    static Map<String, Object> ok(Object result) {
        return map("status", 200, "result", result);
    }

    static Map<String, Object> fail(String msg) {
        return map("status", 500, "msg", msg);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    static String url(String kind, int id) {
        return "http://m.tripapp.example/" + kind + "/" + id;
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    static int intOf(Map<String, Object> row, String key) {
        return row.get(key) == null ? 0 : ((Number) row.get(key)).intValue();
    }

    static double doubleOf(Map<String, Object> row, String key) {
        return row.get(key) == null ? 0 : ((Number) row.get(key)).doubleValue();
    }

    static String text(Map<String, Object> row, String key) {
        return row.get(key) == null ? "" : row.get(key).toString();
    }

    static int intParam(Map<String, String> params, String key) {
        return blank(params.get(key)) ? 0 : (int) Double.parseDouble(params.get(key).trim());
    }

    static double doubleParam(Map<String, String> params, String key) {
        return blank(params.get(key)) ? 0 : Double.parseDouble(params.get(key).trim());
    }

    /** Query string plus the body: urlencoded form, or multipart (text parts UTF-8, file parts into files). */
    static Map<String, String> readParams(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        Map<String, String> params = new HashMap<>();
        form(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
                if (!name.find()) {
                    continue;
                }
                byte[] value = part.substring(headerEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
                if (part.substring(0, headerEnd).contains("filename=")) {
                    files.put(name.group(1), value);
                } else {
                    params.put(name.group(1), new String(value, UTF_8));
                }
            }
        } else {
            form(new String(body, UTF_8), params);
        }
        return params;
    }

    static void form(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
    }

    /** A small PNG whose colour comes from the path. */
    static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, path.hashCode() & 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
