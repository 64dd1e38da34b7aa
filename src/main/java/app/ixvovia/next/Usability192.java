/*
 * Keeps a per-activity State record, builds the Continue-watching list from history, and manages a
 * single pinned source shared across titles. continueItems reads history plus the resume and
 * duration preferences, keeps one entry per series, and drops series the user hid. bindContinue
 * adds a long-press Remove button that hides through Usability193. The pinned source lives in the
 * sourcePin192 preference: orderedProviders moves it to the front and bindSource marks and toggles
 * it. Several entry points only forward to Usability193.
 */
package app.ixvovia.next;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Continue-watching, library and pinned-source helpers. */
public final class Usability192 {
    /**
     * Weak keys drop the State once its activity is collected.
     */
    static final Map<MainActivity, State> states = new WeakHashMap<>();

    static final class State {
        String profile = "";
        long down;
        float x, y;
        boolean possible, dragging, exploreTitle;
        String query = "", queryKey = "";
        String routeProfile = "", routeAddon = "";
        WeakReference<LinearLayout> undoHost;
        String undoKey, undoValue;
        int titleRequest;
    }

    static State state(MainActivity a) {
        State s = states.get(a);
        // A profile switch replaces the State, so gesture, query and undo data never carry across
        // profiles.
        if (s == null || !Objects.equals(s.profile, a.profileId)) {
            s = new State(); s.profile = a.profileId; states.put(a, s);
        }
        return s;
    }

    static String ident(JSONObject addon) {
        return addon == null ? "" : AddonManager.identity(addon.optString("url"));
    }

    /**
     * Malformed or null text gives an empty array or object instead of throwing. Callers can read
     * stored JSON without a try block.
     */
    static JSONArray arr(String s) {
        try { return new JSONArray(s); } catch (Exception e) { return new JSONArray(); }
    }

