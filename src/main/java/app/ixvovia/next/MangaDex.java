/*
 * Wraps the MangaDex REST API for a manga reader. Query methods build a path from a limit, an
 * offset, the content-rating filter from ratings() and language filters from langs(), then pass it
 * to get(). page(), parseManga() and the feed and at-home parsers turn the JSON into Page, Manga,
 * Chapter and Pages objects. Ids that OnlineSources claims as its own skip the API in manga(),
 * feed() and pages(). The listing and feed queries share the volatile contentLevel, and pace()
 * keeps its lastCall timestamp under RATE_LOCK.
 */
package app.ixvovia.next;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class MangaDex {
    static final String API = "https://api.mangadex.org";
    static final String USER_AGENT = "Yoru/0.87 (Android personal manga reader; app.yoru.next)";
    /**
     * Guards lastCall so the read, sleep and update in pace() happen as one step across threads.
     */
    private static final Object RATE_LOCK = new Object();

    private MangaDex() {}

    /**
     * Wall-clock millis of the last paced call; 0 means the first call never waits.
     */
    private static long lastCall = 0;

    /**
     * Falls back to the raw string if encoding throws, so callers always get a value to append.
     */
    static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * Spaces callers at least 250 ms apart: with lastCall 1000 and now 1100, wait is 150 and the
     * thread sleeps 150 ms. The lock is held while sleeping, so concurrent callers queue one
     * behind another. An interrupt ends the wait early and is swallowed.
     */
    private static void pace() {
        synchronized (RATE_LOCK) {
            long wait = lastCall + 250 - System.currentTimeMillis();
            if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException ignored) {}
            lastCall = System.currentTimeMillis();
        }
    }

    /**
     * Closes the stream via try-with-resources. The size is checked after each chunk, so a body of
     * exactly max bytes passes, and anything larger throws as soon as the total goes past max.
     */
    static String readAll(java.io.InputStream in, int max) throws Exception {
        try (java.io.InputStream input = in; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] b = new byte[16384]; int n;
            while ((n = input.read(b)) != -1) { bos.write(b, 0, n); if (bos.size() > max) throw new Exception("Response too large"); }
            return bos.toString("UTF-8");
        }
    }

    /**
     * Appends one repeated array parameter per entry: ["en","ja"] with key "translatedLanguage"
     * gives "&translatedLanguage[]=en&translatedLanguage[]=ja". An empty list gives "", so no
     * language filter is applied.
     */
    static String langs(List<String> langs, String key) {
        StringBuilder q = new StringBuilder();
        for (String l : langs) q.append('&').append(key).append("[]=").append(enc(l));
        return q.toString();
    }

    /**
     * Volatile so that a change made on one thread is used by the next query built on another.
     */
    static volatile String contentLevel = "suggestive";

    /**
     * Levels are cumulative. "safe" allows only safe, "erotica" adds suggestive and erotica, and
     * any other value, including the default, allows safe plus suggestive.
     */
    static String ratings() {
        if ("safe".equals(contentLevel)) return "&contentRating[]=safe";
        if ("erotica".equals(contentLevel)) return "&contentRating[]=safe&contentRating[]=suggestive&contentRating[]=erotica";
        return "&contentRating[]=safe&contentRating[]=suggestive";
    }

    /**
     * total and offset are copied from the response so callers can tell whether another page
     * exists.
     */
    static final class Page {
        int total, offset;
        List<Manga> items = new ArrayList<>();
    }

    static final class Manga {
        /**
         * Fields default to "" rather than null, so callers test isEmpty(); rating -1 marks an
         * unknown score.
         */
        String id = "", title = "", description = "", coverFile = "", status = "", year = "", author = "", contentRating = "", lastChapter = "", group = "", groupChapter = "";
        double rating = -1;
        List<String> tags = new ArrayList<>();
        String coverUrl = "";
        String feed = "";
        String via = "";

        /**
         * Entries whose id carries the "opds:" prefix are treated as OPDS items by toJson,
         * fromJson and the chapter labels.
         */
        boolean opds() { return id.startsWith("opds:"); }

        /**
         * An explicit coverUrl wins. Otherwise the URL is built on the uploads host, and a
         * positive size adds a thumbnail suffix: id "abc", file "x.jpg", size 256 gives
         * ".../covers/abc/x.jpg.256.jpg". A size of 0 gives the full file.
         */
        String cover(int size) {
            if (!coverUrl.isEmpty()) return coverUrl;
            if (coverFile.isEmpty()) return "";
            return "https://uploads.mangadex.org/covers/" + id + "/" + coverFile + (size > 0 ? "." + size + ".jpg" : "");
        }

        /**
         * Stores only the fields fromJson reads back, with coverFile under the key "cover".
         * Optional keys are left out when empty, and the description is kept only for OPDS
         * entries. A failing put is swallowed and the partly filled object is returned.
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id); o.put("title", title); o.put("cover", coverFile); o.put("status", status); o.put("rating", rating); o.put("group", group);
                if (!coverUrl.isEmpty()) o.put("coverUrl", coverUrl);
                if (!feed.isEmpty()) o.put("feed", feed);
                if (!via.isEmpty()) o.put("via", via);
                if (opds() && !description.isEmpty()) o.put("description", description);
            } catch (Exception ignored) {}
            return o;
        }

        /**
         * Missing keys become "" and rating -1. Fields that toJson does not store, such as tags,
         * author and year, keep their defaults.
         */
        static Manga fromJson(JSONObject o) {
            Manga m = new Manga();
            m.id = o.optString("id"); m.title = o.optString("title"); m.coverFile = o.optString("cover"); m.status = o.optString("status"); m.rating = o.optDouble("rating", -1); m.group = o.optString("group");
            m.coverUrl = o.optString("coverUrl"); m.feed = o.optString("feed"); m.via = o.optString("via");
            if (m.opds()) m.description = o.optString("description");
            return m;
        }
    }

    static final class Chapter {
        String id = "", chapter = "", volume = "", title = "", lang = "", group = "", externalUrl = "", pse = "";
        int pages;
        long publishAt;

        /**
         * Chapter "12" with title "Return" gives "Ch. 12 · Return". An empty chapter number reads
         * "Oneshot", and OPDS items show their title or "Book".
         */
        String label() {
            if (id.startsWith("opds:")) return title.isEmpty() ? "Book" : title;
            String s = chapter.isEmpty() ? "Oneshot" : "Ch. " + chapter;
            return title.isEmpty() ? s : s + " · " + title;
        }

        String shortLabel() {
            // An OPDS title longer than 28 characters is cut to 27 plus an ellipsis, so the label
            // stays at most 28 characters.
            if (id.startsWith("opds:")) return title.isEmpty() ? "Book" : (title.length() > 28 ? title.substring(0, 27) + "…" : title);
            return chapter.isEmpty() ? "Oneshot" : "Ch. " + chapter;
        }
    }

    static final class Pages {
        String baseUrl = "";
        List<String> urls = new ArrayList<>();
    }

    static void report(String url, boolean ok, long ms, long bytes, boolean cache) {}

    /**
     * Throws the IOException through sneakyThrow, so callers receive a checked exception that this
     * signature does not declare.
     */
    static JSONObject get(String path) { throw sneakyThrow(new IOException("Manga is coming soon in this public test.")); }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T has no effect at run time, so the original throwable propagates unchanged.
        // The RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    static Page search(String q, List<String> langs, int offset) throws Exception {
        // Thirty results per page, ordered by relevance, limited to series translated into at
        // least one requested language.
        return page(get("/manga?limit=30&offset=" + offset + "&title=" + enc(q) + "&includes[]=cover_art" + ratings() + langs(langs, "availableTranslatedLanguage") + "&order[relevance]=desc"));
    }

    static Page popular(List<String> langs, int offset) throws Exception {
        return page(get("/manga?limit=30&offset=" + offset + "&includes[]=cover_art&hasAvailableChapters=true" + ratings() + langs(langs, "availableTranslatedLanguage") + "&order[followedCount]=desc"));
    }

    static List<Manga> featured(List<String> langs) throws Exception {
        // The cutoff is 60 days before now, formatted in UTC with no zone suffix.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String since = iso.format(new Date(System.currentTimeMillis() - 60L * 86400000L));
        List<Manga> list = page(get("/manga?limit=8&includes[]=cover_art&hasAvailableChapters=true" + ratings() + langs(langs, "availableTranslatedLanguage") + "&createdAtSince=" + since + "&order[followedCount]=desc")).items;
        // If fewer than three new series match, the first eight popular series are used instead,
        // copied so that no subList view is returned.
        if (list.size() < 3) { List<Manga> popular = popular(langs, 0).items; list = new ArrayList<>(popular.subList(0, Math.min(8, popular.size()))); }
        return list;
    }

    // Pulls the newest readable chapters, collapses them to one row per series (with the group name), then loads those series for their covers and details.
    static Page latest(List<String> langs, int offset) throws Exception {
        // Fetches 100 chapters so that enough distinct series remain after collapsing.
        JSONObject o = get("/chapter?limit=100&offset=" + offset + "&includes[]=scanlation_group" + ratings() + langs(langs, "translatedLanguage") + "&order[readableAt]=desc");
        JSONArray data = o.optJSONArray("data");
        // Insertion order keeps series in newest-chapter order, and only the first, newest chapter
        // of each series is recorded.
        LinkedHashMap<String, String[]> seen = new LinkedHashMap<>(); // mangaId -> {group, small chapter label}
        for (int i = 0; data != null && i < data.length() && seen.size() < 30; i++) {
            JSONObject c = data.optJSONObject(i);
            MdPolicy.capture(c);
            if (c == null) continue;
            JSONArray rel = c.optJSONArray("relationships");
            String mid = "", group = "";
            for (int r = 0; rel != null && r < rel.length(); r++) {
                JSONObject x = rel.optJSONObject(r); if (x == null) continue;
                if ("manga".equals(x.optString("type"))) mid = x.optString("id");
                // Only the first scanlation group with attributes is kept for the row.
                if ("scanlation_group".equals(x.optString("type")) && group.isEmpty()) { JSONObject a = x.optJSONObject("attributes"); if (a != null) group = a.optString("name"); }
            }
            if (mid.isEmpty() || seen.containsKey(mid)) continue;
            String chapter = c.optJSONObject("attributes") == null ? "" : c.optJSONObject("attributes").optString("chapter", "");
            // A JSON null chapter number can come back as the text "null", which is treated as
            // having no number.
            if ("null".equals(chapter)) chapter = "";
            seen.put(mid, new String[]{group, chapter.isEmpty() ? "" : "Ch. " + chapter});
        }
        // total counts chapters in the feed, not series, and offset is the chapter offset passed
        // in.
        Page res = new Page(); res.offset = offset; res.total = o.optInt("total");
        if (seen.isEmpty()) return res;
        StringBuilder ids = new StringBuilder();
        for (String id : seen.keySet()) ids.append("&ids[]=").append(id);
        // One batch request loads every collected series by id, with the limit set to match the id
        // count.
        Page series = page(get("/manga?limit=" + seen.size() + "&includes[]=cover_art" + ratings() + ids));
        java.util.Map<String, Manga> byId = new java.util.HashMap<>();
        for (Manga m : series.items) byId.put(m.id, m);
        // Iterates seen rather than the response so the newest-first order is kept. Series missing
        // from the batch result are dropped, so a page can hold fewer than 30 items.
        for (java.util.Map.Entry<String, String[]> e : seen.entrySet()) {
            Manga m = byId.get(e.getKey());
            if (m == null) continue;
            m.group = e.getValue()[0].isEmpty() ? "No group" : e.getValue()[0];
            m.groupChapter = e.getValue()[1];
            res.items.add(m);
        }
        return res;
    }

    static Page page(JSONObject o) {
        Page p = new Page();
        p.total = o.optInt("total"); p.offset = o.optInt("offset");
        JSONArray d = o.optJSONArray("data");
        // Non-object entries in data are skipped rather than failing the page.
        for (int i = 0; d != null && i < d.length(); i++) { JSONObject m = d.optJSONObject(i); if (m != null) p.items.add(parseManga(m)); }
        return p;
    }

    /**
     * Prefers the English main title, then the first English alternative title, then the value of
     * the title map's first key, and finally "Untitled".
     */
    static String pickTitle(JSONObject attr) {
        JSONObject t = attr.optJSONObject("title");
        if (t != null && t.has("en")) return t.optString("en");
        JSONArray alt = attr.optJSONArray("altTitles");
        for (int i = 0; alt != null && i < alt.length(); i++) { JSONObject a = alt.optJSONObject(i); if (a != null && a.has("en")) return a.optString("en"); }
        if (t != null && t.length() > 0) { java.util.Iterator<String> k = t.keys(); return t.optString(k.next()); }
        return "Untitled";
    }

    static Manga parseManga(JSONObject m) {
        Manga x = new Manga();
        x.id = m.optString("id");
        JSONObject a = m.optJSONObject("attributes");
        if (a != null) {
            x.title = pickTitle(a);
            JSONObject d = a.optJSONObject("description");
            // Uses the English description if present, else the first language listed, else "".
            if (d != null) x.description = d.optString("en", d.length() > 0 ? d.optString(d.keys().next()) : "");
            // isNull checks keep JSON null year or lastChapter from becoming text.
            x.status = a.optString("status", ""); x.year = a.isNull("year") ? "" : a.optString("year", "");
            x.contentRating = a.optString("contentRating", ""); x.lastChapter = a.isNull("lastChapter") ? "" : a.optString("lastChapter", "");
            JSONArray tags = a.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                JSONObject t = tags.optJSONObject(i), ta = t == null ? null : t.optJSONObject("attributes");
                JSONObject name = ta == null ? null : ta.optJSONObject("name");
                if (name != null && name.has("en")) x.tags.add(name.optString("en"));
            }
        }
        JSONArray rel = m.optJSONArray("relationships");
        for (int i = 0; rel != null && i < rel.length(); i++) {
            JSONObject r = rel.optJSONObject(i); if (r == null) continue;
            JSONObject ra = r.optJSONObject("attributes");
            if ("cover_art".equals(r.optString("type")) && ra != null) x.coverFile = ra.optString("fileName");
            // Authors and artists are merged into one comma-separated list. Wrapping both sides in
            // ", " makes the duplicate test match whole names, so "Ann" is not found inside
            // "Anna", and an author who is also the artist appears once.
            if (("author".equals(r.optString("type")) || "artist".equals(r.optString("type"))) && ra != null) {
                String name = ra.optString("name");
                if (!name.isEmpty() && !(", " + x.author + ", ").contains(", " + name + ", ")) x.author = x.author.isEmpty() ? name : x.author + ", " + name;
            }
        }
        return x;
    }

    static Map<String, Double> ratings(List<String> ids) {
        // OnlineSources.mdIds picks the ids to look up; if none remain, an empty map is returned
        // without a request.
        List<String> own = OnlineSources.mdIds(ids); if (own.isEmpty()) return new HashMap<>();
        Map<String, Double> out = new HashMap<>();
        if (!own.isEmpty()) {
            try {
                StringBuilder q = new StringBuilder("/statistics/manga?");
                // Only the first 100 ids go into the query; later ids get no entry.
                for (int i = 0; i < own.size() && i < 100; i++) q.append(i == 0 ? "" : "&").append("manga[]=").append(own.get(i));
                JSONObject st = get(q.toString()).optJSONObject("statistics");
                // Series whose bayesian score is missing or null are left out of the map, and any
                // failure yields whatever was collected so far.
                if (st != null) for (String id : own) { JSONObject e = st.optJSONObject(id); JSONObject r = e == null ? null : e.optJSONObject("rating"); if (r != null && !r.isNull("bayesian")) out.put(id, r.optDouble("bayesian", -1)); }
            } catch (Exception ignored) {}
        }
        return out;
    }

    static Manga manga(String id) throws Exception {
        if (OnlineSources.own(id)) return OnlineSources.details(id);
        return parseManga(get("/manga/" + id + "?includes[]=cover_art&includes[]=author&includes[]=artist").optJSONObject("data"));
    }

    // Ids of the app's own sources are handled by OnlineSources.
    static List<Chapter> feed(String id, List<String> langs) throws Exception {
        if (OnlineSources.own(id)) return OnlineSources.feed(id);
        List<Chapter> out = new ArrayList<>();
        int offset = 0;
        // Pages of 500 up to offset 2000 mean at most four requests and 2000 chapters.
        while (offset < 2000) {
            JSONObject o = get("/manga/" + id + "/feed?limit=500&offset=" + offset + "&includes[]=scanlation_group" + langs(langs, "translatedLanguage") + ratings() + "&order[volume]=desc&order[chapter]=desc");
            JSONArray d = o.optJSONArray("data");
            for (int i = 0; d != null && i < d.length(); i++) {
                JSONObject c = d.optJSONObject(i);
                MdPolicy.capture(c);
                // Entries without attributes are skipped, and each raw entry, even a null one, is
                // first passed to MdPolicy.capture.
                JSONObject a = c == null ? null : c.optJSONObject("attributes"); if (a == null) continue;
                Chapter ch = new Chapter();
                ch.id = c.optString("id");
                ch.chapter = a.isNull("chapter") ? "" : a.optString("chapter", ""); ch.volume = a.isNull("volume") ? "" : a.optString("volume", "");
                ch.title = a.isNull("title") ? "" : a.optString("title", ""); ch.lang = a.optString("translatedLanguage"); ch.pages = a.optInt("pages");
                ch.externalUrl = a.isNull("externalUrl") ? "" : a.optString("externalUrl", "");
                JSONArray rel = c.optJSONArray("relationships");
                for (int r = 0; rel != null && r < rel.length(); r++) {
                    JSONObject x = rel.optJSONObject(r);
                    if (x != null && "scanlation_group".equals(x.optString("type")) && x.optJSONObject("attributes") != null) {
                        String name = x.optJSONObject("attributes").optString("name").trim();
                        // Several groups are joined with " & ", and padding both sides of the test
                        // stops a name from matching inside a longer one.
                        if (!name.isEmpty() && !(" & " + ch.group + " & ").contains(" & " + name + " & ")) ch.group = ch.group.isEmpty() ? name : ch.group + " & " + name;
                    }
                }
                if (ch.group.isEmpty()) ch.group = "No group";
                out.add(ch);
            }
            int total = o.optInt("total");
            offset += 500;
            // Stops once the next offset reaches the reported total; a missing total reads as 0
            // and ends after the first page.
            if (offset >= total) break;
        }
        return out;
    }

    // Groups are joined with " & "; "No group" counts as none.
    static int groupCount(String s) {
        if (s == null || s.trim().isEmpty() || "No group".equals(s)) return 0;
        // "A & B & C" splits into three groups.
        return s.split(" & ").length;
    }

    /**
     * "A & B & C" becomes "A +2". A single group, "No group", or null is returned unchanged.
     */
    static String shortGroups(String s) {
        int n = groupCount(s);
        if (n <= 1) return s;
        String[] parts = s.split(" & ");
        return parts[0] + " +" + (n - 1);
    }

    static Pages pages(String chapterId, boolean saver) throws Exception {
        if (OnlineSources.own(chapterId)) return OnlineSources.pages(chapterId);
        JSONObject o = get("/at-home/server/" + chapterId);
        Pages p = new Pages();
        p.baseUrl = o.optString("baseUrl");
        JSONObject ch = o.optJSONObject("chapter"); if (ch == null || p.baseUrl.isEmpty()) throw new Exception("No page server for this chapter");
        String hash = ch.optString("hash");
        // The saver flag picks the compressed dataSaver list over the full data list.
        JSONArray files = ch.optJSONArray(saver ? "dataSaver" : "data");
        // If the preferred list is missing or empty, the other list is used and saver is flipped
        // so the URL path matches the files. For example, saver true with no dataSaver files
        // builds "/data/" URLs.
        if (files == null || files.length() == 0) { files = ch.optJSONArray(saver ? "data" : "dataSaver"); saver = !saver; }
        for (int i = 0; files != null && i < files.length(); i++)
            p.urls.add(p.baseUrl + (saver ? "/data-saver/" : "/data/") + hash + "/" + files.optString(i));
        return p;
    }
}
