package app.ixvovia.next;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** A title's details page, its sources page and the hand-off to the player. */
final class DetailsPage {
    static void details(MainActivity a) { a.content.addView(a.text(a.activeMeta == null ? "" : a.activeMeta.optString("name"), 28, a.INK, true)); }
    static void sources(MainActivity a) {}
    static void show(MainActivity a, JSONObject addon, JSONObject meta) { a.activeAddon = addon; a.activeMeta = meta; a.activeType = meta.optString("type"); a.page = "details"; a.render(); }
    static JSONObject lastWatched(MainActivity a) { return null; }
    static List<JSONObject> providers(MainActivity a) { return new ArrayList<>(); }
    static void loadProvider(MainActivity a, JSONObject provider) {}
    static void resume(MainActivity a, JSONObject item) {}
}
