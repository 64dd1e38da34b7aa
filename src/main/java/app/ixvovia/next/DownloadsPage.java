package app.ixvovia.next;

/** The Downloads group of Settings: episode and movie downloads, and the manga part. */
final class DownloadsPage {
    static void group(MainActivity a) { a.content.addView(a.text("Downloads", 28, a.INK, true)); }
}