    static JSONObject obj(String s) {
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    static String seriesKey(JSONObject item) {
        JSONObject addon = item.optJSONObject("addon"), meta = item.optJSONObject("meta");
        String title = item.optString("titleId");
        if (title.isEmpty() && meta != null) title = meta.optString("id");
        String type = meta == null ? item.optString("type") : meta.optString("type", item.optString("type"));
        // The title id (or meta id) is stable only when the item also has an addon URL. Otherwise
        // the episode key is used, so each such episode counts as its own series.
        String stable = title.isEmpty() || addon == null || addon.optString("url").isEmpty() ? "episode:" + item.optString("key") : title;
        return AddonManager.identity(ident(addon) + "|" + type + "|" + stable);
    }

    /**
     * Combines key, resume position and update time. When progress or the timestamp changes, the
     * fingerprint changes and an earlier hide stops applying.
     */
    static String fingerprint(MainActivity a, JSONObject item) {
        String key = item.optString("key");
        return key + ":" + a.prefs().getInt("resume:" + key, 0) + ":" + item.optLong("updatedAt", item.optLong("at", 0));
    }

    public static JSONArray continueItems(MainActivity a) {
        JSONArray history = a.history();
        JSONArray result = new JSONArray();
        Set<String> seen = new HashSet<>();
        // Maps series keys to the fingerprint they had when hidden. The "__" default never equals
        // a real fingerprint, because every real one contains a colon.
        JSONObject hidden = obj(a.prefs().getString("cwHidden192", "{}"));
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item == null || PublicContentPolicy.blocked(item)) continue;
            String episodeKey = item.optString("key");
            int position = a.prefs().getInt("resume:" + episodeKey, 0);
            int duration = a.prefs().getInt("duration:" + episodeKey, 0);
            if (!ResumePolicy.shouldResume(position, duration)) continue;
            String key = seriesKey(item);
            // Only the first history entry of each series is tested, because seen.add runs first.
            // If that entry is hidden, older episodes of the same series stay out too.
            if (seen.add(key) && !fingerprint(a, item).equals(hidden.optString(key, "__"))) result.put(item);
        }
        return result;
    }

    public static void bindContinue(MainActivity a, View view, JSONObject item) {
        Usability193.bind(a, view, item);
        // Long press shows a single Remove button on the card.
        view.setOnLongClickListener(v -> {
            // Assumes the card view is a FrameLayout. Earlier Remove buttons are cleared first, so
            // repeated long presses still show only one.
            FrameLayout frame = (FrameLayout) view;
            for (int i = frame.getChildCount() - 1; i >= 0; i--) {
                if ("cwRemove192".equals(frame.getChildAt(i).getTag())) frame.removeViewAt(i);
            }
            TextView remove = a.button("Remove", b -> hideContinue(a, item));
            remove.setTag("cwRemove192");
            remove.setTextSize(12f);
            remove.setMinWidth(a.dp(76f));
            remove.setMinimumHeight(a.dp(44f));
            remove.setPadding(a.dp(12f), 0, a.dp(12f), 0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(44f),
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            params.rightMargin = a.dp(10f);
            frame.addView(remove, params);
            return true;
        });
    }

    static void hideContinue(MainActivity a, JSONObject item) {
        Usability193.hide(a, item);
    }

    public static void undoContinue(MainActivity a) {
        Usability193.undo(a);
    }

    public static void afterHome(MainActivity a) {
        Usability193.after(a);
    }

    public static int libraryColumns(MainActivity a) {
        return Usability193.columns(a);
    }

    /**
     * Forwards taps and long presses from each PosterFrame child, and from that child's direct
     * children, to the card. Pressing anywhere on the artwork then acts like pressing the card.
     */
    public static void bindPosterChildren(View card) {
        if (!(card instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) card;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!(child instanceof PosterFrame)) continue;
            child.setOnClickListener(v -> card.performClick());
            child.setOnLongClickListener(v -> card.performLongClick());
            if (child instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
                    View nested = ((ViewGroup) child).getChildAt(j);
                    nested.setOnClickListener(v -> card.performClick());
                    nested.setOnLongClickListener(v -> card.performLongClick());
                }
            }
        }
    }

    public static void openLibrary(MainActivity a, JSONObject meta, JSONObject saved, int index) {
        JSONObject addon = saved.optJSONObject("addon");
        // Opening directly needs the saved addon and a meta with both id and type. Anything
        // missing shows a dialog offering to edit the entry at index.
        if (meta != null && addon != null && !meta.optString("id").isEmpty() && !meta.optString("type").isEmpty()) {
            a.showTitle(addon, meta);
            return;
        }
        new AccentDialogBuilder(a).setTitle(saved.optString("title", "Saved title"))
                .setMessage("This saved title has no linked catalogue. Existing data is kept. Edit it, or find the exact title in Explore and save it there.")
                .setPositiveButton("Edit", (d, w) -> a.editTitle(index))
                .setNegativeButton("Close", null).show();
    }

    public static List<JSONObject> orderedProviders(MainActivity a, List<JSONObject> source) {
        List<JSONObject> providers = new ArrayList<>(source);
        String pinned = a.prefs().getString("sourcePin192", "");
        // Sorts a copy so the source list is untouched. The pinned identity comes first, and since
        // List.sort is stable the others keep their order.
        providers.sort((x, y) -> Boolean.compare(pinned.equals(ident(y)), pinned.equals(ident(x))));
        return providers;
    }

    public static void bindSource(MainActivity a, TextView view, JSONObject addon) {
        String id = ident(addon);
        // The ◆ prefix marks the pinned source. A second bind on the same view would add the
        // prefix again.
        if (id.equals(a.prefs().getString("sourcePin192", ""))) view.setText("◆ " + view.getText());
        view.setOnLongClickListener(v -> {
            if (!a.addonEnabled(addon)) {
                YoruToast.show(a, "This provider is disabled or unavailable.");
                return true;
            }
            // A long press toggles the pin: pinning a new source replaces any earlier one. render
            // then rebuilds the screen so the mark and order update.
            boolean on = id.equals(a.prefs().getString("sourcePin192", ""));
            a.prefs().edit().putString("sourcePin192", on ? "" : id).apply();
            YoruToast.show(a, on ? "Source unpinned" : "Source pinned for all titles where available");
            a.render();
            return true;
        });
    }

    /**
     * Like the methods above it, this only forwards to Usability193.
     */
    public static LinearLayout.LayoutParams libraryParams(MainActivity a) {
        return Usability193.cardParams(a);
    }
}
