/*
 * Builds, checks and merges a versioned JSON backup of a title library, watched marks and a few
 * settings. Export reads a key/value map: a JSON string under "library", boolean-true entries
 * whose keys pass Watched.valid, and a fixed set of setting keys. Validate parses untrusted text
 * and returns a rebuilt object holding only library, watched and settings; any bad element throws
 * instead of being skipped. Merge takes that validated result plus the current map and returns
 * only additions: new titles, new watched keys, and settings the map lacks. Export and validate
 * share title, audio, validInt and only, so both apply the same field rules.
 */
package app.ixvovia.next;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure versioned backup contract: exports portable data only, validates/derives it from text, then merges explicitly. */
public final class PortableBackup {
    /**
     * Largest backup, in characters of its JSON text, that export writes and validate reads.
     */
    public static final int MAX_BYTES = 1048576;

    /** Build the approved schema from the open title list and local key maps. */
    public static JSONObject export(Map<String, ?> p) throws JSONException {
        // These format and version values are exactly what validate demands.
        JSONObject o = new JSONObject().put("format", "yoru-portable").put("version", 1);
        JSONArray lib = new JSONArray();
        JSONArray old;
        // A missing or unparsable library becomes an empty list instead of failing export; an
        // absent key gives the text "null", which is not a JSON array.
        try { old = new JSONArray(String.valueOf(p.get("library"))); }
        catch (Exception ignored) { old = new JSONArray(); }
        // Only the first 500 entries are read, and invalid ones are skipped, so fewer than 500
        // titles may be written.
        for (int i = 0; i < Math.min(old.length(), 500); i++) {
            JSONObject t = title(old.optJSONObject(i));
            if (t != null) lib.put(t);
        }
        JSONArray watched = new JSONArray();
        // Sorting the keys makes the watched order the same on every export of the same data.
        for (String key : new TreeSet<String>(p.keySet())) {
            if (!Watched.valid(key) || !Boolean.TRUE.equals(p.get(key))) continue;
            // Too many watched marks fails the whole export rather than truncating, matching the
            // 5000 cap in validate.
            if (watched.length() >= 5000) throw new JSONException("Watched limit");
            watched.put(key);
        }
        JSONObject settings = new JSONObject();
        // Values of the wrong type or out of range are left out, not rejected.
        for (String key : new String[]{"accent", "panelAlpha"}) {
            Object v = p.get(key);
            if (v instanceof Integer && validInt(key, (Integer) v)) settings.put(key, v);
        }
        for (String key : new String[]{"motion", "spoilerFree"})
            if (p.get(key) instanceof Boolean) settings.put(key, p.get(key));
        Object v = p.get("preferredAudio");
        if (v instanceof String && audio((String) v)) settings.put("preferredAudio", v);
        o.put("library", lib).put("watched", watched).put("settings", settings);
        // A final size check keeps export from writing text that validate would refuse for length.
        if (o.toString().length() > MAX_BYTES) throw new JSONException("Backup too large");
        return o;
    }

    static boolean audio(String v) { return Arrays.asList("", "hi", "en", "ja", "ta", "te").contains(v); }

    /**
     * Only non-accent keys are range-checked: panelAlpha 204 passes and 205 fails, while accent -1
     * passes.
     */
    static boolean validInt(String key, int v) { return key.equals("accent") || (v >= 0 && v <= 204); }

    /**
     * Returns null rather than throwing, so export can skip a bad title and validate can turn it
     * into a rejection.
     */
    static JSONObject title(JSONObject source) throws JSONException {
        if (source == null || !(source.opt("title") instanceof String)
            || !(source.opt("type") instanceof String) || !(source.opt("status") instanceof String))
            return null;
        // The title is trimmed before its length check, so "  Dune  " is stored as "Dune"; type
        // and status must match exactly, case included.
        String title = source.optString("title", "").trim(), type = source.optString("type"), st = source.optString("status");
        if (title.isEmpty() || title.length() > 160 || unsafeTitle(title)
            || !Arrays.asList("Series", "Movies").contains(type)
            || !Arrays.asList("Plan to watch", "Watching", "On hold").contains(st)) return null;
        // Only title/type/status are carried over; any other fields are dropped.
        return new JSONObject().put("title", title).put("type", type).put("status", st);
    }

    /** Rejects titles with control characters, links or credential-like text. */
    static boolean unsafeTitle(String title) {
        String lower = title.toLowerCase(Locale.ROOT);
        // For example, "api_key=abcdefgh" matches the last pattern (eight characters after the
        // separator), while "password: short" does not.
        return title.matches("(?s).*[\\p{Cntrl}].*")
            || lower.matches("(?s).*(?:[a-z][a-z0-9+.-]*://|www\\.|mailto:|content:|file:|data:).*")
            || lower.matches("(?s).*(?:bearer\\s+[a-z0-9._~-]{12,}|(?:api[_-]?key|access[_-]?token|password|secret)\\s*[=:]\\s*[^ ]{8,}).*");
    }

