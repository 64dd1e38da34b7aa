/*
 * Builds the Explore and Search pages into a.content. Explore shows type and list chips and picks
 * a browsable catalog of the enabled addons, either automatically in pick or through choose and
 * filters. It records that catalog with select and leaves loading and paging to ExplorePaging,
 * while near asks for more pages on scroll and layout events. loaded and appendPage apply answers
 * only while their key still matches what is shown. Search sends one request per searchable
 * catalog, counting them in a Search object held weakly per activity; each answer filters and
 * orders the hits and redraws them after an anchor view through results. rows and cell lay out
 * poster cards two per row for both pages.
 */
package app.ixvovia.next;

import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Explore and Search pages. */
final class ExplorePage {
    /**
     * Chip labels; token turns each into the value stored in exploreType or exploreList, e.g.
     * "Series" into "serie".
     */
    static final String[] TYPES = {"Movies", "Series", "Mixed"}, LISTS = {"Trending", "Latest", "Top rated", "All lists"};

    /** A search run: serial drops answers of older runs; the results follow anchor on the page. */
    static final class Search { int serial, pending, failed, total; WeakReference<View> anchor = new WeakReference<>(null); }
    /**
     * Weak keys let a destroyed activity and its Search state be collected.
     */
    static final Map<MainActivity, Search> searches = new WeakHashMap<>();
    /**
     * Creates the activity's Search on first use, so callers never get null.
     */
    static Search state(MainActivity a) { Search s = searches.get(a); if (s == null) searches.put(a, s = new Search()); return s; }

    /* Explore */

    static void explore(MainActivity a) {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(a.text("Explore", 28, a.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        ImageView source = new ImageView(a);
        source.setImageDrawable(Redesign211.icon(a, "filters", 22, a.MUTED));
        source.setScaleType(ImageView.ScaleType.CENTER);
        source.setContentDescription("Choose Explore source");
        source.setOnClickListener(v -> choose(a));
        bar.addView(source, new LinearLayout.LayoutParams(a.dp(44), a.dp(44)));
        a.content.addView(bar);
        chips(a);
        ExplorePaging.State s = ExplorePaging.state(a);
        // Results of another profile or addon set are dropped, as is a source no longer enabled.
        if (!Objects.equals(a.profileId, s.profile) || a.catalogEpoch != s.epoch) { a.exploreResults = null; a.exploreLoadedKey = null; }
        // With no selection, or one whose addon is now disabled, a source is chosen again
        // automatically.
        if (a.exploreSelected == null || !a.addonEnabled(a.exploreSelected.optJSONObject("addon"))) pick(a);
        if (a.exploreSelected == null) {
            a.content.addView(a.text("No browse catalogs", 20, a.INK, true));
            a.content.addView(a.text("Your enabled addons have no catalog to browse for this type. Install one in Settings → Sources.", 14, a.MUTED, false));
            return;
        }
        JSONObject catalog = a.exploreSelected.optJSONObject("catalog");
        // Drops each "name=" part, decodes the values and joins them, e.g.
        // "genre=Action&year=2020" is shown as "Action, 2020".
        String filter = Uri.decode(a.exploreExtra.replaceAll("[^&=]+=", "")).replace("&", ", ");
        a.content.addView(a.text(a.exploreSelected.optJSONObject("addon").optJSONObject("manifest").optString("name") + " · "
                + catalog.optString("name", catalog.optString("id")) + (filter.isEmpty() ? "" : " · " + filter), 13, a.MUTED, false));
        a.gap(a.content, 10);
        // Results already held are redrawn without a request; otherwise a load starts only when
        // the current key differs from the one last loaded.
        if (a.exploreResults != null) ExploreAppend.grid(a);
        else if (!ExplorePaging.key(a).equals(a.exploreLoadedKey)) ExplorePaging.load(a);
        ExplorePaging.footer(a);
        ScrollView scroll = a.homeScroll;
        // The scroll listener is replaced on each render, and each scroll event may page on
        // through near.
        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> near(a));
        // Also after each layout, so a first page shorter than the screen still pages on.
        scroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> near(a));
    }

    /** Pages on when less than half a screen is left below, unless loading, at the end or after an error. */
    static void near(MainActivity a) {
        ScrollView v = a.homeScroll;
        // No paging off the Explore page, while a page is loading, after the last page, or before
        // the retry time set after an error.
        if (v == null || v.getChildCount() == 0 || !"explore".equals(a.page) || a.exploreMoreLoading || a.exploreAtEnd
                || System.currentTimeMillis() < a.exploreRetryAt) return;
        // Remaining height below the view, e.g. content 3000, scroll 1600, view 1000 leaves 400,
        // which is under 500, so the next page is requested.
        if (v.getChildAt(0).getHeight() - v.getScrollY() - v.getHeight() < v.getHeight() / 2) ExplorePaging.more(a);
    }

