/*
 * Removes duplicate search hits and sorts the rest by how closely each name matches the query.
 * accept builds a key from the addon URL and the item's identity fields and records it in the
 * activity's searchSeen set. order normalizes the query and item names with norm, ranks each hit
 * once and sorts the hits in place.
 */
package app.ixvovia.next;

import java.text.Normalizer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Applies a strict, content-based lexical ordering to search results. */
final class SearchRelevance {
  /**
   * The length prefix keeps joined fields apart: "ab"+"c" gives "2:abc1:c" but "a"+"bc" gives
   * "1:a2:bc".
   */
  static String part(String v) { return v.length() + ":" + v; }

  /**
   * res[0] carries the addon URL and res[1] supplies the fallback type. A hit with no URL or a
   * blank id is always accepted.
   */
  static boolean accept(MainActivity a, JSONObject[] res, JSONObject o) {
    String addon = res[0].optString("url"), id = o.optString("id"), type = o.optString("type", res[1].optString("type"));
    if (addon.isEmpty() || id.trim().isEmpty()) return true;
    String k = "route:" + part(addon) + part(type) + part(id) + part(o.optString("name")) +
        part(o.optString("releaseInfo", o.optString("year"))) + part(o.optString("season")) + part(o.optString("episode"));
    return a.searchSeen.add(k);
  }

  /**
   * Truncates to 512 chars, applies NFKC and lowercases. Runs of anything but letters, marks and
   * digits become single spaces, so "Attack-on Titan: S2!" becomes "attack on titan s2".
   */
  static String norm(String name) {
    if (name == null) return "";
    name = name.length() > 512 ? name.substring(0, 512) : name;
    return Normalizer.normalize(name, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT)
      .replaceAll("[^\\p{L}\\p{M}\\p{N}]+", " ").trim().replaceAll(" +", " ");
  }

  static Set<String> tokens(String name) {
    LinkedHashSet<String> out = new LinkedHashSet<>();
    if (!name.isEmpty()) Collections.addAll(out, name.split(" "));
    return out;
  }

  static Set<String> numbers(Set<String> terms) {
    Set<String> out = new HashSet<>();
    for (String t : terms) if (t.matches("[\\p{N}]+")) out.add(t);
    return out;
  }

  /**
   * q must already be normalized. Groups run 0 for an exact name, 1 for a name starting with the
   * query, 2 for the query as a whole-word phrase, 3 for all terms, 4 for some and 6 for none.
   * Group 5 replaces any of 1 to 4 or 6 when a query number is absent, so "dune 2" against "Dune"
   * gives (5, 1, 0).
   */
  static Rank rank(String q, JSONObject o) {
    String name = norm(o.optString("name")); Set<String> queryTerms = tokens(q), nameTerms = tokens(name);
    if (q.isEmpty()) return new Rank(9, 0, 0); if (name.equals(q)) return new Rank(0, 0, 0);
    int matched = 0; for (String t : queryTerms) if (nameTerms.contains(t)) matched++;
    // Term sets drop repeated words, so both counts are over distinct words.
    int miss = queryTerms.size() - matched, extra = Math.max(0, nameTerms.size() - matched);
    Set<String> queryNumbers = numbers(queryTerms), nameNumbers = numbers(nameTerms);
    boolean missingNumber = !queryNumbers.isEmpty() && !nameNumbers.containsAll(queryNumbers);
    int group = name.startsWith(q + " ") ? 1 :
      (" " + name + " ").contains(" " + q + " ") ? 2 : miss == 0 ? 3 :
      matched > 0 ? 4 : 6;
    if (missingNumber) group = 5;
    return new Rank(group, miss, extra);
  }

  /**
   * Lower values sort first: group, then missing query terms, then extra name terms.
   */
  static final class Rank implements Comparable<Rank> {
    final int group, miss, extra;
    Rank(int g, int m, int e) { group = g; miss = m; extra = e; }
    public int compareTo(Rank r) {
      int c = Integer.compare(group, r.group);
      if (c == 0) c = Integer.compare(miss, r.miss);
      return c == 0 ? Integer.compare(extra, r.extra) : c;
    }
  }

  /**
   * Each hit is ranked once by identity. Collections.sort is stable, so equal ranks keep their
   * arrival order.
   */
  static void order(MainActivity a) {
    if (a.searchHits.size() < 2) return;
    String q = norm(a.searchPageQuery); if (q.isEmpty()) return;
    IdentityHashMap<JSONObject[], Rank> ranks = new IdentityHashMap<>();
    for (JSONObject[] h : a.searchHits) ranks.put(h, rank(q, h[2]));
    Collections.sort(a.searchHits, new Comparator<JSONObject[]>() {
      public int compare(JSONObject[] x, JSONObject[] y) {
        return ranks.get(x).compareTo(ranks.get(y));
      }
    });
  }
}
