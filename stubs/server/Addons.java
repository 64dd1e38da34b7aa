// Part of the stand-in HTTPS server (see StubServer): one addon host answering the addon protocol the app
// speaks (AddonProtocol.endpoint), plus generated poster images and generated media bytes.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Answers addon requests from one data map: manifest, catalog, meta and stream JSON, plus
 * generated solid-colour PNGs and deterministic media bytes. handle splits a JSON path into
 * resource, type, id and optional key=value extras. catalog then filters titles by type, genre and
 * word-prefix search, and pages by skip only when the matched catalog declares a skip extra. The
 * constructor indexes streams whose url starts with /media/, so media requests can find their
 * length and fail settings. abs rewrites /img/ and /media/ paths into absolute https URLs on the
 * requesting host, and one static map caches the generated images for all instances.
 */
final class Addons {
    final Map<String, Object> manifest;
    final List<Object> titles;
    final Map<String, Object> streams;
    final Map<String, Map<String, Object>> media = new HashMap<>();
    final int pageSize;
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    Addons(Map<String, Object> data) {
        manifest = Json.obj(data.get("manifest"));
        titles = Json.arr(data.get("titles"));
        streams = Json.obj(data.get("streams")) == null ? new HashMap<>() : Json.obj(data.get("streams"));
        pageSize = (int) Json.num(data, "pageSize", 100);
        for (Object list : streams.values()) for (Object s : Json.arr(list)) {
            String url = Json.str(Json.obj(s), "url");
            if (url.startsWith("/media/")) media.put(url.substring(7), Json.obj(s));
        }
    }

