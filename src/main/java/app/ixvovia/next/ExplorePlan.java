/*
 * Stateless helpers that turn installed addon manifests into the Explore catalog list, and a
 * catalog's extras into filter pickers and a query string. catalogs pairs each eligible catalog
 * with its addon, and filters, filterLabel and category describe the pickers. canBrowse decides
 * whether a catalog can open without typed input, and extra checks a selection against the same
 * filters before encoding it.
 */
package app.ixvovia.next;

/** Stateless Explore catalog and filter helpers. */
public final class ExplorePlan {
    public static java.util.List<org.json.JSONObject> catalogs(org.json.JSONArray addons, String type) {
        java.util.List<org.json.JSONObject> output = new java.util.ArrayList<>();
        for (int i = 0; i < addons.length(); i++) {
            org.json.JSONObject addon = addons.optJSONObject(i);
            org.json.JSONObject manifest = addon == null ? null : addon.optJSONObject("manifest");
            org.json.JSONArray catalogs = manifest == null ? null : manifest.optJSONArray("catalogs");
            if (catalogs == null) continue;
            for (int j = 0; j < catalogs.length(); j++) {
                org.json.JSONObject catalog = catalogs.optJSONObject(j);
                // Only movie, series and other catalogs that have an id are kept. An empty type
                // keeps all three kinds.
                if (catalog == null || !java.util.Arrays.asList("movie", "series", "other").contains(catalog.optString("type"))
                        || (!type.isEmpty() && !type.equals(catalog.optString("type")))
                        || catalog.optString("id").isEmpty()) continue;
                try { output.add(new org.json.JSONObject().put("addon", addon).put("catalog", catalog)); }
                catch (Exception ignored) {}
            }
        }
        return output;
    }

    /**
     * Unknown names fall through to "Provider filter".
     */
    public static String category(String name) {
        return name.equals("genre") ? "Genre" : name.equals("year") || name.equals("releaseYear") ? "Year"
            : name.equals("sort") || name.equals("sort_by") || name.equals("order") ? "Order" : "Provider filter";
    }

    public static String filterLabel(org.json.JSONObject filter) {
        org.json.JSONArray options = filter.optJSONArray("options");
        boolean years = options != null && options.length() > 0;
        // Year is chosen when every option is exactly four digits, whatever the extra's name. An
        // empty or missing option list never counts as years.
        for (int i = 0; options != null && i < options.length(); i++) if (!options.optString(i).matches("[0-9]{4}")) years = false;
        return years ? "Year" : filter.optString("name").equals("genre") ? "Genre / section" : category(filter.optString("name"));
    }

    /** Catalog extras with a name and options, excluding skip and search. */
    public static java.util.List<org.json.JSONObject> filters(org.json.JSONObject catalog) {
        java.util.List<org.json.JSONObject> output = new java.util.ArrayList<>();
        org.json.JSONArray extra = catalog.optJSONArray("extra");
        if (extra != null) for (int i = 0; i < extra.length(); i++) {
            org.json.JSONObject item = extra.optJSONObject(i);
            // Only named extras that offer options become pickers. skip is left to paging.
            if (item != null && !item.optString("name").equals("skip") && !item.optString("name").equals("search")
                    && item.optJSONArray("options") != null && item.optJSONArray("options").length() > 0
                    && !item.optString("name").isEmpty()) output.add(item);
        }
        return output;
    }
    public static boolean canBrowse(org.json.JSONObject catalog) {
        org.json.JSONArray extra = catalog.optJSONArray("extra"); if (extra == null) return true;
        for (int i = 0; i < extra.length(); i++) {
            org.json.JSONObject item = extra.optJSONObject(i);
            // A required search, a required skip, or a required extra with no options cannot be
            // satisfied by picking from a list, so such a catalog is not browsable. Required
            // extras that have options are fine.
            if (item != null && item.optBoolean("isRequired") && (item.optString("name").equals("search") || item.optString("name").equals("skip")
                || item.optJSONArray("options") == null || item.optJSONArray("options").length() == 0)) return false;
        }
        return true;
    }
    public static String extra(org.json.JSONObject catalog, java.util.Map<String, String> selection) {
        java.util.List<String> values = new java.util.ArrayList<>();
        for (org.json.JSONObject filter : filters(catalog)) {
            String name = filter.optString("name"), value = selection.get(name);
            // Unselected optional filters are omitted. A missing required filter throws, as does a
            // value that is not among the filter's options. Selection keys that match no filter
            // are ignored.
            if (value == null) { if (filter.optBoolean("isRequired")) throw new IllegalArgumentException(); continue; }
            org.json.JSONArray options = filter.optJSONArray("options");
            boolean allowed = false;
            for (int i = 0; i < options.length(); i++) if (value.equals(options.optString(i))) allowed = true;
            if (!allowed) throw new IllegalArgumentException();
            values.add(AddonProtocol.encode(name) + "=" + AddonProtocol.encode(value));
        }
        // Pairs are joined with & in filter order, so the result is empty when nothing is
        // selected.
        return String.join("&", values);
    }
}
