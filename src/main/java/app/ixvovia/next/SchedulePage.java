package app.ixvovia.next;

import android.view.View;

/** The Schedule tab. */
final class SchedulePage {
    static void schedule(MainActivity a) { a.content.addView(a.text("Schedule", 28, a.INK, true)); }
    static View artTile(MainActivity a, String title, String type) { return new View(a); }
    static void switchSource(MainActivity a, int src) {}
    static void sourceDetails(MainActivity a) {}
    static void notifications(MainActivity a) {}
}
