/*
 * Manages per-activity state for hiding a Continue watching card with a five-second undo, and
 * handles Library grid sizing, sorting and added dates. hide writes the hidden map to preferences,
 * hides the card view and calls after. after places an Undo notice and schedules expire. undo
 * restores the earlier map value and either shows the card again or re-renders. A generation
 * counter in the shared CardState turns stale callbacks into no-ops, and identity-keyed maps tie
 * sorted, original, editDate and dates to the exact JSONObject instances involved.
 */
package app.ixvovia.next;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Continue-watching remove/undo, hidden state, and Library sort/date state. */
public final class Usability193 {
    /**
     * Holds one activity's pending removal: key and prior are the hidden-map entry to restore,
     * until is the uptime deadline, and removed, parent and index locate the hidden card.
     */
    static final class CardState {
        String key; String prior; String profile; long until;
        /**
         * Incremented by hide, undo and an acting expire; a delayed callback acts only if the
         * generation it captured is still current.
         */
        int generation;
        WeakReference<LinearLayout> notice;
        WeakReference<View> heading;
        WeakReference<View> removed; WeakReference<ViewGroup> parent; int index;
        /**
         * Latest bound card view per series key; a later bind for the same key replaces the
         * earlier one.
         */
        final Map<String, WeakReference<View>> cards = new HashMap<>();
        /**
         * Keyed by object identity, not equals, so dates matches only the exact JSONObject passed
         * to editDate, and it consumes each entry once.
         */
        final IdentityHashMap<JSONObject, Long> editedDates = new IdentityHashMap<>();
        /**
         * Original Library positions of the objects returned by the most recent sorted call, also
         * keyed by identity.
         */
        final IdentityHashMap<JSONObject, Integer> indices = new IdentityHashMap<>();
        WeakReference<PopupWindow> menu;
    }
    /**
     * Weak keys let a destroyed activity's state be collected without explicit cleanup.
     */
    static final Map<MainActivity, CardState> all = new WeakHashMap<>();
    /**
     * A profile change discards the old state after detaching its notice, so a pending undo does
     * not carry over to another profile.
     */
    static CardState state(MainActivity a) { CardState s = all.get(a); if (s == null || !Objects.equals(s.profile, a.profileId)) { if (s != null) removeNotice(s); s = new CardState(); s.profile = a.profileId; all.put(a, s); } return s; }
    static boolean home(MainActivity a) { return "Home".equals(a.tab) && "".equals(a.page); }

    public static void bind(MainActivity a, View v, JSONObject e) {
        state(a).cards.put(Usability192.seriesKey(e), new WeakReference<>(v));
    }

