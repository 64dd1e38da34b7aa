/*
 * Drives paged loading of the selected Explore catalog for a MainActivity: load fetches a first
 * page, more fetches the next one, and footer draws the loading, error or retry row under the
 * results. Each activity's State sits in a weak map, and sync resets it whenever the selected
 * catalog and extras, the profile or the catalog epoch change. request builds the catalog URL and
 * reads it on the search pool, then returns to the UI thread. There, current drops the response
 * unless the serial and inputs captured at send time still match, and complete merges,
 * deduplicates and renders.
 */
package app.ixvovia.next;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Explore paging, catalog requests, terminal states and result commits. */
public final class ExplorePaging {
    /**
     * Keyed weakly so that the paging state of a destroyed activity does not keep that activity
     * alive.
     */
    static final java.util.Map<MainActivity, State> states = new java.util.WeakHashMap<>();

    static final class State {
        /**
         * serial invalidates in-flight responses and cursor is the next skip value to request.
         * key, profile and epoch record what the state was synced for, and message holds the error
         * or duplicate-page text the footer shows.
         */
        int serial, epoch, cursor;
        String key = "", profile = "", message = "";
        boolean loading, initial, error, end;
    }

    static State state(MainActivity a) {
        State s = states.get(a);
        if (s == null) states.put(a, s = new State());
        return s;
    }
    static String key(MainActivity a) { return a.exploreSelectedKey + "|" + a.exploreExtra; }

    public static void reset(MainActivity a) {
        State s = state(a);
        // Bumping serial makes every response already in flight fail the current check, so a reset
        // discards them.
        s.serial++; s.key = ""; s.loading = false; s.error = false; s.end = false;
        s.cursor = 0; a.exploreMoreLoading = false; a.exploreAtEnd = false;
        a.exploreRetryAt = 0;
        a.hideExploreFooter();
    }

    static State sync(MainActivity a) {
        State s = state(a);
        if (!key(a).equals(s.key) || !java.util.Objects.equals(a.profileId, s.profile) || a.catalogEpoch != s.epoch) {
            // reset clears key, so the new identity is stored only after the reset has run.
            reset(a); s.key = key(a); s.profile = a.profileId; s.epoch = a.catalogEpoch;
        }
        return s;
    }
    static boolean current(MainActivity a, State s, int serial, String key, String profile, int epoch) {
        // Compares every input captured when the request was sent, plus whether the activity is
        // still alive, so a late response for an old selection or profile is ignored.
        return !a.destroyed && !a.isFinishing() && a.profileCurrent() && s.serial == serial
            && java.util.Objects.equals(a.profileId, profile) && a.catalogEpoch == epoch && key(a).equals(key);
    }
    static org.json.JSONObject catalog(MainActivity a) {
        return a.exploreSelected == null ? null : a.exploreSelected.optJSONObject("catalog");
    }
    static boolean supports(org.json.JSONObject catalog) {
        if (catalog == null) return false;
        // Paging is offered when either the extra objects or the older extraSupported name list
        // declares skip.
        org.json.JSONArray extra = catalog.optJSONArray("extra"), legacy = catalog.optJSONArray("extraSupported");
        if (extra != null) for (int i = 0; i < extra.length(); i++) {
            org.json.JSONObject e = extra.optJSONObject(i); if (e != null && "skip".equals(e.optString("name"))) return true;
        }
        if (legacy != null) for (int i = 0; i < legacy.length(); i++) if ("skip".equals(legacy.optString(i))) return true;
        return false;
    }
    static boolean pageBased(MainActivity a) {
        try {
            String id = a.exploreSelected.getJSONObject("addon").getJSONObject("manifest").optString("id");
            // Catalogs from this addon id family whose ids start with cnc_ are treated as
            // page-based, so the cursor advances by a fixed 20 whatever the page size. Any missing
            // field lands in the catch and means not page-based.
            return (id.equals("com.cncverse.stremiobridge") || id.startsWith("com.cncverse.stremiobridge."))
                && catalog(a).optString("id").startsWith("cnc_");
        } catch (Exception e) { return false; }
    }
    /**
     * Returns the skip value for the following request, or -1 when there is none.
     */
    static int next(MainActivity a, int requested, int received) {
        if (pageBased(a)) return requested + 20;
        org.json.JSONArray extra = catalog(a).optJSONArray("extra");
        if (extra != null) for (int i = 0; i < extra.length(); i++) {
            org.json.JSONObject e = extra.optJSONObject(i);
            if (e == null || !"skip".equals(e.optString("name"))) continue;
            org.json.JSONArray options = e.optJSONArray("options");
            // With listed skip options, the next cursor is the smallest numeric option above the
            // value just requested. For options 0, 20 and 40, a request at 20 yields 40 and a
            // request at 40 yields -1, which ends paging. Non-numeric options are ignored.
            if (options != null && options.length() > 0) {
                int best = Integer.MAX_VALUE;
                for (int j = 0; j < options.length(); j++) try {
                    int value = Integer.parseInt(options.optString(j));
                    if (value > requested && value < best) best = value;
                } catch (NumberFormatException ignored) {}
                return best == Integer.MAX_VALUE ? -1 : best;
            }
        }
        // Otherwise skip advances by the number of items received: requested 100 and received 50
        // gives 150. The sum is taken as a long so that int overflow ends paging instead of
        // wrapping.
        long value = (long) requested + received;
        return value > Integer.MAX_VALUE ? -1 : (int) value;
    }

