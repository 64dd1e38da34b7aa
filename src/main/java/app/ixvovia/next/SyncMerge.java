/*
 * Keeps a key/value map as a ledger of {v, t} entries and {d, t} tombstones. stamp turns the
 * current map into a ledger, keeping timestamps for unchanged values. merge picks the newer entry
 * per key and drops expired tombstones. live and newestFirst read surviving values back, while
 * ledger and differs compare maps through value hashes.
 */
package app.ixvovia.next;

import java.security.MessageDigest;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Pure planner for a tiny last-writer-wins map ledger (CRDT).
 */
final class SyncMerge {
  /**
   * Sixty days in milliseconds (5,184,000,000); older tombstones are dropped.
   */
  static final long TOMBSTONE_TTL = 60L * 24 * 60 * 60 * 1000;
  private SyncMerge() {}

  /**
   * Returns the first 10 SHA-1 bytes as 20 hex chars, or the decimal String hashCode if hashing
   * throws.
   */
  static String hash(Object value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(value).getBytes("UTF-8"));
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < 10; i++) out.append(String.format("%02x", digest[i] & 0xff));
      return out.toString();
    } catch (Exception e) {
      return String.valueOf(String.valueOf(value).hashCode());
    }
  }

  /**
   * An unchanged value keeps its earlier t; a new or changed one gets now. A key gone from live
   * gets a tombstone at now, or keeps its tombstone time until the TTL passes.
   */
  static JSONObject stamp(JSONObject live, JSONObject before, long now) throws Exception {
    JSONObject out = new JSONObject();
    java.util.Iterator<String> it = live.keys();
    while (it.hasNext()) {
      String key = it.next();
      Object value = live.get(key);
      JSONObject previous = before.optJSONObject(key);
      long timestamp = previous != null && !previous.optBoolean("d") && hash(value).equals(previous.optString("h"))
          ? previous.optLong("t", now) : now;
      out.put(key, new JSONObject().put("v", value).put("t", timestamp));
    }
    it = before.keys();
    while (it.hasNext()) {
      String key = it.next();
      if (live.has(key)) continue;
      JSONObject previousEntry = before.optJSONObject(key); if (previousEntry == null) continue;
      long previous = previousEntry.optBoolean("d") ? previousEntry.optLong("t", now) : now;
      if (now - previous <= TOMBSTONE_TTL) out.put(key, new JSONObject().put("d", true).put("t", previous));
    }
    return out;
  }

  static JSONObject merge(JSONObject local, JSONObject remote, long now) throws Exception {
    JSONObject out = new JSONObject();
    java.util.Iterator<String> it = local.keys();
    while (it.hasNext()) {
      String key = it.next();
      JSONObject l = local.optJSONObject(key), r = remote.optJSONObject(key);
      // Ties go to remote: with t=100 on both sides, the remote entry is kept.
      if (r != null && (l == null || l.optLong("t") <= r.optLong("t"))) l = r;
      if (l != null) out.put(key, l);
    }
    it = remote.keys();
    while (it.hasNext()) {
      String key = it.next();
      // Keys present only on the remote side are copied over unchanged.
      if (!out.has(key) && remote.optJSONObject(key) != null) out.put(key, remote.getJSONObject(key));
    }
    java.util.List<String> purge = new java.util.ArrayList<>();
    it = out.keys();
    while (it.hasNext()) {
      String key = it.next(); JSONObject tombstone = out.getJSONObject(key);
      // Only tombstones expire; live entries stay however old they are.
      if (tombstone.optBoolean("d") && now - tombstone.optLong("t") > TOMBSTONE_TTL) purge.add(key);
    }
    for (String key : purge) out.remove(key);
    return out;
  }

  static JSONObject live(JSONObject ledger) throws Exception {
    JSONObject out = new JSONObject();
    java.util.Iterator<String> it = ledger.keys();
    while (it.hasNext()) {
      String key = it.next(); JSONObject entry = ledger.getJSONObject(key);
      if (!entry.optBoolean("d") && entry.has("v")) out.put(key, entry.get("v"));
    }
    return out;
  }

  static java.util.List<String> newestFirst(JSONObject ledger) {
    java.util.List<String> keys = new java.util.ArrayList<>();
    java.util.Iterator<String> it = ledger.keys();
    while (it.hasNext()) {
      String key = it.next(); JSONObject entry = ledger.optJSONObject(key);
      if (entry != null && !entry.optBoolean("d") && entry.has("v")) keys.add(key);
    }
    // Sorts newest t first; equal times keep ledger iteration order because the sort is stable.
    Collections.sort(keys, (a, b) -> Long.compare(ledger.optJSONObject(b).optLong("t"), ledger.optJSONObject(a).optLong("t")));
    return keys;
  }

  /**
   * Expects stamped entries and keeps only t plus d or a value hash, so two ledgers can be
   * compared without their values.
   */
  static JSONObject ledger(JSONObject live) throws Exception {
    JSONObject out = new JSONObject(); java.util.Iterator<String> it = live.keys();
    while (it.hasNext()) { String k = it.next(); JSONObject e = live.getJSONObject(k); JSONObject o = new JSONObject().put("t", e.optLong("t")); if (e.optBoolean("d")) o.put("d", true); else o.put("h", hash(e.opt("v"))); out.put(k, o); }
    return out;
  }

  /**
   * Equal sizes plus a match for every key of a mean b holds no extra key. Values are compared
   * only by hash, and only for live entries.
   */
  static boolean differs(JSONObject a, JSONObject b) {
    if (a.length() != b.length()) return true;
    java.util.Iterator<String> it = a.keys(); while (it.hasNext()) { String k = it.next(); JSONObject x = a.optJSONObject(k), y = b.optJSONObject(k); if (x == null || y == null || x.optLong("t") != y.optLong("t") || x.optBoolean("d") != y.optBoolean("d") || (!x.optBoolean("d") && !hash(x.opt("v")).equals(hash(y.opt("v"))))) return true; }
    return false;
  }
}
