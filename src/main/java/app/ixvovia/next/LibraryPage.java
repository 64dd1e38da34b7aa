package app.ixvovia.next;

import android.view.View;

import org.json.JSONObject;

/** The Library tab. */
final class LibraryPage {
    static void library(MainActivity a) { a.content.addView(a.text("Library", 28, a.INK, true)); }
    static void add(MainActivity a, JSONObject addon, JSONObject meta) {}
    static void edit(MainActivity a, int index) {}
    static void filter(MainActivity a, View v) {}
}
