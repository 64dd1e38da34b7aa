/*
 * Builds the addon-management screen on MainActivity's content view and edits the stored addon
 * list, a JSON array kept under the "addons" preference. addons draws the header, the URL field
 * and one card per stored entry through row. Each card's switch and Up/Down buttons go through
 * change, which reads the list, applies an Edit, writes the list back, calls catalogsChanged and
 * re-renders. install fetches and checks a manifest on searchPool, then returns to the UI thread
 * to report the failure or to update or append the entry through change. remove rewrites the list
 * and also prunes cache keys, library entries and history rows tied to that addon's URL.
 */
package app.ixvovia.next;

import android.content.SharedPreferences;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Addons tab (Settings → Sources): install from a manifest URL, list, enable, order, remove. */
final class AddonsPage {
    /**
     * Renders the whole tab into a.content. Back clears page and sets the tab so the next render
     * returns to Settings.
     */
    static void addons(MainActivity a) {
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(a.text("Sources", 28, a.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(a.button("Back", v -> { a.tab = "Settings"; a.page = ""; a.render(); }));
        a.content.addView(head);
        a.content.addView(a.text("Addons supply catalogs, titles and streams. Paste an addon's https manifest URL.", 14, a.MUTED, false));
        a.gap(a.content, 12);
        EditText url = new EditText(a);
        url.setHint("https://…/manifest.json");
        url.setSingleLine(true);
        url.setTextColor(a.INK);
        url.setHintTextColor(a.MUTED);
        url.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        url.setImeOptions(EditorInfo.IME_ACTION_GO);
        url.setContentDescription("Addon manifest URL");
        a.content.addView(url, new LinearLayout.LayoutParams(-1, -2));
        TextView install = a.primary("Install addon", v -> install(a, url.getText().toString().trim()));
        // Any editor action, whatever its id, clicks the Install button, so the keyboard and the
        // button both trim the text the same way; returning true consumes the action.
        url.setOnEditorActionListener((v, id, e) -> { install.performClick(); return true; });
        a.content.addView(install, new LinearLayout.LayoutParams(-1, -2));
        a.gap(a.content, 18);
        JSONArray all = a.addons();
        // On an empty list only the message is shown, and the loop below adds nothing.
        if (all.length() == 0) a.content.addView(a.text("No addons installed yet.", 15, a.MUTED, false));
        for (int i = 0; i < all.length(); i++) {
            JSONObject addon = all.optJSONObject(i);
            // A null entry gets no card but is still counted, so each card's index equals its
            // position in the stored array, which change and AddonManager.move act on.
            if (addon != null) a.content.addView(row(a, addon, i, all.length()));
            a.gap(a.content, 10);
        }
    }

    static LinearLayout row(MainActivity a, JSONObject addon, int index, int count) {
        // An entry without a manifest reads from an empty object, so the optString calls below
        // give "" rather than failing.
        JSONObject m = addon.optJSONObject("manifest") == null ? new JSONObject() : addon.optJSONObject("manifest");
        LinearLayout card = a.panel();
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout names = new LinearLayout(a);
        names.setOrientation(LinearLayout.VERTICAL);
        names.addView(a.text(m.optString("name"), 17, a.INK, true));
        int catalogs = AddonManager.count(m, "catalogs");
        // For version "1.2", one catalog and types ["movie","series"], the subtitle is "v1.2 · 1
        // catalog · movie, series"; any other count takes the plural.
        names.addView(a.text("v" + m.optString("version") + " · " + catalogs + (catalogs == 1 ? " catalog · " : " catalogs · ")
                + String.join(", ", strings(m.optJSONArray("types"))), 12, a.MUTED, false));
        top.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        Switch on = new Switch(a);
        // An entry with no "enabled" field shows as on, matching what install writes for new
        // entries.
        on.setChecked(addon.optBoolean("enabled", true));
        on.setContentDescription("Enable " + m.optString("name"));
        // The edit targets the stored entry at this card's position; put returns the object rather
        // than a JSONArray, so change stores the list that was changed in place.
        on.setOnCheckedChangeListener((b, checked) -> change(a, index, list -> list.optJSONObject(index).put("enabled", checked)));
        top.addView(on);
        card.addView(top);
        if (!m.optString("description").isEmpty()) card.addView(a.text(m.optString("description"), 13, a.MUTED, false));
        a.gap(card, 8);
        LinearLayout actions = new LinearLayout(a);
        // Up is offered only below the first row and Down only above the last, so move gets -1 or
        // +1 only where a neighbouring position exists.
        if (index > 0) actions.addView(a.button("Up", v -> change(a, index, list -> AddonManager.move(list, index, -1))));
        if (index < count - 1) actions.addView(a.button("Down", v -> change(a, index, list -> AddonManager.move(list, index, 1))));
        String configure = AddonManager.configure(addon.optString("url"));
        // Configure needs both a non-empty address from AddonManager.configure and
        // behaviorHints.configurable true in the manifest.
        if (!configure.isEmpty() && m.optJSONObject("behaviorHints") != null && m.optJSONObject("behaviorHints").optBoolean("configurable"))
            actions.addView(a.button("Configure", v -> WebViewActivity.open(a, configure, m.optString("name"), a.LAV)));
        actions.addView(a.button("Remove", v -> remove(a, addon)));
        card.addView(actions);
        return card;
    }

    /**
     * A null array gives an empty result, so the String.join in row yields "" for a manifest
     * without types.
     */
    static String[] strings(JSONArray in) {
        String[] out = new String[in == null ? 0 : in.length()];
        for (int i = 0; i < out.length; i++) out[i] = in.optString(i);
        return out;
    }

    /**
     * A returned JSONArray replaces the stored list; any other result, null included, stores the
     * list the edit was given, as changed in place.
     */
    interface Edit { Object apply(JSONArray list) throws Exception; }

    /** Applies one change to the stored list; a change of list bumps the catalog epoch. */
    static void change(MainActivity a, int index, Edit edit) {
        // Read, edit and write share one try: if the edit throws, nothing is written, but
        // catalogsChanged and render still run.
        try {
            JSONArray list = a.addons();
            Object out = edit.apply(list);
            // SharedPreferences.apply updates the in-memory values at once and writes to disk in
            // the background.
            a.prefs().edit().putString("addons", (out instanceof JSONArray ? (JSONArray) out : list).toString()).apply();
        } catch (Exception ignored) {}
        a.catalogsChanged();
        a.render();
    }

    /** Removing an addon drops its cached catalogs and detaches the titles that point at it. */
    static void remove(MainActivity a, JSONObject addon) {
        // Entries are matched by their url string, so every entry with this url is removed.
        String url = addon.optString("url");
        SharedPreferences p = a.prefs();
        SharedPreferences.Editor e = p.edit();
        JSONArray kept = new JSONArray(), all = a.addons();
        // Null entries are dropped from the rewritten list as well.
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i) != null && !url.equals(all.optJSONObject(i).optString("url"))) kept.put(all.optJSONObject(i));
        e.putString("addons", kept.toString());
        String base = url.substring(0, Math.max(0, url.lastIndexOf("/manifest.json") + 1));
        // Among the keys PrivacyDetach.cacheKey accepts, "feed:" keys are removed only under this
        // addon's base, while cache keys with any other prefix are removed outright.
        for (Map.Entry<String, ?> k : p.getAll().entrySet())
            if (PrivacyDetach.cacheKey(k.getKey()) && (k.getKey().startsWith("feed:" + base) || !k.getKey().startsWith("feed:"))) e.remove(k.getKey());
        // Library and history each have their own try, so a failure in one leaves the other and
        // the list removal in place; all edits share the single apply below.
        try { e.putString("library", PrivacyDetach.library(a.readLibrary(), url, false).toString()); } catch (Exception ignored) {}
        try {
            JSONArray history = a.history(), out = new JSONArray();
            for (int i = 0; i < history.length(); i++) {
                JSONObject h = history.optJSONObject(i);
                // Rows that PrivacyDetach.matches ties to this URL are replaced by its detached
                // form, other rows are kept, and null rows are dropped.
                if (h != null) out.put(PrivacyDetach.matches(h, url) ? PrivacyDetach.history(h, h.optString("key")) : h);
            }
            e.putString("history", out.toString());
        } catch (Exception ignored) {}
        e.apply();
        a.catalogsChanged();
        a.render();
    }

