// Stand-in for the app's server, which can't be had: a small HTTP server on the JDK's
// com.sun.net.httpserver serving the API that com.syleria.util.ApiClient calls. Every answer is
// computed from the data file (stubs/server/catalogue.json) and from what it was sent; tests start
// it in-process on a free port.
package com.syleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Comparator<JSONObject> BY_ID = Comparator.comparingInt(a -> a.optInt("id_programa"));
    private static final Comparator<JSONObject> BY_DOWNLOADS =
            Comparator.<JSONObject>comparingLong(a -> -a.optLong("descargas")).thenComparing(BY_ID);
    private static final Comparator<JSONObject> BY_DATE =
            Comparator.<JSONObject, String>comparing(a -> a.optString("fecha")).reversed().thenComparing(BY_ID);

    private final Catalogue cat;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;
    private int port;
    private volatile long maintenance;
    private volatile boolean banned;

    // What was posted, kept in memory.
    private final List<JSONObject> reviews = new ArrayList<>(), replies = new ArrayList<>();
    private final List<JSONObject> suggestions = new ArrayList<>();
    private final Map<String, JSONObject> tokens = new HashMap<>(), configs = new LinkedHashMap<>();
    private final Map<String, Set<String>> preregistrations = new HashMap<>();
    private final Map<String, String> lastApps = new HashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private int nextReview, nextReply, nextConfig;

    public StubServer() throws IOException, JSONException {
        this(new File(System.getProperty("stub.data", "stubs/server/catalogue.json")));
    }

    public StubServer(File dataFile) throws IOException, JSONException {
        cat = new Catalogue(dataFile);
        for (JSONObject a : cat.apps)
            for (JSONObject r : Catalogue.list(a.optJSONArray("reviews"))) {
                reviews.add(new JSONObject().put("id", r.optInt("id")).put("app", a.optInt("id_programa"))
                        .put("user", r.optString("usuario")).put("titulo", r.optString("titulo"))
                        .put("texto", r.optString("texto")).put("valoracion", r.optInt("valoracion"))
                        .put("fecha", epoch(r.optString("fecha"))).put("version", r.optString("version")));
                nextReview = Math.max(nextReview, r.optInt("id"));
                for (JSONObject p : Catalogue.list(r.optJSONArray("replies"))) {
                    replies.add(new JSONObject().put("id", p.optInt("id")).put("review", r.optInt("id"))
                            .put("user", p.optString("usuario")).put("texto", p.optString("texto"))
                            .put("fecha", epoch(p.optString("fecha"))));
                    nextReply = Math.max(nextReply, p.optInt("id"));
                }
            }
        routes();
    }

    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this;
    }

    public String getBaseUrl() { return "http://localhost:" + port; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // Test hooks.
    public void setMaintenance(long seconds) { maintenance = seconds; }

    public void setBanned(boolean banned) { this.banned = banned; }

    public synchronized Map<String, byte[]> getUploads() { return new LinkedHashMap<>(uploads); }

    public synchronized List<JSONObject> getSuggestions() { return new ArrayList<>(suggestions); }

    public synchronized Map<String, JSONObject> getConfigs() { return new LinkedHashMap<>(configs); }

    // ---- routes ----

    private void routes() {
        get("/categories", r -> ok(cat.data.optJSONArray("categories")));
        get("/apps/recent", r -> ok(page(r, sorted(a -> true, BY_DATE), this::app)));
        get("/apps/top", r -> ok(page(r, sorted(a -> true, BY_DOWNLOADS), this::app)));
        get("/categories/(\\d+)/apps", r -> {
            int c = r.id(1);
            if (Catalogue.list(cat.data.optJSONArray("categories")).stream().noneMatch(x -> x.optInt("id") == c))
                throw new Fail(404, null);
            return ok(page(r, sorted(a -> a.optInt("categoria") == c, BY_DOWNLOADS), this::app));
        });
        get("/apps/(\\d+)", r -> ok(app(app(r))));
        get("/apps/package/(.+)", r -> ok(app(byPackage(r.g(1)))));
        get("/apps/id", r -> ok(new JSONObject().put("id", byPackage(r.required("packagename")).optInt("id_programa"))));
        get("/search", r -> {
            String q = r.required("q").toLowerCase(Locale.ROOT);
            List<JSONObject> found = sorted(a -> a.optString("nombre").toLowerCase(Locale.ROOT).contains(q)
                    || a.optString("descripcioncorta").toLowerCase(Locale.ROOT).contains(q), BY_DOWNLOADS);
            return ok(new JSONObject().put("results", page(r, found, this::app)).put("total", found.size()));
        });
        get("/apps/(\\d+)/video", r -> {
            JSONObject a = app(r);
            String video = a.optString("video");
            if (video.isEmpty()) throw new Fail(404, null);
            return ok(new JSONObject().put("id_video", video).put("url", cat.data.optString("video_base") + video)
                    .put("thumbnail", file("video_" + a.optInt("id_programa") + ".png")));
        });
        get("/apps/(\\d+)/screenshots", r -> {
            int id = app(r).optInt("id_programa");
            JSONArray out = new JSONArray().put(shot(1, file("feature_" + id + ".png"), 0));
            for (int n = 1; cat.files.containsKey("shot_" + id + "_" + n + ".png"); n++)
                out.put(shot(0, file("shot_" + id + "_" + n + ".png"), n));
            return ok(out);
        });
        get("/apps/(\\d+)/similar", r -> {
            JSONObject a = app(r);
            return ok(page(r, sorted(o -> o != a && o.optInt("categoria") == a.optInt("categoria"), BY_DOWNLOADS), this::app));
        });
        get("/apps/(\\d+)/posts", r -> posts(r, "posts"));
        get("/apps/(\\d+)/forum", r -> posts(r, "forum"));
        get("/apps/(\\d+)/reviews", r -> {
            int id = app(r).optInt("id_programa");
            List<JSONObject> list = reviews.stream().filter(v -> v.optInt("app") == id)
                    .sorted(Comparator.<JSONObject>comparingLong(v -> -v.optLong("fecha")).thenComparingInt(v -> v.optInt("id")))
                    .collect(Collectors.toList());
            JSONArray out = page(r, list, v -> new JSONObject().put("id", v.optInt("id")).put("titulo", v.optString("titulo"))
                    .put("texto", v.optString("texto")).put("valoracion", v.optInt("valoracion"))
                    .put("fecha", String.valueOf(v.optLong("fecha")))
                    .put("num_respuestas", replies.stream().filter(p -> p.optInt("review") == v.optInt("id")).count())
                    .put("usuario", user(v.optString("user"))));
            // A page without reviews is a 404: the app reads it as "no reviews" and the end of the list.
            if (out.length() == 0) throw new Fail(404, null);
            return ok(out);
        });
        post("/apps/(\\d+)/reviews", r -> {
            JSONObject a = app(r), body = r.body();
            JSONObject u = session(body.optString("token"));
            int rating = body.optInt("valoracion", 0);
            if (rating < 1 || rating > 5) throw new Fail(400, "valoracion must be 1..5");
            reviews.add(new JSONObject().put("id", ++nextReview).put("app", a.optInt("id_programa"))
                    .put("user", u.optString("id")).put("titulo", body.optString("titulo")).put("texto", body.optString("texto"))
                    .put("valoracion", rating).put("fecha", System.currentTimeMillis() / 1000).put("version", body.optString("version")));
            return ok(new JSONObject().put("id", nextReview));
        });
        get("/reviews/(\\d+)/replies", r -> {
            int id = review(r.id(1));
            List<JSONObject> list = replies.stream().filter(p -> p.optInt("review") == id)
                    .sorted(Comparator.<JSONObject>comparingLong(p -> p.optLong("fecha")).thenComparingInt(p -> p.optInt("id")))
                    .collect(Collectors.toList());
            JSONArray out = new JSONArray();
            for (JSONObject p : list)
                out.put(new JSONObject().put("id", p.optInt("id")).put("texto", p.optString("texto"))
                        .put("fecha", String.valueOf(p.optLong("fecha"))).put("usuario", user(p.optString("user"))));
            return ok(out);
        });
        post("/reviews/(\\d+)/replies", r -> {
            int id = review(r.id(1));
            JSONObject body = r.body(), u = session(body.optString("token"));
            String text = body.optString("texto").trim();
            if (text.isEmpty()) throw new Fail(400, "texto is empty");
            replies.add(new JSONObject().put("id", ++nextReply).put("review", id).put("user", u.optString("id"))
                    .put("texto", text).put("fecha", System.currentTimeMillis() / 1000));
            return ok(new JSONObject().put("id", nextReply));
        });
        get("/apps/(\\d+)/versions", r -> {
            JSONObject a = app(r);
            List<JSONObject> old = Catalogue.list(a.optJSONArray("old_versions")).stream()
                    .filter(v -> v.optLong("versioncode") != a.optLong("versioncode"))
                    .sorted(Comparator.comparingLong(v -> -v.optLong("versioncode"))).collect(Collectors.toList());
            JSONArray out = new JSONArray();
            for (JSONObject v : old) {
                String f = Catalogue.fileName(a, v.optLong("versioncode"));
                out.put(new JSONObject().put("version", v.optString("version")).put("versioncode", String.valueOf(v.optLong("versioncode")))
                        .put("tamano", String.valueOf(cat.files.get(f).length)).put("fecha", v.optString("fecha"))
                        .put("url_apk", file(f)).put("sha512", cat.hash("SHA-512", f)));
            }
            return ok(out);
        });
        get("/apps/(\\d+)/virus-report", r -> {
            JSONObject a = app(r);
            String f = cat.currentFile(a);
            return ok(new JSONObject().put("sha256", cat.hash("SHA-256", f)).put("positivos", a.optInt("positivos"))
                    .put("total", cat.data.optInt("virus_engines")).put("fecha", a.optString("fecha").substring(0, 10))
                    .put("archivo", f));
        });
        get("/apps/(\\d+)/download", r -> {
            String f = cat.currentFile(app(r));
            JSONObject info = new JSONObject().put("url_apk", file(f)).put("sha512", cat.hash("SHA-512", f));
            return json(200, new JSONObject(info.toString()).put("success", 1).put("data", info));
        });
        get("/files/(.+)", this::download);
        get("/app/(\\d+)", r -> {
            JSONObject a = app(r);
            return new Res(200, "text/html; charset=utf-8", ("<html><body><h1>" + a.optString("nombre") + "</h1>"
                    + a.optString("descripcion") + "</body></html>").getBytes(StandardCharsets.UTF_8));
        });
        get("/npg/devices", r -> json(200, cat.data.optJSONObject("npg").optJSONArray("devices")));
        get("/npg/stable-versions", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject s : Catalogue.list(cat.data.optJSONObject("npg").optJSONArray("stable"))) {
                JSONObject a = cat.byPackage.get(s.optString("packagename"));
                long vc = s.optLong("versioncode");
                out.put(new JSONObject().put("deviceId", s.optInt("deviceId")).put("packagename", s.optString("packagename"))
                        .put("versioncode", String.valueOf(vc)).put("version", a == null ? null : Catalogue.versionName(a, vc)));
            }
            return json(200, out);
        });

        post("/login", r -> {
            JSONObject body = r.body();
            for (JSONObject u : cat.users.values())
                if (u.optString("username").equals(body.optString("username")) && u.has("password")
                        && u.optString("password").equals(body.optString("password"))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(token, u);
                    return ok(user(u.optString("id")).put("token", token));
                }
            throw new Fail(401, "Wrong user or password");
        });
        post("/suggestions", r -> {
            JSONObject body = r.body();
            // A refused suggestion is answered with success 0 and the reason, which the app shows.
            for (String field : new String[] {"titulo", "descripcion"})
                if (body.optString(field).trim().isEmpty())
                    return json(200, new JSONObject().put("success", 0).put("error", field + " is empty"));
            if (object(body.opt("device")) == null)
                return json(200, new JSONObject().put("success", 0).put("error", "device is empty"));
            suggestions.add(body);
            return json(200, new JSONObject().put("success", 1));
        });
        get("/releases", r -> {
            Comparator<JSONObject> order = "name".equals(r.q.get("order"))
                    ? Comparator.comparing(x -> x.optString("nombre").toLowerCase(Locale.ROOT))
                    : Comparator.comparing(x -> x.optString("fecha"));
            List<JSONObject> list = Catalogue.list(cat.data.optJSONArray("releases")).stream()
                    .sorted(order.thenComparing(x -> x.optString("packagename"))).collect(Collectors.toList());
            return ok(page(r, list, this::release));
        });
        get("/preregistrations", r -> {
            JSONObject u = session(r.q.get("token"));
            JSONArray out = new JSONArray();
            for (String pkg : preregistrations.getOrDefault(u.optString("id"), Set.of())) out.put(release(cat.releases.get(pkg)));
            return ok(out);
        });
        post("/preregistrations", r -> {
            JSONObject body = r.body(), u = session(body.optString("token"));
            String pkg = body.optString("packagename");
            if (pkg.isEmpty()) throw new Fail(400, "packagename is empty");
            if (!cat.releases.containsKey(pkg)) throw new Fail(404, null);
            if (!preregistrations.computeIfAbsent(u.optString("id"), k -> new LinkedHashSet<>()).add(pkg))
                throw new Fail(409, "Already pre-registered");
            return ok(new JSONObject().put("packagename", pkg));
        });
        get("/preregistrations/verify", r ->
                ok(new JSONObject().put("available", cat.releases.containsKey(r.required("packagename")))));

        post("(?:/alt)?/tracking", r -> tracking(r, body -> {
            List<JSONObject> apps = apps(body, true);
            String device = device(body).optString("id_device"), signature = apps.stream()
                    .map(x -> x.optString("packagename") + ":" + x.optString("versioncode") + ":" + x.optString("md5"))
                    .collect(Collectors.toCollection(TreeSet::new)).toString();
            JSONObject out = new JSONObject().put("success", 1).put("changes", signature.equals(lastApps.put(device, signature)) ? 0 : 1)
                    .put("updates", updates(apps));
            for (JSONObject x : apps) {
                String md5 = x.optString("md5");
                if (!cat.byPackage.containsKey(x.optString("packagename")) && !md5.isEmpty() && !uploads.containsKey(md5)) {
                    out.put("send_apk", new JSONObject().put("md5", md5).put("url_subida", getBaseUrl() + "/upload/" + md5));
                    break;
                }
            }
            return out;
        }));
        post("(?:/alt)?/tracking/apps", r -> tracking(r, body -> {
            List<JSONObject> apps = apps(body, true);
            JSONArray known = new JSONArray();
            for (JSONObject x : apps)
                if (cat.byPackage.containsKey(x.optString("packagename"))) known.put(new JSONObject().put("md5", x.optString("md5")));
            return new JSONObject().put("success", 1).put("apps", known)
                    .put("device", new JSONObject().put("id_device", device(body).opt("id_device"))).put("updates", updates(apps));
        }));
        post("(?:/alt)?/tracking/apps-detail", r -> tracking(r, body -> {
            device(body);
            List<JSONObject> apps = apps(body, false);
            JSONArray ignore = new JSONArray();
            for (JSONObject x : apps) {
                JSONObject a = cat.byPackage.get(x.optString("packagename"));
                if (a != null && x.optLong("versioncode", 0) > a.optLong("versioncode")) ignore.put(a.optString("packagename"));
            }
            return new JSONObject().put("success", 1).put("updates", updates(apps)).put("apps_to_ignore", ignore);
        }));
        post("/upload/([^/]+)", r -> {
            if (r.raw.length == 0) throw new Fail(400, "empty file");
            uploads.put(r.g(1), r.raw);
            return json(200, new JSONObject().put("success", 1));
        });
        get("/date-limit", r -> json(200, new JSONObject().put("success", 1)
                .put("date_limit", String.valueOf(epoch(cat.data.optString("date_limit"))))));
        get("/config", r -> {
            JSONObject c = configs.get(r.required("id_device"));
            if (c == null) throw new Fail(404, null);
            return ok(new JSONObject().put("config_id", c.get("config_id")).put("config_date", c.get("config_date"))
                    .put("settings", c.get("settings")));
        });
        post("/config", r -> {
            JSONObject body = r.body(), device = device(body);
            String id = device.optString("id_device");
            if (id.isEmpty()) throw new Fail(400, "id_device is empty");
            JSONObject settings = object(body.opt("settings"));
            JSONObject c = new JSONObject().put("config_id", String.valueOf(++nextConfig))
                    .put("config_date", LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME))
                    .put("settings", settings == null ? new JSONObject() : settings).put("device", device);
            configs.put(id, c);
            return ok(new JSONObject().put("config_id", c.get("config_id")).put("config_date", c.get("config_date")));
        });
        post("/positives", r -> {
            JSONArray hashes = array(r.body().opt("hashes"), "hashes");
            Set<String> wanted = new HashSet<>();
            for (int i = 0; i < hashes.length(); i++) wanted.add(hashes.optString(i).toLowerCase(Locale.ROOT));
            JSONArray out = new JSONArray();
            for (JSONObject a : cat.apps) {
                String sha = cat.hash("SHA-256", cat.currentFile(a));
                if (a.optBoolean("positive") && wanted.contains(sha)) out.put(new JSONObject().put("sha256", sha).put("nombre", a.optString("nombre")));
            }
            return ok(out);
        });
        post("/rollback", r -> {
            JSONArray packages = array(r.body().opt("packages"), "packages");
            JSONArray out = new JSONArray();
            for (int i = 0; i < packages.length(); i++) {
                JSONObject a = cat.byPackage.get(packages.optString(i));
                if (a == null) continue;
                boolean old = Catalogue.list(a.optJSONArray("old_versions")).stream()
                        .anyMatch(v -> v.optLong("versioncode") != a.optLong("versioncode"));
                out.put(new JSONObject().put("id_programa", a.optInt("id_programa")).put("packagename", a.optString("packagename"))
                        .put("nombre", a.optString("nombre")).put("status", old ? 1 : 0));
            }
            return ok(out);
        });
    }

    // ---- answers ----

    /** The app object, with ratings aggregated from the stored reviews and size and hash of the served file. */
    private JSONObject app(JSONObject a) throws JSONException {
        int id = a.optInt("id_programa"), n = 0, sum = 0;
        int[] counts = new int[6];
        for (JSONObject v : reviews)
            if (v.optInt("app") == id) { counts[v.optInt("valoracion")]++; n++; sum += v.optInt("valoracion"); }
        String f = cat.currentFile(a);
        JSONObject o = new JSONObject().put("id_programa", id).put("nombre", a.optString("nombre"))
                .put("descripcioncorta", a.optString("descripcioncorta")).put("descripcion", a.optString("descripcion"))
                .put("packagename", a.optString("packagename")).put("version", a.optString("version"))
                .put("versioncode", String.valueOf(a.optLong("versioncode"))).put("autor", a.optString("autor"))
                .put("icono", file("icon_" + id + ".png")).put("imagen", file("feature_" + id + ".png"))
                .put("tamano", String.valueOf(cat.files.get(f).length)).put("valoracion", n == 0 ? 0 : Math.round(sum * 10f / n))
                .put("num_valoraciones", n);
        for (int i = 1; i <= 5; i++) o.put("valoraciones" + i, counts[i]);
        return o.put("descargas", a.optLong("descargas")).put("url_ficha", getBaseUrl() + "/app/" + id)
                .put("url_apk", file(f)).put("sha512", cat.hash("SHA-512", f)).put("tipo_ads", a.optInt("tipo_ads"))
                .put("categoria", a.optInt("categoria")).put("fecha", a.optString("fecha"));
    }

    private JSONObject update(JSONObject a) throws JSONException {
        return new JSONObject().put("name", a.optString("nombre")).put("packagename", a.optString("packagename"))
                .put("versionname", a.optString("version")).put("versioncode", String.valueOf(a.optLong("versioncode")))
                .put("virustotal", String.valueOf(a.optInt("positivos")))
                .put("tamano", String.valueOf(cat.files.get(cat.currentFile(a)).length))
                .put("url_ficha", getBaseUrl() + "/app/" + a.optInt("id_programa"));
    }

    /** Updates for the sent installed apps whose catalogue versioncode is higher. */
    private JSONArray updates(List<JSONObject> installed) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject x : installed) {
            JSONObject a = cat.byPackage.get(x.optString("packagename"));
            if (a != null && a.optLong("versioncode") > x.optLong("versioncode", Long.MAX_VALUE)) out.put(update(a));
        }
        return out;
    }

    private Res posts(Req r, String kind) throws JSONException {
        JSONObject a = app(r);
        int id = a.optInt("id_programa");
        List<JSONObject> posts = Catalogue.list(a.optJSONArray(kind)), out = new ArrayList<>();
        for (int i = 0; i < posts.size(); i++) {
            JSONObject p = posts.get(i);
            out.add(new JSONObject().put("fecha", p.optString("fecha")).put("descripcion", p.optString("descripcion"))
                    .put("imagen", file("feature_" + id + ".png")).put("logo_autor", file("avatar_" + p.optString("usuario") + ".png"))
                    .put("url", getBaseUrl() + "/app/" + id + "#" + kind + "-" + (i + 1)));
        }
        out.sort(Comparator.<JSONObject, String>comparing(p -> p.optString("fecha")).reversed());
        return ok(page(r, out, p -> p));
    }

    private JSONObject user(String id) throws JSONException {
        JSONObject u = cat.users.get(id);
        return new JSONObject().put("id", id).put("username", u == null ? "" : u.optString("username"))
                .put("avatar", file("avatar_" + id + ".png"));
    }

    private JSONObject release(JSONObject x) throws JSONException {
        return new JSONObject().put("packagename", x.optString("packagename")).put("nombre", x.optString("nombre"))
                .put("icono", file("release_" + x.optString("packagename") + ".png")).put("fecha", x.optString("fecha"));
    }

    private static JSONObject shot(int tipo, String url, int position) throws JSONException {
        return new JSONObject().put("tipo", tipo).put("url", url).put("thumbnail", url).put("posicion", position);
    }

    private Res download(Req r) throws JSONException {
        byte[] bytes = cat.files.get(r.g(1));
        if (bytes == null) throw new Fail(404, null);
        String name = r.g(1), type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        String range = r.headers.get("range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) return new Res(200, type, bytes).header("Accept-Ranges", "bytes");
        long start = Long.parseLong(m.group(1)), end = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(m.group(2)), bytes.length - 1);
        if (start >= bytes.length || start > end)
            return new Res(416, type, new byte[0]).header("Content-Range", "bytes */" + bytes.length);
        return new Res(206, type, Arrays.copyOfRange(bytes, (int) start, (int) end + 1))
                .header("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length).header("Accept-Ranges", "bytes");
    }

    /** The tracking calls: 503 in maintenance, 526 with the normal body when banned. */
    private Res tracking(Req r, Fn answer) throws JSONException {
        if (maintenance > 0) return json(503, new JSONObject().put("seconds", maintenance));
        return json(banned ? 526 : 200, answer.apply(r.body()));
    }

    private List<JSONObject> apps(JSONObject body, boolean required) throws JSONException {
        Object v = body.opt("apps");
        if (v == null || JSONObject.NULL.equals(v)) {
            if (required) throw new Fail(400, "apps is empty");
            return List.of();
        }
        return Catalogue.list(array(v, "apps"));
    }

    private static JSONObject device(JSONObject body) throws JSONException {
        JSONObject d = object(body.opt("device"));
        if (d == null) throw new Fail(400, "device is empty");
        return d;
    }

    private List<JSONObject> sorted(Predicate<JSONObject> filter, Comparator<JSONObject> order) {
        return cat.apps.stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    private static JSONArray page(Req r, List<JSONObject> list, Fn f) throws JSONException {
        int limit = r.number("limit", 10), offset = r.number("offset", 0);
        JSONArray out = new JSONArray();
        for (int i = offset; i < list.size() && i - offset < limit; i++) out.put(f.apply(list.get(i)));
        return out;
    }

    private JSONObject app(Req r) {
        JSONObject a = cat.byId.get(r.id(1));
        if (a == null) throw new Fail(404, null);
        return a;
    }

    private JSONObject byPackage(String pkg) {
        JSONObject a = cat.byPackage.get(pkg);
        if (a == null) throw new Fail(404, null);
        return a;
    }

    private int review(int id) {
        if (reviews.stream().noneMatch(v -> v.optInt("id") == id)) throw new Fail(404, null);
        return id;
    }

    private JSONObject session(String token) {
        JSONObject u = token == null ? null : tokens.get(token);
        if (u == null) throw new Fail(401, "Invalid session");
        return u;
    }

    private String file(String name) {
        return getBaseUrl() + "/files/" + name;
    }

    private static long epoch(String dateTime) {
        return LocalDateTime.parse(dateTime, DATE_TIME).toEpochSecond(ZoneOffset.UTC);
    }

    /** A JSON object sent as an object or as a string holding one; null when absent or empty. */
    private static JSONObject object(Object v) throws JSONException {
        if (v instanceof String && !((String) v).trim().isEmpty()) v = new JSONObject((String) v);
        return v instanceof JSONObject && ((JSONObject) v).length() > 0 ? (JSONObject) v : null;
    }

    /** A JSON array sent as an array or as a string holding one. */
    private static JSONArray array(Object v, String field) throws JSONException {
        if (v instanceof String) v = new JSONArray((String) v);
        if (!(v instanceof JSONArray)) throw new Fail(400, field + " is empty");
        return (JSONArray) v;
    }

    private static Res ok(Object data) throws JSONException {
        return json(200, new JSONObject().put("success", 1).put("data", data));
    }

    private static Res json(int code, Object body) {
        return new Res(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- plumbing ----

    private interface Handler { Res handle(Req r) throws Exception; }

    private interface Fn { JSONObject apply(JSONObject o) throws JSONException; }

    private record Route(String method, Pattern pattern, Handler handler) {}

    private void get(String path, Handler h) { routes.add(new Route("GET", Pattern.compile(path), h)); }

    private void post(String path, Handler h) { routes.add(new Route("POST", Pattern.compile(path), h)); }

    /** An HTTP error answered as {"success":0} with the message, if any, as "error". */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final class Req {
        final Matcher m;
        final Map<String, String> q = new HashMap<>(), headers = new HashMap<>();
        final byte[] raw;

        Req(Matcher m, HttpExchange ex, byte[] raw) {
            this.m = m;
            this.raw = raw;
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (pair.isEmpty()) continue;
                    q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
        }

        private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

        String g(int group) { return m.group(group); }

        int id(int group) {
            try {
                return Integer.parseInt(m.group(group));
            } catch (NumberFormatException e) {
                throw new Fail(404, null);
            }
        }

        String required(String name) {
            String v = q.get(name);
            if (v == null || v.trim().isEmpty()) throw new Fail(400, name + " is empty");
            return v.trim();
        }

        int number(String name, int def) {
            try {
                int v = Integer.parseInt(q.getOrDefault(name, "").trim());
                return v < 0 ? def : v;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        JSONObject body() {
            String s = new String(raw, StandardCharsets.UTF_8).trim();
            try {
                return s.isEmpty() ? new JSONObject() : new JSONObject(s);
            } catch (JSONException e) {
                throw new Fail(400, "body is not a JSON object");
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res = null;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(ex.getRequestMethod()) && m.matches()) {
                    synchronized (this) {
                        res = route.handler.handle(new Req(m, ex, raw));
                    }
                    break;
                }
            }
            if (res == null) throw new Fail(404, null);
        } catch (Fail f) {
            res = json(f.code, "{\"success\":0" + (f.getMessage() == null ? "" : ",\"error\":" + JSONObject.quote(f.getMessage())) + "}");
        } catch (Exception e) {
            res = json(500, "{\"success\":0,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        res.headers.forEach(ex.getResponseHeaders()::set);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }
}