    void handle(StubServer.Call c) throws Exception {
        String p = c.path;
        if (p.equals("/manifest.json")) { c.json(200, abs(manifest, c)); return; }
        if (p.startsWith("/img/") && p.endsWith(".png")) { c.send(200, "image/png", image(StubServer.decode(p.substring(5, p.length() - 4)))); return; }
        if (p.startsWith("/media/")) {
            Map<String, Object> s = media.get(StubServer.decode(p.substring(7)));
            Object fail = s == null ? null : s.get("fail");
            if (s == null || Boolean.TRUE.equals(fail)) c.notFound();
            else if (fail instanceof Number) c.json(((Number) fail).intValue(), Json.map("error", "media failed"));
            else media(c, p, (long) Json.num(s, "length", 1 << 20));
            return;
        }
        if (!p.endsWith(".json")) { c.notFound(); return; }
        String[] seg = p.substring(1, p.length() - 5).split("/");
        if (seg.length < 3 || seg.length > 4) { c.notFound(); return; }
        String type = StubServer.decode(seg[1]), id = StubServer.decode(seg[2]);
        Map<String, String> extra = new LinkedHashMap<>();
        if (seg.length == 4) for (String kv : seg[3].split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) extra.put(StubServer.decode(kv.substring(0, e)), StubServer.decode(kv.substring(e + 1)));
        }
        if (seg[0].equals("catalog")) catalog(c, type, id, extra);
        else if (seg[0].equals("meta") && seg.length == 3) {
            Map<String, Object> t = title(type, id);
            if (t == null) c.notFound(); else c.json(200, Json.map("meta", abs(t, c)));
        } else if (seg[0].equals("stream") && seg.length == 3) {
            List<Object> out = new ArrayList<>();
            for (Object s : Json.arr(streams.get(id))) {
                Map<String, Object> m = new LinkedHashMap<>(Json.obj(s));
                m.remove("length"); m.remove("fail");
                out.add(abs(m, c));
            }
            c.json(200, Json.map("streams", out));
        } else c.notFound();
    }

    void catalog(StubServer.Call c, String type, String id, Map<String, String> extra) throws Exception {
        Map<String, Object> cat = null;
        boolean paged = false;
        for (Object o : Json.arr(manifest.get("catalogs"))) {
            Map<String, Object> m = Json.obj(o);
            if (type.equals(Json.str(m, "type")) && id.equals(Json.str(m, "id"))) cat = m;
        }
        if (cat == null) { c.notFound(); return; }
        for (Object e : Json.arr(cat.get("extra"))) if ("skip".equals(Json.str(Json.obj(e), "name"))) paged = true;
        String genre = extra.get("genre"), search = extra.get("search");
        List<Object> hits = new ArrayList<>();
        for (Object o : titles) {
            Map<String, Object> t = Json.obj(o);
            if (!type.equals(Json.str(t, "type"))) continue;
            if (genre != null && Json.arr(t.get("genres")).stream().noneMatch(g -> genre.equalsIgnoreCase(String.valueOf(g)))) continue;
            if (search != null && !matches(Json.str(t, "name"), search)) continue;
            Map<String, Object> preview = new LinkedHashMap<>(t);
            preview.remove("videos");
            hits.add(abs(preview, c));
        }
        int skip = 0;
        try { skip = Math.max(0, Integer.parseInt(extra.getOrDefault("skip", "0"))); } catch (NumberFormatException ignored) {}
        if (paged) hits = hits.subList(Math.min(skip, hits.size()), Math.min(skip + pageSize, hits.size()));
        c.json(200, Json.map("metas", hits));
    }

    /** Every query word must start some word of the name: "moon blade" finds "Moonlit Blade". */
    static boolean matches(String name, String query) {
        String[] names = words(name);
        for (String q : words(query)) {
            boolean found = false;
            for (String n : names) if (n.startsWith(q)) found = true;
            if (!found) return false;
        }
        return true;
    }
    static String[] words(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" +"); }

    Map<String, Object> title(String type, String id) {
        for (Object o : titles) {
            Map<String, Object> t = Json.obj(o);
            if (id.equals(Json.str(t, "id")) && type.equals(Json.str(t, "type"))) return t;
        }
        return null;
    }

    /** Copy with host-relative "/img/" and "/media/" paths made absolute on the requested host. */
    static Object abs(Object v, StubServer.Call c) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : Json.obj(v).entrySet()) out.put(e.getKey(), abs(e.getValue(), c));
            return out;
        }
        if (v instanceof List) { List<Object> out = new ArrayList<>(); for (Object o : (List<?>) v) out.add(abs(o, c)); return out; }
        if (v instanceof String && (((String) v).startsWith("/img/") || ((String) v).startsWith("/media/"))) return "https://" + c.authority + v;
        return v;
    }

    /** Solid PNG; colour from the name's hash. Backgrounds are landscape, logos wide, others poster-shaped. */
    static byte[] image(String name) {
        return images.computeIfAbsent(name, n -> {
            int w = 200, h = 300;
            if (n.contains("background")) { w = 480; h = 270; } else if (n.contains("logo")) { w = 300; h = 100; }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = java.awt.Color.HSBtoRGB((n.hashCode() & 0xffff) / 65535f, 0.55f, 0.75f);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", out); } catch (Exception e) { throw new RuntimeException(e); }
            return out.toByteArray();
        });
    }

    /** Deterministic byte at position i of a file whose name gives the seed. */
    static void fill(byte[] b, int n, long seed, long from) {
        for (int k = 0; k < n; k++) { long i = from + k; b[k] = (byte) ((i * 0x9E3779B1L + seed) >>> 11 ^ (i >>> 8)); }
    }

    /** Serves `length` generated bytes for this path, honouring a single Range (206/416) and HEAD. */
    static void media(StubServer.Call c, String path, long length) throws Exception {
        long from = 0, to = length - 1;
        int code = 200;
        String range = c.header("Range");
        c.x.getResponseHeaders().set("Accept-Ranges", "bytes");
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        c.x.getResponseHeaders().set("Content-Type", ext.equals("mp4") ? "video/mp4" : ext.equals("mkv") ? "video/x-matroska"
            : ext.equals("apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) from = Math.max(0, length - Long.parseLong(r[1]));
            else { from = Long.parseLong(r[0]); if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1])); }
            if (from >= length || from > to) {
                c.x.getResponseHeaders().set("Content-Range", "bytes */" + length);
                c.start(416, 0); return;
            }
            code = 206;
            c.x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        c.start(code, to - from + 1);
        if (c.method.equals("HEAD")) return;
        long seed = path.hashCode();
        byte[] buf = new byte[65536];
        try (OutputStream o = c.x.getResponseBody()) {
            for (long p = from; p <= to; ) {
                int n = (int) Math.min(buf.length, to - p + 1);
                fill(buf, n, seed, p); o.write(buf, 0, n); p += n;
            }
        }
    }
}
