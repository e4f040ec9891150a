/*
 * Stand-in for the app's backend API server, which can't be had: a small in-memory server on
 * com.sun.net.httpserver that answers every ServerConsts path and the log URL, by path for any
 * host (the app reaches it through the JVM's http proxy properties), starting from a seed JSON.
 */
package fakeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The fake API server. Answers are {"errno","errmsg","data"}; a refused request gets a non-zero
 * errno and a Chinese errmsg. Counts go out as numeric strings.
 */
public class FakeApiServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern DATA_URI = Pattern.compile("data:([\\w.+-]+/([\\w.+-]+));base64,(.*)", Pattern.DOTALL);
    private static final Set<String> COMMON = Set.of("token", "time", "ip", "deviceId", "deviceType", "deviceModel",
            "macAdress", "osVersion", "adChannelId", "appVersion", "bundleId", "wifiSsid", "imei");

    /** Test hooks: the log URL refuses while true; voting opens at this epoch ms; the offered app version. */
    public volatile boolean failLog;
    public volatile long voteOpenAt;
    public volatile String appVersion;
    public volatile boolean forceUpdate;
    /** Stage status "0" closed / "1" open, from the seed. */
    public volatile String stageStatus;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject seed;
    private final String base;
    private final String signKey = System.getProperty("fakeserver.signKey", "YOUR_SIGN_KEY");
    private final Random random = new Random();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<User> users;
    private final List<JsonObject> topics;
    private final List<Disc> discs;
    private final List<Comm> comms;
    private final List<Singer> singers;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private int nextId = 1000;

    private static class User {
        String uid, token, login, mobile = "";
        Map<String, String> profile = new HashMap<>();
        List<String> tags = new ArrayList<>();
        Set<String> voted = new LinkedHashSet<>();
        Map<String, String> application;
    }

    private static class Disc {
        String id, topicid, uid, content, type = "", video = "";
        int like;
        long minutesAgo, time;
        Set<String> likers = new LinkedHashSet<>();
    }

    private static class Comm {
        String id, discussid, uid, content;
        long minutesAgo, time;
    }

    private static class Singer {
        String id, topicid;
        int votes;
    }

    private record Reply(int status, String type, byte[] body) {
    }

    private static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int errno;

        Refused(int errno, String msg) {
            super(msg);
            this.errno = errno;
        }
    }

    private FakeApiServer(String seedText, int port) throws IOException {
        JsonObject raw = GSON.fromJson(seedText, JsonObject.class);
        base = raw.get("baseUrl").getAsString();
        seed = GSON.fromJson(seedText.replace("{base}", base), JsonObject.class);
        long now = System.currentTimeMillis();
        users = list("users", User.class);
        for (User u : users) {
            u.login = "mobile:" + u.mobile;
        }
        topics = list("topics", JsonObject.class);
        discs = list("discussions", Disc.class);
        discs.forEach(d -> d.time = now - d.minutesAgo * 60000);
        comms = list("comments", Comm.class);
        for (int i = 0; i < comms.size(); i++) {
            comms.get(i).id = String.valueOf(i + 1);
            comms.get(i).time = now - comms.get(i).minutesAgo * 60000;
        }
        singers = list("singers", Singer.class);
        JsonObject app = seed.getAsJsonObject("app");
        appVersion = app.get("appVersion").getAsString();
        forceUpdate = app.get("force").getAsBoolean();
        voteOpenAt = now + seed.getAsJsonObject("rank").get("voteOpensIn").getAsLong() * 1000;
        stageStatus = seed.getAsJsonObject("stage").get("applyStatus").getAsString();
        for (JsonElement e : seed.getAsJsonArray("images")) {
            JsonObject o = e.getAsJsonObject();
            BufferedImage img = new BufferedImage(o.get("width").getAsInt(), o.get("height").getAsInt(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.decode(o.get("color").getAsString()));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            keep(o.get("name").getAsString(), "image/png", out.toByteArray());
        }
        for (JsonElement e : seed.getAsJsonArray("files")) {
            JsonObject o = e.getAsJsonObject();
            keep(o.get("name").getAsString(), o.get("type").getAsString(), Base64.getDecoder().decode(o.get("base64").getAsString()));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on the port (0 = any free one) with the seed named by fakeserver.seed. */
    public static FakeApiServer start(int port) throws IOException {
        String path = System.getProperty("fakeserver.seed", "stubs/server/seed.json");
        return new FakeApiServer(Files.readString(Paths.get(path), StandardCharsets.UTF_8), port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("http.proxyPort", 18081);
        System.out.println("fake API server on port " + start(port).port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The SMS code last made for this mobile, or null. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** How many usage log rows the log URL has accepted. */
    public synchronized int logRows() {
        return logs.size();
    }

    private <T> List<T> list(String key, Class<T> type) {
        return GSON.fromJson(seed.get(key), TypeToken.getParameterized(ArrayList.class, type).getType());
    }

    private void keep(String name, String type, byte[] bytes) {
        files.put(name, bytes);
        fileTypes.put(name, type);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = params(ex);
            synchronized (this) {
                r = route(ex.getRequestURI().getPath(), p);
            }
        } catch (Refused e) {
            r = json(e.errno, e.getMessage(), "");
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", new byte[0]);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
    }

    /** Reads the query and the body: HttpClient's multipart form (tolerantly) or a urlencoded one. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            form(body, p);
            return p;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher m = PART_NAME.matcher(part);
            if (split < 0 || !m.find() || m.start() > split) continue;
            String value = part.substring(split + 4);
            p.put(m.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private Reply route(String path, Map<String, String> p) {
        switch (path) {
            case "/app/getappversion": {
                String status = compareVersion(p.getOrDefault("appVersion", ""), appVersion) >= 0 ? "0" : forceUpdate ? "2" : "1";
                JsonObject app = seed.getAsJsonObject("app");
                return ok(obj("status", status, "appVersion", appVersion, "versionDesc", app.get("versionDesc").getAsString(),
                        "openUrl", app.get("openUrl").getAsString(), "configVersion", configVersion()));
            }
            case "/Api/getAppConfig": {
                if (configVersion().equals(p.get("configVersion"))) return ok(obj("status", "0", "configVersion", configVersion()));
                JsonObject c = seed.getAsJsonObject("config").deepCopy();
                c.addProperty("status", "1");
                return ok(c);
            }
            case "/user/smscaptcha": {
                String mobile = p.getOrDefault("mobile", "");
                if (!mobile.matches("1\\d{10}")) throw new Refused(1, "手机号码格式不正确");
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(mobile, code);
                System.out.println("[fakeserver] 短信验证码 " + mobile + ": " + code);
                return ok("");
            }
            case "/user/login":
                return ok(login(p));
            case "/profile/get":
                return ok(profile(user(p)));
            case "/profile/edit": {
                User u = user(p);
                if (p.containsKey("nickname") && p.get("nickname").trim().isEmpty()) throw new Refused(1, "昵称不能为空");
                for (String k : List.of("nickname", "gender", "avatar", "address", "signature")) {
                    if (p.containsKey(k)) u.profile.put(k, p.get(k));
                }
                return ok(profile(u));
            }
            case "/cms/banner":
                return ok(seed.get("banners"));
            case "/cms/topic":
                return ok(topics.stream().map(this::homeTopic).collect(Collectors.toList()));
            case "/cms/hot":
                return ok(topics.stream().map(this::homeTopic)
                        .sorted(Comparator.comparing((Map<String, Object> t) -> Integer.parseInt((String) t.get("count"))).reversed())
                        .collect(Collectors.toList()));
            case "/cms/discussion":
                return ok(discs.stream().sorted(Comparator.comparingInt((Disc d) -> d.like).reversed()).limit(10)
                        .map(this::disc).collect(Collectors.toList()));
            case "/cms/bulletin":
                return page(p.get("type"));
            case "/idea":
            case "/about":
                return page(path.substring(1));
            case "/topic/list":
                return ok(page(topics, p));
            case "/topic/get":
                return ok(topic(p.get("id")));
            case "/discussion/list": {
                List<Disc> list = discs.stream().filter(d -> !p.containsKey("topicid") || d.topicid.equals(p.get("topicid")))
                        .sorted(discOrder(p)).collect(Collectors.toList());
                return ok(page(list, p).stream().map(this::disc).collect(Collectors.toList()));
            }
            case "/discussion/get":
                return ok(disc(discussion(p.get("id"))));
            case "/discussion/add": {
                User u = user(p);
                Disc d = new Disc();
                d.topicid = topic(p.get("topicid")).get("id").getAsString();
                d.content = content(p);
                d.id = String.valueOf(++nextId);
                d.uid = u.uid;
                d.time = System.currentTimeMillis();
                discs.add(d);
                return ok(disc(d));
            }
            case "/discussion/edit": {
                Disc d = ownDiscussion(p, "只能修改自己的讨论");
                d.content = content(p);
                return ok(disc(d));
            }
            case "/discussion/delete": {
                Disc d = ownDiscussion(p, "只能删除自己的讨论");
                discs.remove(d);
                comms.removeIf(c -> c.discussid.equals(d.id));
                return ok("");
            }
            case "/discussion/like": {
                User u = user(p);
                Disc d = discussion(p.get("id"));
                if (!d.likers.add(u.uid)) throw new Refused(1, "您已经赞过了");
                d.like++;
                return ok(obj("like", String.valueOf(d.like)));
            }
            case "/discussion/getmine": {
                User u = user(p);
                return ok(disc(discs.stream().filter(d -> d.uid.equals(u.uid) && (!p.containsKey("id") || d.id.equals(p.get("id"))))
                        .max(Comparator.comparingLong(d -> d.time)).orElseThrow(() -> new Refused(1, "没有找到讨论"))));
            }
            case "/discussion/listmine": {
                User u = user(p);
                Comparator<Disc> order = Comparator.comparingLong(d -> d.time);
                List<Disc> list = discs.stream().filter(d -> d.uid.equals(u.uid))
                        .sorted("asc".equals(p.get("sort")) ? order : order.reversed()).collect(Collectors.toList());
                return ok(page(list, p).stream().map(this::disc).collect(Collectors.toList()));
            }
            case "/comment/list": {
                Disc d = discussion(p.get("discussid"));
                List<Comm> list = comms.stream().filter(c -> c.discussid.equals(d.id)).sorted(Comparator.comparingLong(c -> c.time))
                        .collect(Collectors.toList());
                return ok(page(list, p).stream().map(this::comment).collect(Collectors.toList()));
            }
            case "/comment/add": {
                User u = user(p);
                Comm c = new Comm();
                c.discussid = discussion(p.get("discussid")).id;
                c.content = content(p);
                c.id = String.valueOf(++nextId);
                c.uid = u.uid;
                c.time = System.currentTimeMillis();
                comms.add(c);
                return ok(comment(c));
            }
            case "/comment/delete": {
                User u = user(p);
                Comm c = comms.stream().filter(x -> x.id.equals(p.get("id"))).findFirst().orElseThrow(() -> new Refused(1, "评论不存在"));
                if (!c.uid.equals(u.uid)) throw new Refused(1, "只能删除自己的评论");
                comms.remove(c);
                return ok("");
            }
            case "/rank/list":
                return ok(rank(users.stream().filter(u -> u.token.equals(p.get("token"))).findFirst().orElse(null)));
            case "/rank/vote": {
                User u = user(p);
                Singer s = singers.stream().filter(x -> x.id.equals(p.get("id"))).findFirst().orElseThrow(() -> new Refused(1, "选手不存在"));
                if (System.currentTimeMillis() < voteOpenAt) throw new Refused(1, "投票通道尚未开启");
                if (!u.voted.add(s.id)) throw new Refused(1, "您已经为该选手投过票了");
                s.votes++;
                return ok(obj("count", String.valueOf(s.votes)));
            }
            case "/rank/history":
                return ok(user(p).voted);
            case "/apply/getstageuserinfo": {
                User u = user(p);
                JsonObject info = seed.getAsJsonObject("stage").deepCopy();
                info.addProperty("applyStatus", u.application != null ? "2" : stageStatus);
                info.addProperty("mobile", u.application != null ? u.application.get("mobile") : u.mobile);
                return ok(info);
            }
            case "/apply/checkapplyparam":
                user(p);
                checkApply(p);
                return ok("");
            case "/apply/adduser": {
                User u = user(p);
                if ("0".equals(stageStatus)) throw new Refused(1, "报名尚未开始");
                if (u.application != null) throw new Refused(1, "您已经报过名了");
                checkApply(p);
                u.application = new TreeMap<>(p);
                u.application.keySet().removeAll(COMMON);
                return ok("");
            }
            case "/apply/getrecentstageuserinfo": {
                User u = user(p);
                if (u.application == null) throw new Refused(1, "暂无报名信息");
                return ok(u.application);
            }
            case "/resource/upload":
            case "/resource/uploadfile":
            case "/Api/upload": {
                Matcher m = DATA_URI.matcher(p.getOrDefault("data", ""));
                byte[] bytes = new byte[0];
                try {
                    bytes = m.matches() ? Base64.getMimeDecoder().decode(m.group(3)) : bytes;
                } catch (IllegalArgumentException e) {
                    // refused below
                }
                if (bytes.length == 0 || !m.group(1).startsWith(p.getOrDefault("type", "") + "/")) throw new Refused(1, "上传的数据格式不正确");
                String name = "u" + (++nextId) + "." + m.group(2).replace("jpeg", "jpg");
                keep(name, m.group(1), bytes);
                return ok(obj("resUrl", base + "res/" + name));
            }
            case "/Applog/log/": {
                if (failLog) throw new Refused(1, "日志服务暂不可用");
                for (JsonElement e : GSON.fromJson(p.getOrDefault("data", "[]"), JsonArray.class)) {
                    logs.add(e.getAsString());
                }
                return ok("");
            }
            default:
                String name = path.startsWith("/res/") ? path.substring(5) : "";
                return files.containsKey(name) ? new Reply(200, fileTypes.get(name), files.get(name)) : new Reply(404, "text/plain", new byte[0]);
        }
    }

    private Map<String, Object> login(Map<String, String> p) {
        if (!sign(p).equals(p.get("sign"))) throw new Refused(1, "签名错误");
        String type = p.getOrDefault("type", ""), name = p.getOrDefault("user", "");
        if ("mobile".equals(type)) {
            if (!p.getOrDefault("captcha", "").equals(smsCodes.get(name))) throw new Refused(1, "验证码错误");
        } else if (!"qq".equals(type) && !"wechat".equals(type)) {
            throw new Refused(1, "不支持的登录方式");
        } else if (name.isEmpty()) {
            throw new Refused(1, "登录信息不完整");
        }
        User u = users.stream().filter(x -> x.login.equals(type + ":" + name)).findFirst().orElse(null);
        if (u == null) {
            u = new User();
            u.uid = String.valueOf(++nextId);
            u.token = UUID.randomUUID().toString().replace("-", "");
            u.login = type + ":" + name;
            u.mobile = "mobile".equals(type) ? name : "";
            users.add(u);
        }
        return obj("uid", u.uid, "token", u.token);
    }

    /** Same rule as Utils.genSign: md5 hex of the sorted "k=v&..." (sign left out) followed by the key. */
    private String sign(Map<String, String> p) {
        String joined = new TreeMap<>(p).entrySet().stream().filter(e -> !"sign".equals(e.getKey()))
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((joined + signKey).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private User user(Map<String, String> p) {
        return users.stream().filter(u -> u.token.equals(p.get("token"))).findFirst().orElseThrow(() -> new Refused(2, "请先登录"));
    }

    private User byUid(String uid) {
        return users.stream().filter(u -> u.uid.equals(uid)).findFirst().orElseGet(User::new);
    }

    private JsonObject topic(String id) {
        return topics.stream().filter(t -> t.get("id").getAsString().equals(id)).findFirst().orElseThrow(() -> new Refused(1, "话题不存在"));
    }

    private Disc discussion(String id) {
        return discs.stream().filter(d -> d.id.equals(id)).findFirst().orElseThrow(() -> new Refused(1, "讨论不存在"));
    }

    private Disc ownDiscussion(Map<String, String> p, String refusal) {
        User u = user(p);
        Disc d = discussion(p.get("id"));
        if (!d.uid.equals(u.uid)) throw new Refused(1, refusal);
        return d;
    }

    private static String content(Map<String, String> p) {
        String content = p.getOrDefault("content", "");
        if (content.trim().isEmpty()) throw new Refused(1, "内容不能为空");
        return content;
    }

    private String configVersion() {
        return seed.getAsJsonObject("config").get("configVersion").getAsString();
    }

    private Comparator<Disc> discOrder(Map<String, String> p) {
        Comparator<Disc> byTime = Comparator.comparingLong(d -> d.time);
        Comparator<Disc> c = "commentnum".equals(p.get("order")) ? Comparator.comparingLong((Disc d) -> commentCount(d)).thenComparing(byTime) : byTime;
        return "asc".equals(p.get("sort")) ? c : c.reversed();
    }

    private long commentCount(Disc d) {
        return comms.stream().filter(c -> c.discussid.equals(d.id)).count();
    }

    private Map<String, Object> homeTopic(JsonObject t) {
        String id = t.get("id").getAsString();
        return obj("id", id, "name", t.get("title").getAsString(), "image", t.get("icon").getAsString(),
                "count", String.valueOf(discs.stream().filter(d -> d.topicid.equals(id)).count()));
    }

    private Map<String, Object> disc(Disc d) {
        User u = byUid(d.uid);
        return obj("id", d.id, "topicid", d.topicid, "topictitle", topic(d.topicid).get("title").getAsString(),
                "nickname", u.profile.getOrDefault("nickname", ""), "avatar", u.profile.getOrDefault("avatar", ""),
                "content", d.content, "like", String.valueOf(d.like), "comment", String.valueOf(commentCount(d)),
                "ago", ago(d.time), "tags", tags(u), "type", d.type, "video", d.video);
    }

    private Map<String, Object> comment(Comm c) {
        User u = byUid(c.uid);
        return obj("id", c.id, "nickname", u.profile.getOrDefault("nickname", ""), "avatar", u.profile.getOrDefault("avatar", ""),
                "content", c.content, "ago", ago(c.time), "tags", tags(u));
    }

    private Map<String, Object> profile(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : List.of("nickname", "gender", "avatar", "address", "signature")) {
            m.put(k, u.profile.getOrDefault(k, ""));
        }
        m.put("tags", tags(u));
        return m;
    }

    private static List<Map<String, Object>> tags(User u) {
        return u.tags.stream().map(icon -> obj("tagicon", icon)).collect(Collectors.toList());
    }

    /** The ranking: rank by votes; canvote "0" once the user has voted for every singer; time = seconds until voting opens. */
    private Map<String, Object> rank(User u) {
        List<Singer> sorted = singers.stream().sorted(Comparator.comparingInt((Singer s) -> s.votes).reversed()).collect(Collectors.toList());
        List<Map<String, Object>> vote = new ArrayList<>();
        for (Singer s : sorted) {
            JsonObject t = topic(s.topicid);
            vote.add(obj("id", s.id, "topicid", s.topicid, "name", t.get("title").getAsString(), "image", t.get("icon").getAsString(),
                    "count", String.valueOf(s.votes), "rank", String.valueOf(vote.size() + 1)));
        }
        boolean votedAll = u != null && singers.stream().allMatch(s -> u.voted.contains(s.id));
        long wait = Math.max(0, (voteOpenAt - System.currentTimeMillis() + 999) / 1000);
        return obj("notice", seed.getAsJsonObject("rank").get("notice").getAsString(), "vote", vote,
                "canvote", votedAll ? "0" : "1", "time", String.valueOf(wait));
    }

    /** Checks the step 1 fields (when cnname is sent) and the step 2 ones (when image0 is sent); names the first bad one. */
    private static void checkApply(Map<String, String> p) {
        String[][] step1 = {{"cnname", "请填写姓名"}, {"sex", "请选择性别"}, {"mobile", "请填写手机号码"}, {"age", "请选择出生日期"},
                {"country", "请选择国籍"}, {"nativePlace", "请选择籍贯"}, {"cardType", "请选择证件类型"}, {"cardNum", "请填写证件号码"},
                {"address", "请选择通讯地址"}, {"guardianRelate", "请填写与监护人关系"}, {"guardianName", "请填写监护人姓名"},
                {"guardianCardNum", "请填写监护人身份证号码"}};
        if (p.containsKey("cnname")) {
            for (String[] f : step1) {
                boolean guardian = f[0].startsWith("guardian");
                if ((!guardian || p.containsKey("guardianName")) && p.getOrDefault(f[0], "").trim().isEmpty()) throw new Refused(1, f[1]);
            }
            if (!p.get("mobile").matches("1\\d{10}")) throw new Refused(1, "手机号码格式不正确");
            if (!p.get("age").matches("\\d{4}-\\d{2}-\\d{2}")) throw new Refused(1, "出生日期格式不正确");
            if ("1".equals(p.get("cardType")) && !p.get("cardNum").matches("\\d{17}[\\dXx]")) throw new Refused(1, "身份证号码格式不正确");
            if (p.containsKey("guardianName") && !p.get("guardianCardNum").matches("\\d{17}[\\dXx]")) throw new Refused(1, "监护人身份证号码格式不正确");
        }
        if (p.containsKey("image0") && p.get("image0").isEmpty()) throw new Refused(1, "请至少上传一张照片");
    }

    private Reply page(String name) {
        JsonObject pages = seed.getAsJsonObject("pages");
        if (name == null || !pages.has(name)) return new Reply(404, "text/plain", new byte[0]);
        return new Reply(200, "text/html; charset=utf-8", pages.get(name).getAsString().getBytes(StandardCharsets.UTF_8));
    }

    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        long page = Math.max(1, number(p.get("page"), 1)), per = Math.max(1, number(p.get("perpage"), 10));
        long from = (page - 1) * per;
        return from >= list.size() ? new ArrayList<>() : list.subList((int) from, (int) Math.min(list.size(), from + per));
    }

    private static long number(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? number(x[i], 0) : 0, i < y.length ? number(y[i], 0) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static String ago(long time) {
        long s = (System.currentTimeMillis() - time) / 1000;
        return s < 60 ? "刚刚" : s < 3600 ? s / 60 + "分钟前" : s < 86400 ? s / 3600 + "小时前" : s / 86400 + "天前";
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Reply ok(Object data) {
        return json(0, "", data);
    }

    private static Reply json(int errno, String errmsg, Object data) {
        String text = GSON.toJson(obj("errno", errno, "errmsg", errmsg, "data", data));
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