    /** Redesign211's chip token: "Top rated" gives "top_rated", "Series" gives "serie". */
    static String token(String label) {
        String t = label.toLowerCase(Locale.US).replace(" ", "_");
        // Strips one trailing s only from tokens longer than three characters: "Movies" gives
        // "movie", "All lists" gives "all_list", "Mixed" stays "mixed".
        return t.endsWith("s") && t.length() > 3 ? t.substring(0, t.length() - 1) : t;
    }

    /** The type and list chips of both pages; a tap shows Explore for that choice. */
    static void chips(MainActivity a) {
        // Both groups run through one loop; the identity test group == TYPES decides which field a
        // chip reads and writes.
        for (String[] group : new String[][]{TYPES, LISTS}) {
            HorizontalScrollView rail = new HorizontalScrollView(a);
            rail.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(a);
            for (String label : group) {
                String t = token(label);
                // The chip matching the current choice is drawn as a primary button.
                boolean on = t.equals(group == TYPES ? a.exploreType : a.exploreList);
                View.OnClickListener click = v -> {
                    if (group == TYPES) a.exploreType = t; else a.exploreList = t;
                    // Clearing the selection makes the next explore render run pick again for the
                    // new type or list.
                    select(a, null, "");
                    a.page = "explore";
                    a.render();
                    // "All lists" opens the source chooser after the page is redrawn.
                    if ("all_list".equals(t)) choose(a);
                };
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.rightMargin = a.dp(8);
                row.addView(on ? a.primary(label, click) : a.button(label, click), lp);
            }
            rail.addView(row);
            a.content.addView(rail);
            a.gap(a.content, 8);
        }
    }

