package app.ixvovia.next;

import android.view.View;

import org.json.JSONObject;

/** The Explore and Search pages. */
final class ExplorePage {
    static void explore(MainActivity a) { a.content.addView(a.text("Explore", 28, a.INK, true)); }
    static void search(MainActivity a) { a.content.addView(a.text("Search", 28, a.INK, true)); }
    static void grid(MainActivity a) {}
    static void appendPage(MainActivity a, String baseKey, int skip, JSONObject outer) {}
    static void open(MainActivity a, JSONObject item, JSONObject extra) {}
    static void loaded(MainActivity a, String key, JSONObject outer) {}
    static void searchAddons(MainActivity a, String query) {}
}
