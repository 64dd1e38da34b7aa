package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Library, saved items, reading progress, and lightweight on-device settings. */
final class MangaStore {

  static final String PREFS = "yoru_manga";

  private MangaStore() {}

  static SharedPreferences prefs(Context context) {
    // Any Context may be passed, because the file is always opened through the application
    // context.
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  // -- sources ---------------------------------------------------------

  /** Looks a source up by id, falling back to the first shipped source. */
  static Source source(Context context, String id) {
    for (Source source : all(context)) if (source.id.equals(id)) return source;
    return SOURCES[0];
  }

  /** Whether a source is switched on. MangaDex English, MangaPlus and
   *  OPDS libraries are on unless switched off. */
  static boolean enabled(Context context, Source source) {
    // The stored flag wins. Without one, only md-en, mangaplus and OPDS catalogs default to on.
    return prefs(context).getBoolean("src:" + source.id,
        source.id.equals("md-en") || source.id.equals("mangaplus") || source.opds);
  }

  /** Switch a source on or off. */
  static void setEnabled(Context context, Source source, boolean on) {
    SharedPreferences.Editor editor = prefs(context).edit()
        .putBoolean("src:" + source.id, on);
    // Turning off the home source moves the home to another enabled source.
    if (!on && source.id.equals(homeSourceId(context))) {
      for (Source other : all(context)) {
        if (other.id.equals(source.id) || !other.inApp()) continue;
        if (enabled(context, other)) { editor.putString("homeSource", other.id); break; }
      }
    }
    editor.apply();
  }

  /** Id of the home source; MangaDex English by default. */
  static String homeSourceId(Context context) {
    return prefs(context).getString("homeSource", "md-en");
  }

  static Source homeSource(Context context) {
    Source home = source(context, homeSourceId(context));
    // A source the app cannot open cannot be home; nor can a disabled one.
    return home.inApp() && enabled(context, home) ? home : SOURCES[0];
  }

  static void setHomeSource(Context context, Source source) {
    // Turning a source on is implied by making it home.
    prefs(context).edit().putString("homeSource", source.id)
        .putBoolean("src:" + source.id, true).apply();
  }

  /** Languages worth offering in the picker: those of the MangaDex
   *  sources the reader switched on, or English if there are none. */
  static List<String> languages(Context context) {
    List<String> out = new ArrayList<>();
    for (Source source : SOURCES) {
      // Follows SOURCES order, with each language listed once.
      if (source.mangadex() && enabled(context, source) && !out.contains(source.lang)) {
        out.add(source.lang);
      }
    }
    if (out.isEmpty()) out.add("en");
    return out;
  }

  /** The languages MangaDex is asked for: one, the home source's. */
  static List<String> homeLanguages(Context context) {
    List<String> out = new ArrayList<>();
    Source home = homeSource(context);
    // A home that is not a MangaDex source falls back to English.
    out.add(home.mangadex() ? home.lang : "en");
    return out;
  }

  // -- content filter --------------------------------------------------

  static String contentLevel(Context context) {
    // Reading the level also copies it into MangaDex.contentLevel, defaulting to "suggestive".
    MangaDex.contentLevel = prefs(context).getString("contentLevel", "suggestive");
    return MangaDex.contentLevel;
  }

  static void setContentLevel(Context context, String level) {
    prefs(context).edit().putString("contentLevel", level).apply();
    // Keeps the in-memory level in step with the stored one without another read.
    MangaDex.contentLevel = level;
  }

  static boolean dataSaver(Context context) {
    return prefs(context).getBoolean("dataSaver", true);
  }

  static void setDataSaver(Context context, boolean on) {
    prefs(context).edit().putBoolean("dataSaver", on).apply();
  }

  static String readerMode(Context context) {
    return prefs(context).getString("readerMode", "vertical");
  }

  static void setReaderMode(Context context, String mode) {
    prefs(context).edit().putString("readerMode", mode).apply();
  }

  // -- saved ------------------------------------------------------------

  static JSONArray saved(Context context) {
    // Stored JSON that fails to parse reads as empty. The next setSaved then overwrites it.
    try { return new JSONArray(prefs(context).getString("saved", "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  static boolean isSaved(Context context, String id) {
    JSONArray array = saved(context);
    for (int i = 0; i < array.length(); i++) {
      if (id.equals(array.optJSONObject(i) == null ? "" : array.optJSONObject(i).optString("id"))) return true;
    }
    return false;
  }

  static void setSaved(Context context, MangaDex.Manga manga, boolean on) {
    JSONArray array = saved(context);
    JSONArray out = new JSONArray();
    // Saving puts the item first with a fresh savedAt, then keeps every other entry except this
    // id. Saving again moves it to the front, and unsaving just drops it. The list never exceeds
    // 500, counting the new item.
    if (on) {
      JSONObject item = manga.toJson();
      try { item.put("savedAt", System.currentTimeMillis()); } catch (Exception ignored) {}
      out.put(item);
    }
    for (int i = 0; i < array.length(); i++) {
      JSONObject existing = array.optJSONObject(i);
      if (existing != null && !manga.id.equals(existing.optString("id"))) {
        if (out.length() < 500) out.put(existing);
      }
    }
    prefs(context).edit().putString("saved", out.toString()).apply();
  }

  // -- progress ---------------------------------------------------------

  static JSONObject progress(Context context) {
    try { return new JSONObject(prefs(context).getString("progress", "{}")); }
    catch (Exception e) { return new JSONObject(); }
  }

  static JSONObject progressFor(Context context, String mangaId) {
    return progress(context).optJSONObject(mangaId);
  }

  static void saveProgress(Context context, MangaDex.Manga manga, MangaDex.Chapter chapter,
      int page, int total) {
    try {
      JSONObject progress = progress(context);
      JSONObject item = manga.toJson();
      item.put("chapterId", chapter.id);
      item.put("chapter", chapter.shortLabel());
      item.put("chapterTitle", chapter.title);
      item.put("group", chapter.group);
      item.put("lang", chapter.lang);
      item.put("page", page);
      item.put("total", total);
      if (!chapter.pse.isEmpty()) {
        item.put("pse", chapter.pse);
        item.put("pages", chapter.pages);
      }
      item.put("updatedAt", System.currentTimeMillis());
      progress.put(manga.id, item);
      // evict the stalest entry once past 200
      if (progress.length() > 200) {
        java.util.Iterator<String> keys = progress.keys();
        String oldest = null; long oldestAt = Long.MAX_VALUE;
        while (keys.hasNext()) {
          String k = keys.next();
          long at = progress.optJSONObject(k) == null ? 0 : progress.optJSONObject(k).optLong("updatedAt");
          if (at < oldestAt) { oldestAt = at; oldest = k; }
        }
        if (oldest != null) progress.remove(oldest);
      }
      SharedPreferences.Editor editor = prefs(context).edit().putString("progress", progress.toString());
      // The page is compared as an index, so the last page counts as read: page 19 of total 20. A
      // total of 0 never marks a chapter read.
      if (total > 0 && page >= total - 1) editor.putBoolean("read:" + chapter.id, true);
      editor.apply();
    } catch (Exception ignored) {}
  }

  static void removeProgress(Context context, String mangaId) {
    JSONObject progress = progress(context);
    progress.remove(mangaId);
    prefs(context).edit().putString("progress", progress.toString()).apply();
  }

  static boolean isRead(Context context, String chapterId) {
    return prefs(context).getBoolean("read:" + chapterId, false);
  }

  static List<JSONObject> continueList(Context context) {
    JSONObject progress = progress(context);
    List<JSONObject> out = new ArrayList<>();
    java.util.Iterator<String> keys = progress.keys();
    while (keys.hasNext()) {
      JSONObject item = progress.optJSONObject(keys.next());
      if (item != null) out.add(item);
    }
    // Newest first. Entries without updatedAt count as 0 and sort last.
    Collections.sort(out, (a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
    return out;
  }

  /**
   * Remember the chapter list in reverse order, skipping external chapters
   * without pages, so the series page can show the same order.
   */
  static void setChapterOrder(Context context, String mangaId, List<MangaDex.Chapter> chapters) {
    try {
      JSONArray out = new JSONArray();
      // Walks backwards to store the list reversed, leaving out external chapters with no pages.
      for (int i = chapters.size() - 1; i >= 0; i--) {
        MangaDex.Chapter c = chapters.get(i);
        if (!c.externalUrl.isEmpty() && c.pages == 0) continue;
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("chapter", c.chapter);
        o.put("title", c.title);
        o.put("group", c.group);
        o.put("lang", c.lang);
        if (!c.pse.isEmpty()) { o.put("pse", c.pse); o.put("pages", c.pages); }
        out.put(o);
      }
      prefs(context).edit().putString("order:" + mangaId, out.toString()).apply();
    } catch (Exception ignored) {}
  }

  /** The chapter order last stored for this manga, or empty. */
  static JSONArray chapterOrder(Context context, String mangaId) {
    try {
      return new JSONArray(prefs(context).getString("order:" + mangaId, "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  // -- sources ---------------------------------------------------------

  /** Your own OPDS catalogs, as manga sources. */
  static List<Source> customSources(Context context) {
    List<Source> out = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(prefs(context).getString("customSources", "[]"));
      for (int i = 0; i < array.length(); i++) {
        JSONObject json = array.optJSONObject(i);
        if (json == null) continue;
        String name = json.optString("name", "My library");
        // The badge keeps letters and digits only, with the first two upper-cased: "My library"
        // gives "MY". With none left it is "OP".
        String badge = name.replaceAll("[^A-Za-z0-9]", "");
        badge = badge.isEmpty() ? "OP"
            : badge.substring(0, Math.min(2, badge.length())).toUpperCase(Locale.ROOT);
        Source source = new Source(json.optString("id"), name,
            "OPDS · " + Opds.origin(json.optString("url")).replaceFirst("^https?://", ""),
            badge, "", json.optString("url"), 0xFF2BB39B);
        source.opds = true;
        source.user = json.optString("user");
        source.pass = json.optString("pass");
        out.add(source);
      }
    } catch (Exception ignored) {}
    return out;
  }

  static Source addCustom(Context context, String name, String url, String user, String pass) {
    try {
      JSONArray array = new JSONArray(prefs(context).getString("customSources", "[]"));
      JSONObject json = new JSONObject();
      // The current time is hashed with the URL, so adding the same catalog twice gives two ids.
      String id = "opds-" + Opds.hash(url + System.currentTimeMillis());
      json.put("id", id);
      json.put("name", name);
      json.put("url", url);
      json.put("user", user);
      json.put("pass", pass);
      array.put(json);
      prefs(context).edit().putString("customSources", array.toString())
          .putBoolean("src:" + id, true).apply(); // on by default
      Opds.register(url, user, pass);
      // apply() updates the in-memory preferences at once, so this re-read sees the new entry. The
      // return value is built exactly like listed sources. Null means the add failed.
      for (Source source : customSources(context)) {
        if (source.id.equals(id)) return source;
      }
    } catch (Exception ignored) {}
    return null;
  }

  /** Every source this app knows, shipped and custom. */
  static List<Source> all(Context context) {
    // Shipped sources come before custom ones. That order decides which source setEnabled picks as
    // the new home.
    List<Source> all = new ArrayList<>(java.util.Arrays.asList(SOURCES));
    all.addAll(customSources(context));
    return all;
  }

  static void removeCustom(Context context, Source source) {
    try {
      JSONArray array = new JSONArray(prefs(context).getString("customSources", "[]"));
      JSONArray kept = new JSONArray();
      for (int i = 0; i < array.length(); i++) {
        JSONObject json = array.optJSONObject(i);
        if (json == null || source.id.equals(json.optString("id"))) continue;
        kept.put(json);
      }
      SharedPreferences.Editor editor = prefs(context).edit()
          .putString("customSources", kept.toString())
          .remove("src:" + source.id);
      // A removed catalog cannot stay home; home falls back to MangaDex English.
      if (source.id.equals(homeSourceId(context))) editor.putString("homeSource", "md-en");
      editor.apply();
    } catch (Exception ignored) {}
  }

  // -- statics ---------------------------------------------------------

  /** A manga source, shipped or custom. */
  static final class Source {
    final String id, name, detail, badge, lang, url;
    final int color;
    /** An OPDS catalog: your own library. */
    boolean opds;
    /** Credentials for the catalog. */
    String user = "", pass = "";

    Source(String id, String name, String detail, String badge, String lang, String url, int color) {
      this.id = id; this.name = name; this.detail = detail; this.badge = badge;
      this.lang = lang; this.url = url; this.color = color;
    }

    /** Whether the source is read through MangaDex: not an online source,
     *  not OPDS, and with a language. */
    boolean mangadex() {
      // Online sources never count as MangaDex, even with a language.
      if (OnlineSources.source(id)) return false;
      return !opds && !lang.isEmpty();
    }

    /** Can the app open it at all? An OPDS library or a source with a language. */
    boolean inApp() {
      return opds || !lang.isEmpty();
    }
  }

  static final Source[] SOURCES = OnlineSources.append(new Source[0]);

}
