/*
 * Turns loosely typed meta fields into display text. clean normalises any JSON value to a trimmed
 * string and is the base of the other methods; rating accepts a value only when it parses to a
 * number in (0, 10]. genres merges several fields into a capped, case-insensitively unique list.
 * rating and genres both fall back to entries of the "links" array chosen by their category.
 */
package app.ixvovia.next;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Display text from addon (Stremio-style) meta fields. */
final class DetailMetadata {
    private DetailMetadata() {}

    /** Trimmed text of any JSON value; "" for null, JSON null, blank or the text "null". Arrays join with ", ". */
    static String clean(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value; StringBuilder out = new StringBuilder();
            // Only the first 20 items are read; nested arrays are flattened through the recursion,
            // and empty parts are skipped so no ", , " appears.
            for (int i = 0; i < Math.min(20, arr.length()); i++) {
                String part = clean(arr.opt(i));
                if (!part.isEmpty()) out.append(out.length() == 0 ? "" : ", ").append(part);
            }
            return out.toString();
        }
        // Runs of whitespace collapse to one space: "  Crime\n Drama " becomes "Crime Drama".
        String text = String.valueOf(value).replaceAll("\\s+", " ").trim();
        return "null".equalsIgnoreCase(text) ? "" : text;
    }

    /** imdbRating, else the name of an "imdb" link; only a score in (0, 10], else "". */
    static String rating(JSONObject item) {
        if (item == null) return "";
        String r = score(item.opt("imdbRating"));
        JSONArray links = item.optJSONArray("links");
        // The loop stops at the first link that yields a valid score, checking at most 100 links,
        // and only when imdbRating gave none.
        for (int i = 0; r.isEmpty() && links != null && i < Math.min(100, links.length()); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null && "imdb".equalsIgnoreCase(link.optString("category"))) r = score(link.opt("name"));
        }
        return r;
    }

    static String score(Object value) {
        String text = clean(value);
        // "7.8" is returned exactly as written; "0", "10.5" and any text that does not parse give
        // "".
        try { double d = Double.parseDouble(text); return d > 0 && d <= 10 ? text : ""; }
        catch (NumberFormatException e) { return ""; }
    }

    /** Genre names from genres / genre (array or text) and "Genres" links, in order, without duplicates. */
    static List<String> genres(JSONObject item) {
        List<String> out = new ArrayList<>();
        if (item == null) return out;
        List<Object> raw = new ArrayList<>();
        for (String key : new String[]{"genres", "genre"}) {
            Object v = item.opt(key);
            if (v instanceof JSONArray) for (int i = 0; i < ((JSONArray) v).length(); i++) raw.add(((JSONArray) v).opt(i));
            else if (v != null) raw.add(v);
        }
        JSONArray links = item.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null && "genres".equalsIgnoreCase(link.optString("category"))) raw.add(link.opt("name"));
        }
        List<String> seen = new ArrayList<>();
        for (Object v : raw) {
            if (out.size() >= 20) break;
            // Objects and arrays nested inside genre entries are dropped; duplicates compare in
            // lower case, so "Drama" then "drama" keeps only "Drama". At most 20 names are
            // returned.
            String name = v instanceof JSONArray || v instanceof JSONObject ? "" : clean(v);
            if (!name.isEmpty() && !seen.contains(name.toLowerCase(Locale.ROOT))) { seen.add(name.toLowerCase(Locale.ROOT)); out.add(name); }
        }
        return out;
    }
}