    /**
     * Only extra keys fail; a missing key is not reported here.
     */
    static void only(JSONObject v, String... names) throws JSONException {
        HashSet<String> allowed = new HashSet<>(Arrays.asList(names));
        Iterator<String> keys = v.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) throw new JSONException("Unknown backup field");
    }

    /** Treat file text as hostile: call before writing anything; any malformed element rejects the backup. */
    public static JSONObject validate(String raw) throws JSONException {
        // The length is checked before any parsing, so oversized text is never parsed.
        if (raw == null || raw.length() > MAX_BYTES) throw new JSONException("Backup too large");
        // Reject deeply nested input before parsing; more than 8 open levels rejects.
        DataBounds.nesting(raw, 8, "Backup nesting limit");
        JSONObject o = new JSONObject(raw);
        only(o, "format", "version", "library", "watched", "settings");
        if (!o.optString("format").equals("yoru-portable") || o.optInt("version") != 1) throw new JSONException("Unknown format/version");
        // These getters throw when a section is missing or has the wrong type, so all three
        // sections are required, though they may be empty.
        JSONArray lib = o.getJSONArray("library"), watched = o.getJSONArray("watched");
        JSONObject settings = o.getJSONObject("settings");
        // Counts are checked before any per-element work.
        if (lib.length() > 500 || watched.length() > 5000) throw new JSONException("Backup item limit");
        JSONArray cleanLib = new JSONArray();
        for (int i = 0; i < lib.length(); i++) {
            // A non-object entry throws here.
            JSONObject source = lib.getJSONObject(i);
            only(source, "title", "type", "status");
            JSONObject t = title(source);
            if (t == null) throw new JSONException("Invalid title");
            cleanLib.put(t);
        }
        HashSet<String> unique = new HashSet<>();
        JSONArray cleanWatched = new JSONArray();
        for (int i = 0; i < watched.length(); i++) {
            Object v = watched.get(i);
            // A repeated key makes unique.add return false, so a duplicate watched key rejects the
            // backup.
            if (!(v instanceof String) || !Watched.valid((String) v) || !unique.add((String) v)) throw new JSONException("Invalid watched key");
            cleanWatched.put(v);
        }
        // Every setting key is optional, but each one present must pass its type check.
        only(settings, "accent", "panelAlpha", "motion", "spoilerFree", "preferredAudio");
        JSONObject cleanSettings = new JSONObject();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object v = settings.get(key);
            if (key.equals("preferredAudio")) {
                if (!(v instanceof String) || !audio((String) v)) throw new JSONException("Invalid audio");
            } else if (key.equals("motion") || key.equals("spoilerFree")) {
                if (!(v instanceof Boolean)) throw new JSONException("Invalid switch");
            } else if (!(v instanceof Integer) || !validInt(key, (Integer) v)) throw new JSONException("Invalid setting");
            cleanSettings.put(key, v);
        }
        // Format and version are dropped from the result.
        return new JSONObject().put("library", cleanLib).put("watched", cleanWatched).put("settings", cleanSettings);
    }

    /**
     * For example, " Dune " as Movies gives "4:dune:Movies"; title case is ignored, type case is
     * not.
     */
    static String identity(JSONObject t) {
        String n = t.optString("title").trim().toLowerCase(Locale.ROOT);
        return n.length() + ":" + n + ":" + t.optString("type");
    }

    /** Result: validated remote with rebuilt Library, new watched marks, non-clobbering settings and added count. */
    public static JSONObject merge(JSONObject remote, Map<String, ?> current) throws JSONException {
        try {
            JSONArray lib = current.get("library") == null ? new JSONArray() : new JSONArray(String.valueOf(current.get("library")));
            JSONArray oldLib = remote.getJSONArray("library");
            HashSet<String> known = new HashSet<>();
            // Non-object entries in the current library are skipped and never get an identity.
            for (int i = 0; i < lib.length(); i++) { JSONObject v = lib.optJSONObject(i); if (v != null) known.add(identity(v)); }
            int added = 0;
            for (int i = 0; i < oldLib.length(); i++) {
                JSONObject v = oldLib.getJSONObject(i);
                // known.add both tests and records, so a title repeated within the remote list is
                // added once.
                if (known.add(identity(v))) { lib.put(v); added++; }
            }
            // The merged list may hold up to 500 titles and 2097152 characters, twice MAX_BYTES.
            if (lib.length() > 500 || lib.toString().length() > 2097152) throw new JSONException("Merged Library limit");
            HashSet<String> seen = new HashSet<>();
            // Seeding with the keys already marked true means only remote keys new to the device
            // become marks; the check after the loop caps the combined total.
            for (String key : current.keySet()) if (Watched.valid(key) && Boolean.TRUE.equals(current.get(key))) seen.add(key);
            JSONArray marks = new JSONArray(), rm = remote.getJSONArray("watched");
            for (int i = 0; i < rm.length(); i++) { String key = rm.getString(i); if (seen.add(key)) marks.put(key); }
            if (seen.size() > 5000) throw new JSONException("Merged watched limit");
            JSONObject settings = new JSONObject();
            JSONObject oldSettings = remote.getJSONObject("settings");
            Iterator<String> keys = oldSettings.keys();
            // A setting already present in the current map is kept, whatever its value.
            while (keys.hasNext()) { String key = keys.next(); if (!current.containsKey(key)) settings.put(key, oldSettings.get(key)); }
            return new JSONObject().put("library", lib).put("newMarks", marks).put("settings", settings).put("addedTitles", added);
        } catch (Exception ignored) { throw new JSONException("Current library unreadable; merge refused"); }
    }
}