    public static void load(MainActivity a) {
        if (a.exploreSelected == null) return;
        State s = sync(a);
        // A load that is already running is left alone, not started twice.
        if (s.loading) return;
        s.cursor = 0; s.end = false; a.exploreAtEnd = false;
        request(a, s, true);
    }
    public static void more(MainActivity a) {
        if (!"explore".equals(a.page) || a.exploreSelected == null || a.exploreResults == null
            || a.exploreResults.length() == 0) return;
        State s = sync(a);
        // A pending "no new titles" message blocks automatic paging so that scrolling does not
        // loop on duplicate pages. The footer button sends that request instead.
        if (s.loading || s.end || s.error || !s.message.isEmpty()) return;
        // Without skip support the first page is all there is.
        if (!supports(catalog(a))) { s.end = true; a.exploreAtEnd = true; footer(a); return; }
        request(a, s, false);
    }
    static void request(MainActivity a, State s, boolean initial) {
        String key = key(a), profile = a.profileId;
        // intended is the skip sent with this request. complete uses it, not s.cursor, to compute
        // the next cursor.
        int catalogEpoch = a.catalogEpoch, serial = ++s.serial, intended = initial ? 0 : s.cursor;
        String url;
        try {
            org.json.JSONObject catalog = catalog(a), addon = a.exploreSelected.getJSONObject("addon");
            String extra = a.exploreExtra;
            // For example, extras genre=Drama with cursor 40 become genre=Drama&skip=40. A first
            // page sends no skip.
            if (!initial) extra += (extra.isEmpty() ? "" : "&") + "skip=" + intended;
            url = a.resourceUrl(addon.getString("url"), "catalog", catalog.getString("type"), catalog.getString("id"), extra);
        } catch (Exception e) { failed(a, s, initial, "Catalog request unavailable"); return; }
        s.loading = true; s.initial = initial; s.error = false; s.message = "";
        // The loading flags are raised before the allowance check, so a refusal goes through
        // failed, which lowers them again and redraws the footer.
        a.exploreMoreLoading = true; a.exploreAtEnd = false; a.exploreLoadedKey = key; footer(a);
        if (!a.requestAllowed(url)) { failed(a, s, initial, "Addon is disabled"); return; }
        try { a.searchPool.execute(() -> {
            org.json.JSONObject payload = null; String error = null;
            // Errors become footer text here. A PageError carries its own message from read.
            try { payload = read(url); } catch (java.net.SocketTimeoutException e) { error = "Request timed out"; }
            catch (PageError e) { error = e.getMessage(); } catch (Exception ignored) { error = "Could not load titles"; }
            // Copied into new locals because the UI-thread lambda needs effectively final values.
            org.json.JSONObject result = payload; String message = error;
            a.runOnUiThread(() -> { if (!current(a, s, serial, key, profile, catalogEpoch)) return;
                complete(a, s, initial, intended, result, message);
            });
        }); } catch (RuntimeException e) { failed(a, s, initial, "Could not start request"); }
    }
    static org.json.JSONObject read(String url) throws Exception {
        java.net.HttpURLConnection connection = SafeHttp.open(url, 15000, 20000, "application/json", "YoruPersonal/0.97.1");
        try {
            int status = connection.getResponseCode();
            // Any status other than 200 is reported with its code in the footer message.
            if (status != 200) throw new PageError("Request failed (HTTP " + status + ")");
            try (java.io.InputStream stream = connection.getInputStream();
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int read;
                while ((read = stream.read(chunk)) != -1) {
                    body.write(chunk, 0, read);
                    // The body is capped at 1 MiB. The check runs after each chunk, so reading
                    // stops at the first chunk that passes the cap.
                    if (body.size() > 1048576) throw new PageError("Response is too large");
                }
                // Decoding and parsing failures are all reported with the same invalid-response
                // message.
                try { return DataBounds.parse(new String(body.toByteArray(), "UTF-8")); }
                catch (Exception e) { throw new PageError("Invalid catalog response"); }
            }
        } finally { connection.disconnect(); }
    }
    static void failed(MainActivity a, State s, boolean initial, String message) {
        // Clearing end keeps the retry button available. error and message block more until a
        // retry through the footer button succeeds.
        s.loading = false; s.initial = initial; s.error = true; s.message = message; s.end = false;
        a.exploreMoreLoading = false; a.exploreAtEnd = false; a.exploreRetryAt = Long.MAX_VALUE;
        footer(a);
    }
    static void complete(MainActivity a, State s, boolean initial, int intended, org.json.JSONObject result, String error) {
        org.json.JSONArray incoming = result == null ? null : result.optJSONArray("metas");
        // A payload without a metas array counts as a failed page, not an empty one.
        if (error != null || incoming == null) { failed(a, s, initial, error == null ? "Invalid catalog response" : error); return; }
        s.loading = false; s.error = false; a.exploreMoreLoading = false; a.exploreRetryAt = 0;
        // A first page replaces the results. Later pages are appended to the existing array in
        // place.
        org.json.JSONArray merged = initial ? new org.json.JSONArray() : a.exploreResults;
        // Ids already shown are collected first so that repeated titles from an overlapping page
        // are dropped. Items with an empty id are never deduplicated.
        int old = merged.length(), added = 0; java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < merged.length(); i++) {
            org.json.JSONObject item = PublicContentPolicy.visibleItem(merged, i);
            if (item != null && !item.optString("id").isEmpty()) ids.add(item.optString("id"));
        }
        for (int i = 0; i < incoming.length(); i++) {
            org.json.JSONObject item = PublicContentPolicy.visibleItem(incoming, i); if (item == null) continue;
            String id = item.optString("id");
            if (id.isEmpty() || ids.add(id)) { merged.put(item); added++; }
        }
        a.exploreResults = PublicContentPolicy.filter(merged);
        s.cursor = next(a, intended, incoming.length());
        // Paging ends on an empty page, when next finds no further skip value, or when the catalog
        // no longer declares skip.
        s.end = incoming.length() == 0 || s.cursor < 0 || !supports(catalog(a));
        // A non-empty page that added nothing sets the message that pauses automatic paging.
        s.message = incoming.length() > 0 && added == 0 ? "No new titles on this page" : "";
        a.exploreAtEnd = s.end; if (!"explore".equals(a.page)) return;
        // A later page first tries the incremental append starting at old. Otherwise a full render
        // runs: it restores the current scroll position for later pages and starts at the top for
        // a first page.
        if (added > 0 && !initial && ExploreAppend.append(a, old)) return;
        if (added > 0 || initial) {
            a.exploreScrollY = initial || a.homeScroll == null ? 0 : a.homeScroll.getScrollY();
            a.restoreExploreScroll = !initial; a.render();
        } else footer(a);
    }
    public static void footer(MainActivity a) {
        a.hideExploreFooter(); if (!"explore".equals(a.page) || a.content == null) return;
        State s = sync(a);
        // During a first load or a first-load error, placeholder rows with these exact texts are
        // removed so they do not sit beside the progress or error row. The loop runs backwards
        // because removeViewAt shifts the later children.
        if (s.initial && (s.loading || s.error)) for (int i = a.content.getChildCount() - 1; i >= 0; i--) {
            View child = a.content.getChildAt(i);
            if (child instanceof TextView) {
                String value = ((TextView) child).getText().toString();
                if (value.equals("Load / retry") || value.equals("No titles loaded")) a.content.removeViewAt(i);
            }
        }
        if (s.loading) {
            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER);
            row.setPadding(0, a.dp(16), 0, a.dp(16)); row.addView(new ProgressBar(a),
                new LinearLayout.LayoutParams(a.dp(28), a.dp(28)));
            row.addView(a.text(s.initial ? "  Loading titles" : "  Loading more titles", 13, a.MUTED, false));
            a.exploreFooter = row; a.content.addView(row); return;
        }
        if (!s.error && s.message.isEmpty()) return;
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, a.dp(12), 0, a.dp(12));
        box.addView(a.text(s.error ? s.message : "No new titles on this page", 13, a.MUTED, false));
        View button = a.button(s.error ? "Retry" : "Try next page", v -> {
            // Retry repeats the kind of request that failed. "Try next page" always asks for a
            // non-initial page and does nothing once paging has ended.
            if (s.loading) return; boolean initial = s.error ? s.initial : false; if (!s.error && s.end) return;
            request(a, s, initial);
        });
        // When paging has ended and only the duplicate message remains, the text is shown without
        // a button.
        if (s.error || !s.end) box.addView(button);
        a.exploreFooter = box; a.content.addView(box);
    }

    /**
     * Extends IOException so that read can throw it and request shows its message directly.
     */
    static final class PageError extends java.io.IOException { PageError(String message) { super(message); } }
}