    /** Browsable {addon, catalog} pairs of the enabled addons for the chosen type ("Mixed" = all). */
    static List<JSONObject> sources(MainActivity a) {
        // "movie" and "serie" map to the addon types "movie" and "series"; any other value passes
        // an empty type to ExplorePlan.catalogs.
        String type = "movie".equals(a.exploreType) ? "movie" : "serie".equals(a.exploreType) ? "series" : "";
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : ExplorePlan.catalogs(a.enabledAddons(), type)) if (ExplorePlan.canBrowse(e.optJSONObject("catalog"))) out.add(e);
        return out;
    }

    /** The first source whose id or name fits the list chip, else the first; required filters take their first option. */
    static void pick(MainActivity a) {
        String list = a.exploreList == null ? "" : a.exploreList;
        // Keywords per list chip; "All lists" or no list gives null, which keeps the first source.
        String words = list.equals("trending") ? "trend|popular|hot" : list.equals("latest") ? "latest|new|recent" : list.equals("top_rated") ? "top|rated|best" : null;
        List<JSONObject> all = sources(a);
        JSONObject chosen = all.isEmpty() ? null : all.get(0);
        for (JSONObject e : all) {
            JSONObject c = e.optJSONObject("catalog");
            // Case-insensitive match at a word start in id plus name, so "popular_movies" fits
            // Trending and "newest" fits Latest.
            if (words != null && Pattern.compile("(?i)\\b(" + words + ")").matcher(c.optString("id") + " " + c.optString("name")).find()) { chosen = e; break; }
        }
        Map<String, String> selection = new HashMap<>();
        if (chosen != null) for (JSONObject f : ExplorePlan.filters(chosen.optJSONObject("catalog")))
            if (f.optBoolean("isRequired")) selection.put(f.optString("name"), f.optJSONArray("options").optString(0));
        select(a, chosen, chosen == null ? "" : ExplorePlan.extra(chosen.optJSONObject("catalog"), selection));
    }

    static void select(MainActivity a, JSONObject entry, String extra) {
        a.exploreSelected = entry;
        a.exploreExtra = extra;
        // Key of the form "addon identity|catalog type|catalog id", or null when nothing is
        // selected.
        a.exploreSelectedKey = entry == null ? null : AddonManager.identity(entry.optJSONObject("addon").optString("url")) + "|"
                + entry.optJSONObject("catalog").optString("type") + "|" + entry.optJSONObject("catalog").optString("id");
        // Results, loaded key and scroll are reset so the next render loads the new selection from
        // the top.
        a.exploreResults = null;
        a.exploreLoadedKey = null;
        a.exploreScrollY = 0;
    }

    /** "Choose Explore source": a list of catalogs, then their filters. */
    static void choose(MainActivity a) {
        List<JSONObject> all = sources(a);
        if (all.isEmpty()) {
            new AccentDialogBuilder(a).setTitle("No browse catalogs").setMessage("Your enabled addons have no catalog to browse for this type.").setPositiveButton("OK", null).show();
            return;
        }
        String[] labels = new String[all.size()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject c = all.get(i).optJSONObject("catalog");
            labels[i] = all.get(i).optJSONObject("addon").optJSONObject("manifest").optString("name") + " · " + c.optString("name", c.optString("id"));
        }
        // Choosing an item moves on to that catalog's filters rather than browsing at once.
        new AccentDialogBuilder(a).setTitle("Choose Explore source").setItems(labels, (d, w) -> filters(a, all.get(w))).show();
    }

    /** One spinner per filter ("Any" leaves it out); a missing or unlisted required value is refused. */
    static void filters(MainActivity a, JSONObject entry) {
        JSONObject catalog = entry.optJSONObject("catalog");
        List<JSONObject> filters = ExplorePlan.filters(catalog);
        List<Spinner> spinners = new ArrayList<>();
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
        for (JSONObject f : filters) {
            box.addView(a.text(ExplorePlan.filterLabel(f) + (f.optBoolean("isRequired") ? " (required)" : ""), 13, a.MUTED, true));
            List<String> options = new ArrayList<>();
            // "Any" takes position 0, so listed options sit one place higher in each spinner.
            options.add("Any");
            for (int i = 0; i < f.optJSONArray("options").length(); i++) options.add(f.optJSONArray("options").optString(i));
            Spinner spinner = new Spinner(a);
            spinner.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, options));
            // A required filter starts on its first listed option, position 1, instead of Any.
            spinner.setSelection(f.optBoolean("isRequired") ? 1 : 0);
            box.addView(spinner);
            spinners.add(spinner);
        }
        Runnable browse = () -> {
            Map<String, String> selection = new HashMap<>();
            for (int i = 0; i < filters.size(); i++)
                if (spinners.get(i).getSelectedItemPosition() > 0) selection.put(filters.get(i).optString("name"), String.valueOf(spinners.get(i).getSelectedItem()));
            String extra;
            // ExplorePlan.extra throws IllegalArgumentException for a missing or unlisted required
            // value; a toast is shown and the selection stays as it was.
            try { extra = ExplorePlan.extra(catalog, selection); }
            catch (IllegalArgumentException e) { YoruToast.show(a, "This catalog needs a listed value for each required filter."); return; }
            select(a, entry, extra);
            a.page = "explore";
            a.render();
        };
        // A catalog without filters is browsed at once, with no dialog.
        if (filters.isEmpty()) { browse.run(); return; }
        new AccentDialogBuilder(a).setTitle(catalog.optString("name", catalog.optString("id"))).setView(box)
                .setNegativeButton("Cancel", null).setPositiveButton("Browse", (d, w) -> browse.run()).show();
    }

    /** exploreGridNative: a row of two and a spacer per pair; an empty list offers a reload. */
    static void grid(MainActivity a) {
        JSONArray items = a.exploreResults;
        // An empty result list gets a retry button that starts a fresh first-page load.
        if (items.length() == 0) {
            a.content.addView(a.text("No titles loaded", 16, a.INK, true));
            a.content.addView(a.button("Load / retry", v -> ExplorePaging.load(a)), new LinearLayout.LayoutParams(-2, -2));
            return;
        }
        JSONObject addon = a.exploreSelected == null ? null : a.exploreSelected.optJSONObject("addon");
        rows(a, a.content, items.length(), i -> cell(a, items.optJSONObject(i), addon));
    }

    static void rows(MainActivity a, LinearLayout parent, int n, IntFunction<View> cell) {
        // Two cells per row, e.g. n = 5 gives rows (0,1), (2,3) and (4, blank).
        for (int i = 0; i < n; i += 2) {
            LinearLayout row = new LinearLayout(a);
            for (int k = i; k < i + 2; k++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                // Only the left cell gets a right margin, forming the gap between the pair.
                if (k == i) lp.rightMargin = a.dp(12);
                // A blank view fills the missing right slot so a last odd card keeps half the
                // width.
                row.addView(k < n ? cell.apply(k) : new View(a), lp);
            }
            parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
            a.gap(parent, 14);
        }
    }

    /** A poster card (cell → frame → poster, then the title), or an empty slot for a non-object item. */
    static View cell(MainActivity a, JSONObject item, JSONObject addon) {
        if (item == null) return new View(a);
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        FrameLayout holder = new FrameLayout(a);
        PosterFrame frame = a.posterFrame(14);
        PosterFrame.Image image = new PosterFrame.Image(a, frame);
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        holder.addView(frame, new FrameLayout.LayoutParams(-1, -2));
        card.addView(holder, new LinearLayout.LayoutParams(-1, -2));
        TextView title = a.text(item.optString("name"), 13, a.INK, false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, a.dp(6), 0, 0);
        card.addView(title);
        card.setContentDescription(item.optString("name"));
        card.setOnClickListener(new ExploreItemClick(a, item, addon));
        String url = item.optString("poster");
        // The frame gets the URL as a hint before the poster load starts; an item without a poster
        // keeps the empty frame.
        if (!url.isEmpty()) { frame.hint(url); a.loadPoster(url, image); }
        return card;
    }

    /** A card tap: the title's details, with Back returning here (Explore at its scroll). */
    static void open(MainActivity a, JSONObject item, JSONObject addon) {
        boolean search = "search".equals(a.page);
        // Only Explore saves its scroll position and flags it for restore; Search does not.
        if (!search && a.homeScroll != null) { a.exploreScrollY = a.homeScroll.getScrollY(); a.restoreExploreScroll = true; }
        // Exactly one of the two flags is set, telling the details page which page Back returns
        // to.
        a.detailsFromExplore = !search;
        a.detailsFromSearch = search;
        DetailsPage.show(a, addon, item);
    }

    /** A first page delivered through ExploreLoadCallback: applied while its key is still the one shown. */
    static void loaded(MainActivity a, String key, JSONObject outer) {
        // An answer that arrives after the activity is destroyed or the selection changed is
        // dropped.
        if (a.destroyed || !ExplorePaging.key(a).equals(key)) return;
        // A null answer is passed on as a first-page error; skip is 0 for the first page.
        ExplorePaging.complete(a, ExplorePaging.sync(a), true, 0, outer, outer == null ? "Could not load titles" : null);
    }

    /** A later page delivered through ExplorePageCallback, appended likewise. */
    static void appendPage(MainActivity a, String baseKey, int skip, JSONObject outer) {
        // Also dropped when the results were cleared in the meantime, since a later page needs a
        // first page to append to.
        if (a.destroyed || a.exploreResults == null || !ExplorePaging.key(a).equals(baseKey)) return;
        ExplorePaging.complete(a, ExplorePaging.sync(a), false, skip, outer, outer == null ? "Could not load titles" : null);
    }

    /* Search */

    static void search(MainActivity a) {
        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = a.text("‹", 22, a.INK, true);
        back.setContentDescription("Back");
        back.setOnClickListener(v -> a.onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(-2, -2));
        EditText query = new EditText(a);
        query.setSingleLine(true);
        query.setHint("Search titles");
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setText(a.searchPageQuery);
        // The keyboard's search action runs the query; returning true marks the action as handled.
        query.setOnEditorActionListener((v, id, e) -> { searchAddons(a, v.getText().toString()); return true; });
        header.addView(query, new LinearLayout.LayoutParams(0, -2, 1));
        a.content.addView(header, new LinearLayout.LayoutParams(-1, -2));
        a.searchHeader = header;
        a.gap(a.content, 10);
        PublicDaily210.recentUi(a);
        chips(a);
        // Empty marker view; results clears and rebuilds everything after it, leaving the header,
        // recent list and chips in place.
        View anchor = new View(a);
        a.content.addView(anchor);
        // Held weakly so the Search state does not keep a view of an old render alive.
        state(a).anchor = new WeakReference<>(anchor);
        results(a);
    }

    /** After the anchor: the status line and the poster grid of the current hits, rows direct in content as Redesign211 reads them. */
    static void results(MainActivity a) {
        Search s = state(a);
        int at = a.content.indexOfChild(s.anchor.get());
        // A missing anchor gives -1 (e.g. the search page is not the one rendered), and nothing is
        // drawn.
        if (at < 0) return;
        while (a.content.getChildCount() > at + 1) a.content.removeViewAt(at + 1);
        String q = a.searchPageQuery;
        // With no query, the area after the anchor stays empty.
        if (q.isEmpty()) return;
        // Status in this order: no catalogs, still waiting, hit count, all failed, none found;
        // e.g. total 3 and failed 3 with no hits gives "No addon answered".
        a.content.addView(a.text(s.total == 0 ? "No enabled addon offers search. Install one in Settings → Sources."
                : s.pending > 0 ? "Searching " + s.total + (s.total == 1 ? " catalog…" : " catalogs…")
                : !a.searchHits.isEmpty() ? a.searchHits.size() + (a.searchHits.size() == 1 ? " title for “" : " titles for “") + q + "”"
                : s.failed == s.total ? "No addon answered. Check connection or try again." : "No titles found for “" + q + "”.", 13, a.MUTED, false));
        a.gap(a.content, 8);
        // Copied so the cell builders read a fixed list of hits.
        List<JSONObject[]> hits = new ArrayList<>(a.searchHits);
        rows(a, a.content, hits.size(), i -> cell(a, hits.get(i)[2], hits.get(i)[0]));
    }

    /** Queries every searchable catalog of the enabled addons, once per required genre, on searchPool. */
    static void searchAddons(MainActivity a, String raw) {
        String q = PublicDaily210.clean(raw);
        // An empty cleaned query is refused with a dialog, and no state is changed.
        if (q.isEmpty()) {
            new AccentDialogBuilder(a).setTitle("Search not available").setMessage("Type 2 to 100 characters of a title. Links and credentials are not searched.").setPositiveButton("OK", null).show();
            return;
        }
        Search s = state(a);
        // A new serial marks this run; answers of earlier runs compare it and are ignored.
        int serial = ++s.serial;
        s.pending = s.failed = s.total = 0;
        a.searchPageQuery = q;
        a.searchHits.clear();
        a.searchSeen.clear();
        PublicDaily210.record(a, q);
        // The profile is captured so answers arriving after a profile switch are ignored.
        String pid = a.profileId;
        JSONArray addons = a.enabledAddons();
        for (int i = 0; i < addons.length(); i++) {
            JSONObject addon = addons.optJSONObject(i), manifest = addon == null ? null : addon.optJSONObject("manifest");
            JSONArray catalogs = manifest == null ? null : manifest.optJSONArray("catalogs");
            for (int j = 0; catalogs != null && j < catalogs.length(); j++) {
                JSONObject catalog = catalogs.optJSONObject(j);
                if (catalog == null || !AddonProtocol.searchable(catalog)) continue;
                String[] genres = AddonProtocol.requiredGenres(catalog);
                // One request per required genre, or a single request with no genre when the
                // catalog needs none.
                for (String genre : genres.length == 0 ? new String[]{null} : genres) {
                    String url;
                    try {
                        // The extra is "search=…", prefixed with "genre=…&" for a genre-bound
                        // request, both values encoded.
                        url = a.resourceUrl(addon.optString("url"), "catalog", catalog.optString("type"), catalog.optString("id"),
                                (genre == null ? "" : "genre=" + AddonProtocol.encode(genre) + "&") + "search=" + AddonProtocol.encode(q));
                    } catch (Exception e) { continue; }
                    s.pending++;
                    s.total++;
                    a.json(url, outer -> {
                        if (serial != s.serial || !Objects.equals(pid, a.profileId)) return;
                        // pending drops only for answers of the current run and profile, so
                        // "Searching…" ends when the last answer of this run arrives.
                        s.pending--;
                        JSONArray metas = outer == null ? null : PublicContentPolicy.array(outer, "metas");
                        // A missing answer or one without a metas array counts as failed; when all
                        // fail, results shows "No addon answered".
                        if (metas == null) s.failed++;
                        for (int k = 0; metas != null && k < metas.length(); k++) {
                            JSONObject meta = metas.optJSONObject(k);
                            JSONObject[] hit = {addon, catalog, meta};
                            // A genre-bound catalog may list its whole genre, so its hits must name the query.
                            if (meta == null || (genre != null && !AddonProtocol.matchesTitle(meta.optString("name"), q))
                                    || !PublicContentPolicy.searchAllowed(hit) || !SearchRelevance.accept(a, hit, meta)) continue;
                            a.searchHits.add(hit);
                        }
                        // Hits are reordered after each answer, since answers arrive in any order.
                        SearchRelevance.order(a);
                        // Away from the search page the hits are kept but not drawn.
                        if (!"search".equals(a.page)) return;
                        results(a);
                        Redesign211.overlayGrid(a, a.content);
                    });
                }
            }
        }
        // results shows the same message on the page once rendered; the dialog makes it visible at
        // once.
        if (s.total == 0) new AccentDialogBuilder(a).setTitle("Search not available").setMessage("No enabled addon offers search. Install one in Settings → Sources.").setPositiveButton("OK", null).show();
        // Coming from another page, the tab is set to Home before switching to search.
        if (!"search".equals(a.page)) a.tab = "Home";
        a.page = "search";
        // The render rebuilds the search page, whose results call shows the "Searching…" status
        // until answers arrive.
        a.render();
    }
}
