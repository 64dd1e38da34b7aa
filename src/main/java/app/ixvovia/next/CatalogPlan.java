/*
 * Builds a row for each catalog in every addon manifest that has a type and id and whose required
 * extras can be filled. The only fillable required extra is a genre with a non-empty options list;
 * its first option becomes the extra and is appended to the label. Each Row computes its key
 * through AddonProtocol.endpoint from the addon url, catalog type, id and extra.
 */
package app.ixvovia.next;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Rules for selecting home/discover catalog rows and their source keys.
public final class CatalogPlan {
  public static class Row {
    public final JSONObject addon;
    public final JSONObject catalog;
    public final String extra;
    public final String label;
    public final String key;

    Row(JSONObject addon, JSONObject catalog, String extra, String label) {
      this.addon = addon;
      this.catalog = catalog;
      this.extra = extra;
      this.label = label;
      // An exception thrown here is caught in rows, which then skips only that catalog.
      key = AddonProtocol.endpoint(
          addon.optString("url"), "catalog",
          catalog.optString("type"), catalog.optString("id"), extra);
    }
  }

  public static List<Row> rows(JSONArray addons) {
    final List<Row> result = new ArrayList<>();
    for (int a = 0; a < addons.length(); a++) {
      final JSONObject addon = addons.optJSONObject(a);
      final JSONObject manifest = addon == null ? null : addon.optJSONObject("manifest");
      final JSONArray catalogs = manifest == null ? null : manifest.optJSONArray("catalogs");
      // A null addon, manifest or catalogs list skips the whole addon.
      if (catalogs == null) continue;
      for (int c = 0; c < catalogs.length(); c++) {
        final JSONObject catalog = catalogs.optJSONObject(c);
        if (catalog == null || catalog.optString("type").isEmpty()
            || catalog.optString("id").isEmpty()) continue;
        boolean supported = true;
        String extra = "";
        String genre = "";
        final JSONArray options = catalog.optJSONArray("extra");
        if (options != null) {
          for (int e = 0; e < options.length(); e++) {
            final JSONObject option = options.optJSONObject(e);
            // Optional extras are ignored; only required ones decide whether a catalog is usable.
            if (option == null || !option.optBoolean("isRequired")) continue;
            final JSONArray values = option.optJSONArray("options");
            if (!"genre".equals(option.optString("name"))
                || values == null || values.length() == 0) {
              supported = false; // Only a required genre with options can be defaulted.
              break;
            }
            // Example: options ["Action","Drama"] give extra "genre=" plus encoded "Action" and
            // label "Name · Action". If several required genres appear, the last one wins.
            genre = values.optString(0);
            extra = "genre=" + AddonProtocol.encode(genre);
          }
        }
        if (!supported) continue;
        // Falls back to the catalog id when no name is given.
        final String name = catalog.optString("name", catalog.optString("id"));
        final String label = genre.isEmpty() ? name : name + " · " + genre;
        try {
          result.add(new Row(addon, catalog, extra, label));
        } catch (Exception ignored) {}
      }
    }
    return result;
  }
}
