// Stand-in for the app's server: the catalogue data file, and the files the stub serves
// (real minimal APKs built with Debian's aapt2, an xapk, solid-colour PNGs).
package com.syleria.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Catalogue {
    static final String AAPT2 = "/usr/bin/aapt2";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** APKs built in this process, by manifest text; their files stay in one temp dir. */
    private static final Map<String, byte[]> BUILT = new ConcurrentHashMap<>();
    private static Path cacheDir;

    final JSONObject data;
    final List<JSONObject> apps = new ArrayList<>();
    final Map<Integer, JSONObject> byId = new HashMap<>();
    final Map<String, JSONObject> byPackage = new HashMap<>();
    final Map<String, JSONObject> users = new HashMap<>();
    final Map<String, JSONObject> releases = new HashMap<>();
    /** Served files by name. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    Catalogue(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (JSONObject a : list(data.optJSONArray("apps"))) {
            apps.add(a);
            byId.put(a.optInt("id_programa"), a);
            byPackage.put(a.optString("packagename"), a);
        }
        apps.sort(Comparator.comparingInt(a -> a.optInt("id_programa")));
        for (JSONObject u : list(data.optJSONArray("users"))) {
            users.put(u.optString("id"), u);
            files.put("avatar_" + u.optString("id") + ".png", png(48, 48, rgb(u), 1));
        }
        for (JSONObject r : list(data.optJSONArray("releases"))) {
            releases.put(r.optString("packagename"), r);
            files.put("release_" + r.optString("packagename") + ".png", png(64, 64, rgb(r), 1));
        }
        apps.parallelStream().forEach(a -> {
            try {
                int id = a.optInt("id_programa"), rgb = rgb(a);
                files.put(fileName(a, a.optLong("versioncode")), build(a, a.optLong("versioncode"), a.optString("version")));
                for (JSONObject v : list(a.optJSONArray("old_versions")))
                    files.put(fileName(a, v.optLong("versioncode")), build(a, v.optLong("versioncode"), v.optString("version")));
                files.put("icon_" + id + ".png", png(64, 64, rgb, 1));
                files.put("feature_" + id + ".png", png(320, 180, rgb, 0.8));
                for (int n = 1; n <= a.optInt("screenshots"); n++)
                    files.put("shot_" + id + "_" + n + ".png", png(320, 180, rgb, 1 - 0.15 * n));
                if (!a.optString("video").isEmpty()) files.put("video_" + id + ".png", png(160, 90, rgb, 0.5));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    /** Name of the served file of an app's version: an .xapk for apps flagged so, else an .apk. */
    static String fileName(JSONObject app, long versioncode) {
        return app.optString("packagename") + "_" + versioncode + (app.optBoolean("xapk") ? ".xapk" : ".apk");
    }

    /** The version name of one of the app's versions (current or old), or null. */
    static String versionName(JSONObject app, long versioncode) {
        if (app.optLong("versioncode") == versioncode) return app.optString("version");
        for (JSONObject v : list(app.optJSONArray("old_versions")))
            if (v.optLong("versioncode") == versioncode) return v.optString("version");
        return null;
    }

    String currentFile(JSONObject app) {
        return fileName(app, app.optLong("versioncode"));
    }

    String hash(String algorithm, String file) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(files.get(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] build(JSONObject app, long versioncode, String versionName) throws IOException, JSONException {
        String pkg = app.optString("packagename");
        byte[] apk = apk(pkg, versioncode, versionName, app.optString("nombre"));
        if (!app.optBoolean("xapk")) return apk;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            entry(zip, pkg + ".apk", apk);
            byte[] obb = new byte[4096];
            for (int i = 0; i < obb.length; i++) obb[i] = (byte) (i * 31 + pkg.length());
            entry(zip, "Android/obb/" + pkg + "/main." + versioncode + "." + pkg + ".obb", obb);
            entry(zip, "manifest.json", new JSONObject().put("package_name", pkg)
                    .put("version_code", String.valueOf(versioncode)).put("version_name", versionName)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(315532800000L); // fixed time, so that the same content gives the same hashes
        zip.putNextEntry(e);
        zip.write(bytes);
        zip.closeEntry();
    }

    /** A real minimal APK, linked by aapt2 from a one-line manifest. */
    static byte[] apk(String pkg, long versioncode, String versionName, String label) throws IOException {
        String manifest = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versioncode + "\" android:versionName=\"" + xml(versionName) + "\">\n"
                + "  <application android:label=\"" + xml(label) + "\"/>\n</manifest>\n";
        byte[] cached = BUILT.get(manifest);
        if (cached != null) return cached;
        Path dir = Files.createTempDirectory(cacheDir(), "apk");
        Path m = dir.resolve("AndroidManifest.xml"), out = dir.resolve(pkg + "_" + versioncode + ".apk");
        Files.writeString(m, manifest);
        Process p = new ProcessBuilder(AAPT2, "link", "-I", FRAMEWORK, "--manifest", m.toString(), "-o", out.toString())
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("aapt2 failed for " + pkg + ": " + log);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        byte[] apk = Files.readAllBytes(out);
        BUILT.put(manifest, apk);
        return apk;
    }

    private static synchronized Path cacheDir() throws IOException {
        if (cacheDir == null) {
            cacheDir = Files.createTempDirectory("syleria-stub");
            Path dir = cacheDir;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (var walk = Files.walk(dir)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException ignored) {
                }
            }));
        }
        return cacheDir;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static int rgb(JSONObject o) {
        return Integer.parseInt(o.optString("color", "808080"), 16);
    }

    /** A solid-colour RGB PNG; shade scales the colour (1 = as given). */
    static byte[] png(int w, int h, int rgb, double shade) throws IOException {
        byte r = (byte) ((rgb >> 16 & 255) * shade), g = (byte) ((rgb >> 8 & 255) * shade), b = (byte) ((rgb & 255) * shade);
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) { raw[i++] = r; raw[i++] = g; raw[i++] = b; }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t);
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
