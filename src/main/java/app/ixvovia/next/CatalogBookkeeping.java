/*
 * Caches feed rows as JSON strings in SharedPreferences under a shared 8 MiB estimate. prepare
 * does the costly work first: size estimates for every row in a snapshot, the serialized incoming
 * row and the list of feed keys to evict. enter installs that result in a thread-local so bytes
 * and store on the same thread reuse it, and leave restores whatever was active before, so
 * preparations can nest. store serializes and prunes afresh when the prepared data does not match
 * the write or preferences changed since prepare.
 */
package app.ixvovia.next;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

// Computes feed cache sizes and evictions. Estimates use String.length()*2.
// Rows above 256k chars are not written to the cache.
public final class CatalogBookkeeping {
  final static long CACHE_BYTES = 8L << 20;
  final static int ITEM_CHARS = 256 << 10;
  /**
   * Per thread, so a preparation on one thread is never seen by bytes or store on another.
   */
  final static ThreadLocal<Prepared> active = new ThreadLocal<>();
  static final class Prepared {
    final SharedPreferences prefs;
    final String key;
    final JSONArray data;
    /**
     * Identity keys: distinct arrays with equal content get separate estimates, and a repeated
     * reference is estimated once.
     */
    final IdentityHashMap<JSONArray, Integer> sizes = new IdentityHashMap<>();
    Map<String, ?> before;
    List<String> remove;
    String raw;

    Prepared(SharedPreferences prefs, String key, JSONArray data) {
      this.prefs = prefs;
      this.key = key;
      this.data = data;
    }
  }

  static List<JSONArray> snapshot(MainActivity a) {
    return new ArrayList<>(a.feed.values());
  }

  static Prepared prepare(
      List<JSONArray> snapshot, JSONArray incoming, SharedPreferences prefs, String key) {
    try {
      final Prepared prepared = new Prepared(prefs, key, incoming);
      // Identical arrays share one estimate.
      for (JSONArray item : snapshot)
        if (item != null && item != incoming && !prepared.sizes.containsKey(item))
          prepared.sizes.put(item, item.toString().length() * 2);
      if (incoming != null) {
        final String raw = incoming.toString();
        prepared.sizes.put(incoming, raw.length() * 2);
        // Oversized rows leave raw, before and remove null; store then sees a null raw and writes
        // nothing.
        if (raw.length() <= ITEM_CHARS) {
          prepared.raw = raw;
          // Snapshot before the caller opens edit().
          prepared.before = prefs.getAll();
          prepared.remove = prune(prepared.before, key, raw);
        }
      }
      return prepared;
    } catch (RuntimeException ignored) {
      // Any runtime failure yields null, which enter and store treat as having no preparation.
      return null;
    }
  }

  /**
   * Returns the previously active value so the caller can hand it back to leave.
   */
  static Prepared enter(Prepared prepared) {
    final Prepared previous = active.get();
    active.set(prepared);
    return previous;
  }

  static void leave(Prepared previous) {
    if (previous == null) active.remove();
    else active.set(previous);
  }

  public static int bytes(JSONArray data) {
    final Prepared prepared = active.get();
    // With no active preparation, or an array it did not estimate, the size comes from a fresh
    // serialization.
    final Integer exact = prepared == null ? null : prepared.sizes.get(data);
    return exact != null ? exact : data.toString().length() * 2;
  }

  // Feed keys, in map order, that no longer fit in the cache budget after the update.
  static List<String> prune(Map<String, ?> all, String key, String update) {
    final List<String> remove = new ArrayList<>();
    // The key being written is skipped so its old value is not counted. Example: a 1M-char update
    // counts 2 MiB; feed entries are added in iteration order and kept until the running sum
    // passes 8 MiB. Since the sum only grows, that entry and every later feed entry are removed.
    long total = update.length() * 2L;
    for (Map.Entry<String, ?> entry : all.entrySet())
      if (entry.getKey().startsWith("feed:") && !entry.getKey().equals(key)) {
        total += String.valueOf(entry.getValue()).length() * 2L;
        if (total > CACHE_BYTES) remove.add(entry.getKey());
      }
    return remove;
  }

  public static void store(MainActivity a, String suffix, JSONArray data) {
    final Prepared prepared = active.get();
    final SharedPreferences prefs = a.prefs();
    final String key = a.cacheKey(suffix);
    // Reference checks on data and prefs ensure the precomputed raw string belongs to this exact
    // write.
    final boolean matches = prepared != null
        && prepared.data == data
        && prepared.prefs == prefs
        && prepared.key.equals(key);
    final String raw = matches ? prepared.raw : data.toString();
    if (raw == null || raw.length() > ITEM_CHARS) return;
    final Map<String, ?> now = prefs.getAll();
    // The prepared eviction list is reused only if preferences are unchanged since prepare;
    // otherwise it is recomputed.
    final List<String> remove = matches && prepared.before.equals(now)
        ? prepared.remove : prune(now, key, raw);
    final SharedPreferences.Editor editor = prefs.edit();
    for (String name : remove) editor.remove(name);
    // Evictions and the new value go in one edit, written asynchronously by apply.
    editor.putString(key, raw).apply();
  }

}
