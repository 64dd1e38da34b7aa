package app.ixvovia.next;

import android.widget.LinearLayout;

import org.json.JSONObject;

/** The Downloads group of Settings: episode and movie downloads, and the manga part. */
final class DownloadsPage {
    static void group(MainActivity a) { a.content.addView(a.text("Downloads", 28, a.INK, true)); }
    /** The Download action of one playable stream on the sources page, added to its row. */
    static void streamAction(MainActivity a, JSONObject provider, JSONObject stream, LinearLayout row) {}
}