    /** Fetches and checks the manifest off the UI thread, then stores it. */
    static void install(MainActivity a, String url) {
        // The profile is captured before the background work, so a reply arriving after a profile
        // switch is dropped on the UI thread.
        String profile = a.profileId;
        a.searchPool.execute(() -> {
            // stage stays "manifest"; reason advances as each check passes ("url" while the
            // address is checked, "manifest" while fetching, "json" while validating), so the
            // diagnostic names the step that failed.
            String stage = "manifest", reason = "url";
            int status = 0;
            Throwable failure = null;
            JSONObject manifest = null;
            try {
                // Called only for its check of the address, which throws when AddonProtocol
                // rejects it; the endpoint it builds is discarded.
                AddonProtocol.endpoint(url, "manifest", "x", "x", "");
                reason = "manifest";
                try { manifest = ExplorePaging.read(url); }
                catch (ExplorePaging.PageError e) { // its message names the HTTP status, the size cap or bad JSON
                    String said = e.getMessage();
                    // All non-digits are stripped from the message, so "HTTP 404" gives status
                    // 404.
                    if (said.contains("HTTP ")) status = Integer.parseInt(said.replaceAll("\\D", ""));
                    // Any page error that does not mention "too large" is reported as "json", HTTP
                    // failures included; their status travels separately in status.
                    reason = said.contains("too large") ? "size" : "json";
                    throw e;
                }
                reason = "json";
                if (!AddonManager.valid(manifest)) throw new Exception("invalid manifest");
            } catch (Throwable t) { failure = t; manifest = null; }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            String s = stage, r = reason; int code = status; Throwable f = failure; JSONObject m = manifest;
            a.runOnUiThread(() -> {
                // The reply is ignored once the activity is destroyed or another profile is
                // active.
                if (a.destroyed || !Objects.equals(profile, a.profileId)) return;
                if (m == null) {
                    String hash = AddonManager.identity(url);
                    new AccentDialogBuilder(a).setTitle("Addon request failed")
                            .setMessage(AddonDiagnostic.message(s, r, code, f, hash.length() >= 8 ? hash.substring(0, 8) : null))
                            .setPositiveButton("OK", null).show();
                    return;
                }
                // The index argument is unused here. Reinstalling a known URL replaces only its
                // manifest, keeping its position and enabled flag; a new URL is appended enabled.
                change(a, -1, list -> {
                    for (int i = 0; i < list.length(); i++)
                        if (url.equals(list.optJSONObject(i).optString("url"))) { list.optJSONObject(i).put("manifest", m); return list; }
                    return list.put(new JSONObject().put("url", url).put("manifest", m).put("enabled", true));
                });
                YoruToast.show(a, m.optString("name") + " installed");
            });
        });
    }
}