    static void removeNotice(CardState s) {
        LinearLayout n = s.notice == null ? null : s.notice.get();
        if (n != null && n.getParent() instanceof ViewGroup) ((ViewGroup) n.getParent()).removeView(n); s.notice = null;
    }
    /**
     * Depth-first, pre-order search that returns the first TextView whose text matches exactly, or
     * null.
     */
    static View findLabel(View v, String text) { if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v; if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View r = findLabel(((ViewGroup) v).getChildAt(i), text); if (r != null) return r; } return null; }
    /**
     * Toggles the heading together with the view that contains the card's recorded parent.
     */
    static void visibleSection(MainActivity a, CardState s, boolean visible) {
        View h = findLabel(a.content, "Continue watching");
        if (h != null) { s.heading = new WeakReference<>(h); h.setVisibility(visible ? View.VISIBLE : View.GONE); }
        ViewGroup p = s.parent == null ? null : s.parent.get();
        if (p != null && p.getParent() instanceof View) ((View) p.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * prior keeps the previous hidden-map value, or null when the key was absent, so undo can put
     * the map back exactly.
     */
    public static void hide(MainActivity a, JSONObject e) { try { CardState s = state(a); String id = Usability192.seriesKey(e); JSONObject h = Usability192.obj(a.prefs().getString("cwHidden192", "{}")); s.key = id; s.prior = h.has(id) ? h.optString(id) : null; h.put(id, Usability192.fingerprint(a, e)); 
    // Bumping generation voids any expiry still pending from an earlier hide.
    a.prefs().edit().putString("cwHidden192", h.toString()).apply(); s.until = SystemClock.uptimeMillis() + 5000; s.generation++;
    View root = s.cards.containsKey(id) ? s.cards.get(id).get() : null; s.removed = new WeakReference<>(root);
        // The card is set GONE rather than detached, so undo can show the same view again; the
        // section is hidden once no continue items remain.
        if (root != null && root.getParent() instanceof ViewGroup) { ViewGroup p = (ViewGroup) root.getParent(); s.parent = new WeakReference<>(p); s.index = p.indexOfChild(root); root.setVisibility(View.GONE); if (Usability192.continueItems(a).length() == 0) visibleSection(a, s, false); }
        after(a); } catch (Exception ex) { YoruToast.show(a, "Could not remove card. Progress kept."); } }

    /**
     * With nothing pending or the deadline passed, undo only clears state through expire.
     */
    public static void undo(MainActivity a) { CardState s = state(a); if (s.key == null || SystemClock.uptimeMillis() >= s.until) { expire(a, s, s.generation); return; } try { JSONObject h = Usability192.obj(a.prefs().getString("cwHidden192", "{}")); if (s.prior == null) h.remove(s.key); else h.put(s.key, s.prior); a.prefs().edit().putString("cwHidden192", h.toString()).apply();
    View root = s.removed == null ? null : s.removed.get();
        // Tagged cwRemove192 children are removed from last to first so removals don't shift
        // indexes still to be visited. If the view is gone or sits in another window, a Home
        // re-render shows the card instead.
        if (root != null && home(a) && root.getRootView() == a.content.getRootView()) { root.setVisibility(View.VISIBLE); if (root instanceof ViewGroup) for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) if ("cwRemove192".equals(((ViewGroup) root).getChildAt(i).getTag())) ((ViewGroup) root).removeViewAt(i); visibleSection(a, s, true); }
    else if (home(a)) a.render(); s.key = null; s.generation++; removeNotice(s); } catch (Exception ex) { YoruToast.show(a, "Could not undo. Progress kept."); } }

    /**
     * Acts only if s is still the activity's current state and the generation is unchanged.
     * Example: hide moves generation to 4 and schedules expire(4); an undo moves it to 5, so the
     * later callback does nothing.
     */
    static void expire(MainActivity a, CardState s, int generation) { if (all.get(a) == s && s.generation == generation) { s.key = null; s.generation++; removeNotice(s); } }

    public static void after(MainActivity a) { CardState s = state(a); removeNotice(s); if (!home(a) || s.key == null) return;
        // Only the remaining time is scheduled, so a re-render 2 s into the window expires 3 s
        // later.
        long left = s.until - SystemClock.uptimeMillis(); if (left <= 0) { expire(a, s, s.generation); return; }
        // Index min(1, count) places the notice second, or first when content is empty.
        LinearLayout n = new LinearLayout(a); n.setGravity(Gravity.CENTER_VERTICAL); n.addView(a.text("Removed from Continue watching", 12, a.MUTED, false), new LinearLayout.LayoutParams(0, -2, 1)); n.addView(a.button("Undo", v -> undo(a))); a.content.addView(n, Math.min(1, a.content.getChildCount())); s.notice = new WeakReference<>(n); final CardState fs = s; final int generation = s.generation;
        final WeakReference<MainActivity> ref = new WeakReference<>(a);
        // The callback holds the activity only weakly, so it does not keep a finished activity
        // alive.
        new Handler(Looper.getMainLooper()).postDelayed(() -> { MainActivity live = ref.get(); if (live != null) expire(live, fs, generation); }, left); }

    public static int columns(MainActivity a) { return 3; }
    public static LinearLayout.LayoutParams cardParams(MainActivity a) {
        int measured = a.content == null ? 0 : a.content.getWidth() - a.content.getPaddingLeft() - a.content.getPaddingRight();
        // Before layout the measured width is 0, so the screen width minus 36dp is used instead.
        if (measured <= 0) measured = a.getResources().getDisplayMetrics().widthPixels - a.dp(36); int gap = a.dp(8);
        // Three cards plus three gaps fill the row: with 1080 px measured and an 8dp gap of 24 px,
        // width is (1080 - 72) / 3 = 336, and 3 × (336 + 24) = 1080.
        int width = Math.max(a.dp(50), (measured - gap * 3) / 3);
        // With an odd gap such as 7 px, the left margin gets 3 and the right 4.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2); int side = gap / 2;
        // Left and right margins together add up to one gap.
        params.setMargins(side, 0, gap - side, 0); return params;
    }
    public static void row(MainActivity a, LinearLayout r) { r.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); r.setGravity(Gravity.CENTER_HORIZONTAL); }

    /**
     * A null entry, or a missing, zero or negative addedAt, all read as 0, meaning undated.
     */
    static long date(JSONObject e) { long x = e == null ? 0 : e.optLong("addedAt", 0); return x > 0 ? x : 0; }
    /**
     * Null array slots are skipped, and each kept object's source position is recorded for
     * original.
     */
    public static JSONArray sorted(MainActivity a) { JSONArray source = a.readLibrary(); List<JSONObject> list = new ArrayList<>(); CardState s = state(a); s.indices.clear(); 
    for (int i = 0; i < source.length(); i++) { JSONObject o = source.optJSONObject(i); if (o != null) { s.indices.put(o, i); list.add(o); } }
    // az compares titles ignoring case. Other modes put undated entries last, then oldest sorts
    // ascending and any other value newest first. The sort is stable, so ties keep Library order.
    String mode = a.prefs().getString("librarySort193", "newest"); list.sort((x, y) -> { if ("az".equals(mode)) return x.optString("title").compareToIgnoreCase(y.optString("title")); long dx = date(x), dy = date(y); if (dx == 0 || dy == 0) return dx == dy ? 0 : dx == 0 ? 1 : -1; return "oldest".equals(mode) ? Long.compare(dx, dy) : Long.compare(dy, dx); });
    JSONArray out = new JSONArray(); for (JSONObject o : list) out.put(o); return out; }
    /**
     * Returns -1 for objects that did not come from the latest sorted call.
     */
    public static int original(MainActivity a, JSONObject e) { Integer i = state(a).indices.get(e); return i == null ? -1 : i; }

    public static TextView sortButton(MainActivity a) { TextView b = a.button("≡", v -> sortMenu(a, v)); b.setContentDescription("Sort Library"); b.setGravity(Gravity.CENTER); b.setTextSize(25); b.setPadding(0, 0, 0, 0); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinimumHeight(0); if (a.frost != null) b.setBackground(a.frost.pane(99, 0.28f)); return b; }
    /**
     * Picking an item saves its key, dismisses the popup and re-renders. The x offset of anchor
     * width minus 152dp lines up the popup's right edge with the anchor's.
     */
    static void sortMenu(MainActivity a, View anchor) { String[] keys = {"newest", "oldest", "az"}; String[] names = {"Newest", "Oldest", "A-Z"}; String current = a.prefs().getString("librarySort193", "newest"); LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(a.dp(6), a.dp(4), a.dp(6), a.dp(4)); box.setBackground(a.surface(0xFF171922, 12)); PopupWindow popup = new PopupWindow(box, a.dp(152), -2, true); popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); popup.setOutsideTouchable(true); popup.setElevation(a.dp(8)); for (int i = 0; i < 3; i++) { String k = keys[i]; boolean selected = k.equals(current); TextView item = a.text((selected ? "✓  " : "    ") + names[i], 14, selected ? a.LAV : 0xFFF5F0FA, selected); item.setContentDescription("Sort " + names[i]); item.setGravity(Gravity.CENTER_VERTICAL); item.setPadding(a.dp(10), 0, a.dp(10), 0); box.addView(item, new LinearLayout.LayoutParams(-1, a.dp(48))); item.setOnClickListener(v -> { a.prefs().edit().putString("librarySort193", k).apply(); popup.dismiss(); a.render(); }); } state(a).menu = new WeakReference<>(popup); popup.showAsDropDown(anchor, anchor.getWidth() - a.dp(152), a.dp(4), Gravity.LEFT); }

    /**
     * Entries with a meta id match on addon, type and id; others match on trimmed, lower-cased
     * title and type, e.g. title " Dune " with type movie gives t:dune|movie.
     */
    static String identity(JSONObject source) { JSONObject meta = source.optJSONObject("meta"); JSONObject addon = source.optJSONObject("addon"); return meta != null && !meta.optString("id").isEmpty() ? "m:" + Usability192.ident(addon) + "|" + meta.optString("type") + "|" + meta.optString("id") : "t:" + source.optString("title").trim().toLowerCase(Locale.ROOT) + "|" + source.optString("type"); }
    /**
     * Records the stored entry's date, 0 when undated, against the edited object so dates applies
     * it even if the entry is renamed or moved.
     */
    public static void editDate(MainActivity a, JSONObject e, int currentIndex) { JSONArray source = a.readLibrary(); JSONObject o = source.optJSONObject(currentIndex); if (o != null) state(a).editedDates.put(e, date(o)); }
    /**
     * When stored entries share an identity, the last one wins in the lookup.
     */
    public static void dates(MainActivity a, JSONArray copy) { JSONArray source = a.readLibrary(); Map<String, JSONObject> lookup = new HashMap<>(); for (int j = 0; j < source.length(); j++) { JSONObject candidate = source.optJSONObject(j); if (candidate != null) lookup.put(identity(candidate), candidate); }
            for (int i = 0; i < copy.length(); i++) { JSONObject e = copy.optJSONObject(i); if (e == null) continue; // Existing valid timestamps survive even if the Library changed index/list.
                // Precedence: an explicit date from editDate (0 removes addedAt), then a dated
                // stored match, then a current-time stamp for an undated entry with no match. A
                // match without a date leaves e's own positive date in place. A failure skips only
                // that entry.
                JSONObject match = lookup.get(identity(e)); try { if (state(a).editedDates.containsKey(e)) { long explicit = state(a).editedDates.remove(e); if (explicit > 0) e.put("addedAt", explicit); else e.remove("addedAt"); } else if (match != null) { if (date(match) > 0) e.put("addedAt", date(match)); else if (date(e) == 0) e.remove("addedAt"); } else if (date(e) == 0) e.put("addedAt", System.currentTimeMillis()); } catch (Exception ignored) {} } }
}
