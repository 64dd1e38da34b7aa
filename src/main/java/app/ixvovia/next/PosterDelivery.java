package app.ixvovia.next;

import android.graphics.Bitmap;

/** Owns stale/missing guards and the background-to-UI scheduling boundary for decoded posters. */
public final class PosterDelivery {
    /** Posts a decoded poster to the UI thread if it is still current; returns whether it was posted. */
    public static boolean ready(PosterLoader p, String u, int e, Bitmap b) {
        // A bump of epoch or a closed loader makes in-flight results stale; they are discarded
        // here instead of posted.
        if (b == null || p.closed || e != p.epoch) return false;
        LoadingCheck.phase(5);
        return p.ui.post(LoadingCheck.ui(new Runnable() {
            @Override
            public void run() { ((Home149Loader)p).posterReady(u, e, b); } }));
    }


    /** Hands a finished load to the UI thread, either as a scan reschedule or as a result delivery. */
    public static void finish(PosterLoader p, final String u, final int e, final Bitmap b, boolean parallel) {
        // In parallel mode the bitmap is not delivered; the url is only released and a scan
        // rescheduled.
        if (parallel) p.ui.post(LoadingCheck.ui(new Finish(p, u, e)));
        else p.ui.post(LoadingCheck.ui(new Runnable() {
            @Override
            public void run() { p.deliverResult(u, e, b); } }));
    }

    static final class Finish implements Runnable { final PosterLoader owner; final String url; final int epoch;
        Finish(PosterLoader owner, String url, int epoch) { this.owner = owner; this.url = url; this.epoch = epoch; }
        @Override
        public void run() {
            // The url is released even when stale, so it can be requested again.
            owner.active.remove(url);
            if (!owner.closed && epoch == owner.epoch) {
                // Removing before posting debounces: several finishes within 85 ms trigger one
                // scan.
                owner.ui.removeCallbacks(owner.scanLater);
                owner.ui.postDelayed(owner.scanLater, 85L);
            }
        } }
}
