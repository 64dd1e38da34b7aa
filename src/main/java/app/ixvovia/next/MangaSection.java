/*
 * Builds the manga screens as plain view trees: a home page fed by the selected source (catalog
 * lists with a featured carousel, or a browsable OPDS feed stack), a search results page, a
 * sources settings page and a saved page of bookmarks and reading progress. Each page method
 * appends views to a column the activity supplies, and any change to navigation state (page, chip,
 * query, opdsStack) asks the activity to render again. Network work runs on background executors
 * and comes back through runOnUiThread, where results land in caches keyed by list name or feed
 * URL. A callback repaints only if the generation it captured still matches and its container is
 * still attached; otherwise the next render reads the cache. A separate group of fields and
 * methods places and animates a floating sub dock that sinks below, rises to and hides from a
 * tracked rest position.
 */
package app.ixvovia.next;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance lives across renders: the page views are rebuilt every time, while the maps, lists
 * and flags below persist, so a render after navigation shows cached data instead of fetching
 * again.
 */
final class MangaSection {
    final MainActivity a;
    final MainActivity activity; // the same activity, by the name OnlineSources uses
    /**
     * Two worker threads carry catalog pages, the featured list and rating batches, so a ratings
     * request can run next to a page load. Their results only touch the shared maps after being
     * posted back to the UI thread.
     */
    final ExecutorService work = Executors.newFixedThreadPool(2);
    // Render epoch: callbacks started under an older value don't repaint.
    int generation;
    // The nav pane the sub dock is joined to (null when the dock is detached).
    FrostBackdrop.Pane joinedPane;
    /**
     * The dock currently owned by this section. detachSubDock clears it, and the animation end
     * actions compare against it so callbacks from a replaced dock change nothing.
     */
    View subDock;
    Runnable dockPlace;
    // The view whose layout changes feed dockPlace.
    View dockListenedTo;
    /**
     * Re-cuts the joined pane's gap for the current dock position. placeSubDock replaces it on
     * each placement, and the rise animations run it once the dock is back at rest.
     */
    Runnable dockGap;
    /**
     * Added to dockListenedTo and to every view in dockAncestorsListened; detachSubDock removes it
     * from all of them before dropping the reference.
     */
    View.OnLayoutChangeListener dockListener;
    // Ancestors that also carry dockListener.
    final List<View> dockAncestorsListened = new ArrayList<>();
    // Scroll-driven hide state: the dock sinks below its rest position and
    // rises back to it; the rest position itself keeps being tracked while hidden.
    boolean dockScrollHidden;
    /**
     * True while a sink or rise animator is running, so placeSubDock leaves the Y position to the
     * animator instead of snapping the dock below its rest line.
     */
    boolean dockScrollAnimating;
    /**
     * Set from the start of a rise until its end action. While it is set, sinkFromScroll and
     * sinkForLeave accept a dock that is not yet VISIBLE, and placeSubDock retargets rather than
     * snapping Y.
     */
    boolean dockRising;
    /**
     * Set by hideForIme and cleared by placeSubDock once the keyboard is gone and the anchor is
     * shown again.
     */
    boolean dockImeHidden;
    /**
     * Set when the keyboard hid a dock that was on screen; the next placement with the dock laid
     * out slides it up from below instead of making it appear at once.
     */
    boolean dockSliding;
    /**
     * sinkForLeave clears this as the dock sinks for a page change, and hideForIme reads it to
     * decide whether the dock should slide back in.
     */
    boolean dockOnScreen;
    int dockScrollDir;
    int dockScrollTravel;
    int dockScrollLast;
    static final int DOCK_SCROLL_THRESHOLD_DP = 12;
    /**
     * Scroll sinks take 220 ms with acceleration; sinkForLeave uses the 140 ms value and returns
     * it so the caller knows how long the leave takes; every rise takes 320 ms with deceleration.
     */
    static final long DOCK_SINK_MS = 220;
    static final long DOCK_LEAVE_MS = 140;
    static final long DOCK_RISE_MS = 320;
    /**
     * At rest the dock is at scale 1 and alpha 1. A fully sunk dock reaches 94% scale and 35%
     * alpha, and a hidden dock is reset to these values before it rises.
     */
    static final float DOCK_MIN_SCALE = 0.94f;
    static final float DOCK_MIN_ALPHA = 0.35f;
    static final int SIDE_RESERVE_DP = 94;
    static final int SUB_BODY_DP = 58;
    static final int SUB_CORNER_CLEAR_DP = 22;
    static final int SUB_FILLET_DP = 14;
    static final int SUB_ITEM_DP = 40;

    // Navigation
    String page = "home";   // "home", "search", "sources"
    /**
     * Either "latest" or "popular". It doubles as the key of the home list in pages, errors and
     * loading, since home() hands it straight to drawList.
     */
    String chip = "latest";

    // MangaDex state
    String query = "";
    /**
     * Loaded catalog pages by list key: "latest", "popular", or "search:" followed by the query.
     * fetch appends later offsets into the stored page rather than replacing it.
     */
    final Map<String, MangaDex.Page> pages = new HashMap<>();
    /**
     * First-page failure messages under the same keys. While a key has one, drawList shows a retry
     * row instead of starting a fetch.
     */
    final Map<String, String> errors = new HashMap<>();
    /**
     * In-flight markers by list key, plus "featured" for the carousel. fetch and drawFeatured will
     * not start a second request for a key that is already marked.
     */
    final Map<String, Boolean> loading = new HashMap<>();
    /**
     * Null means not loaded yet, or failed with featuredError set; an empty list means the source
     * answered with nothing to feature.
     */
    List<MangaDex.Manga> featured;
    /**
     * Adapter position of the centred carousel card. Read opens this entry, and a carousel
     * re-layout scrolls back to it.
     */
    int featuredIndex;
    String featuredError;
    /**
     * The Load more button now on screen, or null when the list shows no button or shows a spinner
     * in its place.
     */
    TextView moreBtn;
    /**
     * Set when a load-more fetch fails and cleared by any fetch that returns a page.
     */
    boolean moreFailed;
    // The source the cached results belong to.
    String cacheSource = "";

    // Community ratings, fetched in one go per result set and shown on covers.
    final Map<String, Double> ratings = new HashMap<>();
    /**
     * Rating badges waiting for a score, by manga id. bindRating adds a label here, and
     * fetchRatings paints every label listed for an id once its score arrives.
     */
    final Map<String, List<android.widget.TextView>> ratingViews = new HashMap<>();

    // OPDS browsing (offline / self-hosted sources)
    final List<String[]> opdsStack = new ArrayList<>();   // [url, title] breadcrumbs
    /**
     * Parsed OPDS feeds by URL; opdsErrors holds load failures under the same URLs. A URL with
     * neither entry is still loading or has not been requested.
     */
    final Map<String, Opds.Feed> opdsFeeds = new HashMap<>();
    final Map<String, String> opdsErrors = new HashMap<>();
    /**
     * Id of the source whose breadcrumb stack and feed caches are held; opdsHome clears all three
     * when a different source becomes Home.
     */
    String opdsSource = "";
    /**
     * A single thread, so feed loads, searches and the add-source check run one at a time in the
     * order they were submitted.
     */
    final ExecutorService opdsWork = Executors.newSingleThreadExecutor();

    MangaSection(MainActivity a) {
        // Both fields refer to the same activity instance.
        this.a = activity = a;
    }

    /**
     * Converts density-independent pixels through the activity; every size in this class passes
     * through here.
     */
    int dp(float v) { return a.dp(v); }

    /**
     * Page heading at 27sp bold, with line spacing reset to no extra space and a multiplier of 1.
     */
    TextView title(String text) {
        TextView t = a.text(text, 27, a.INK, true);
        t.setLineSpacing(0, 1.0f);
        return t;
    }

    /**
     * Frosted fills only when the black mode is off and the glass preference is on.
     */
    boolean glassOn() {
        return !a.blackMode() && a.glassPrefOn();
    }

    // Under glass, rounded fills become frosted glass drawables; otherwise a
    // plain rounded rectangle is used.
    Drawable round(int color, float radiusDp) {
        // Radii below 8dp always get the plain drawable, so the 4dp page dots never turn to glass,
        // while the 8dp rating badge may.
        if (glassOn() && radiusDp >= 8) {
            int alpha = Color.alpha(color);
            if (color == 0xFF241D34) return YoruGlass.dark(a, radiusDp);   // opaque dark ink
            // Alpha between 1 and 111 counts as a translucent fill. For example 0x3C8C78B4 has
            // alpha 60 and red 140, so it becomes plain frost, while 0x2ED6B4FF has alpha 46 and
            // red 214, so it takes the selected variant. The badge fill 0xCC120F1A has alpha 204
            // and stays a plain rectangle.
            if (alpha > 0 && alpha < 112) {
                // Translucent fills become frost; bright ones the selected variant.
                if (Color.red(color) > 200) return YoruGlass.glassSelected(a, radiusDp, color);
                return YoruGlass.glass(a, radiusDp);
            }
        }
        // Reached for small radii, when glass is off, and for opaque, fully transparent or
        // strongly tinted colours other than the dark ink above.
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    /**
     * Pill search field used on the home and search pages. The prefill is the current query, and a
     * non-empty prefill also adds a clear button.
     */
    View searchBar(String prefill) {
        LinearLayout b = new LinearLayout(a);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(dp(14), 0, dp(6), 0);
        b.setBackground(round(0x387868A0, 24));

        ImageView icon = new ImageView(a);
        icon.setImageResource(android.R.drawable.ic_menu_search);
        icon.setColorFilter(a.MUTED);
        b.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));

        EditText field = new EditText(a);
        field.setHint("Search manga...");
        field.setText(prefill);
        field.setSingleLine(true);
        field.setTextSize(15);
        field.setTextColor(a.INK);
        field.setHintTextColor(a.MUTED);
        field.setBackground(null);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setPadding(dp(10), dp(12), dp(10), dp(12));
        field.setContentDescription("Search manga");
        // Accepts the keyboard's search or done action, or a hardware Enter key-down. Anything
        // else returns false so the field keeps its normal handling.
        field.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);
            if (!enter) return false;
            String q = field.getText().toString().trim();
            // Close the keyboard as the search is committed, not after it lands.
            hideKeyboard(field);
            // Empty or whitespace-only input only closes the keyboard and stays on the current
            // page.
            if (!q.isEmpty()) {
                query = q;
                // Dropping the cached page and error for this exact key makes drawList fetch
                // again, so repeating an earlier search refreshes its results instead of reusing
                // them.
                pages.remove("search:" + q);
                errors.remove("search:" + q);
                page = "search";
                a.render();
            }
            // The action is consumed even when the query is empty, so the keyboard does not also
            // run its default action.
            return true;
        });
        b.addView(field, new LinearLayout.LayoutParams(0, -2, 1));

        // The clear button resets the query and goes home without touching cached results.
        if (!prefill.isEmpty()) {
            TextView clear = a.text("✕", 16, a.MUTED, false);
            clear.setGravity(Gravity.CENTER);
            clear.setContentDescription("Clear search");
            clear.setOnClickListener(v -> {
                query = "";
                page = "home";
                a.render();
            });
            b.addView(clear, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        return b;
    }

    // Closes the on-screen keyboard when a search is committed.
    void hideKeyboard(View field) {
        // Any exception from the service lookup or the hide call is swallowed; a failure only
        // leaves the keyboard open.
        try {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    TextView chip(String label, boolean selected, View.OnClickListener click) {
        // A selected chip gets dark text on the accent fill; an unselected one uses a translucent
        // fill that round() may turn into frosted glass.
        TextView chip = a.text(label, 14, selected ? 0xFF15131E : a.INK, true);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(18), dp(9), dp(18), dp(9));
        chip.setMinHeight(dp(40));
        chip.setBackground(round(selected ? a.LAV : 0x3C8C78B4, 20));
        chip.setOnClickListener(click);
        // Screen readers hear ", selected" after the label of the active chip.
        chip.setContentDescription(label + (selected ? ", selected" : ""));
        return chip;
    }

    /**
     * A 28dp spinner followed by a muted label, padded 16dp above and below.
     */
    View loadingRow(String message) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(16), 0, dp(16));
        row.addView(new ProgressBar(a), new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView label = a.text(message, 13, a.MUTED, false);
        label.setPadding(dp(12), 0, 0, 0);
        row.addView(label);
        return row;
    }

    View errorRow(String message, Runnable retry) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(10), 0, dp(10));
        row.addView(a.text(message, 13, a.MUTED, false));
        // Without a retry action only the message is shown; with one, a "Try again" button 48dp
        // tall runs it.
        if (retry != null) {
            a.gap(row, 8);
            row.addView(a.button("Try again", v -> retry.run()),
                    new LinearLayout.LayoutParams(-2, dp(48)));
        }
        return row;
    }

    // Poster card: 2:3 cover with a rating badge, title and subtitle below.
    View card(MangaDex.Manga manga, String subtitle) {
        // The cover frame stacks three layers in order: the fallback title, the cover image over
        // it, and the rating badge on top.
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);

        // RatioFrame makes the height 1.5 times the measured width, so a card 100px wide gets a
        // cover 150px tall.
        FrameLayout frame = new RatioFrame(a, 1.5f);
        frame.setBackground(round(0xFF241D34, 12));
        // Clipping to the outline makes the cover's corners follow the rounded background.
        frame.setClipToOutline(true);
        // The title sits under the cover image as a fallback, so a missing
        // cover still shows what the poster is.
        TextView fallback = a.text(manga.title, 11, a.MUTED, true);
        fallback.setGravity(Gravity.CENTER);
        fallback.setMaxLines(4);
        fallback.setEllipsize(TextUtils.TruncateAt.END);
        fallback.setPadding(dp(8), dp(8), dp(8), dp(8));
        frame.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        ImageView cover = new ImageView(a);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        // Star rating overlay (filled in once the community rating lands).
        TextView rating = a.text("", 11, 0xFFFFE28A, true);
        rating.setPadding(dp(6), dp(2), dp(6), dp(2));
        rating.setBackground(round(0xCC120F1A, 8));
        rating.setLineSpacing(0, 1f);
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        badge.setMargins(dp(6), dp(6), 0, 0);
        frame.addView(rating, badge);
        // OPDS items have no community rating, so their badge leaves the layout instead of
        // registering for a score.
        if (manga.opds()) rating.setVisibility(View.GONE);
        else bindRating(manga.id, rating);
        card.addView(frame, new LinearLayout.LayoutParams(-1, -2));
        // Requests a 256 px cover into the image view; until it arrives the fallback title
        // underneath stays visible.
        MangaImages.get().cover(manga.cover(256), cover, 256);

        TextView name = a.text(manga.title, 13, a.INK, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setLineSpacing(0, 1f);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(-1, -2);
        nameLp.topMargin = dp(6);
        card.addView(name, nameLp);

        TextView sub = a.text(subtitle, 11, a.MUTED, false);
        // Single line keeps every subtitle row the same height.
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setLineSpacing(0, 1f);
        card.addView(sub);
        card.setContentDescription(manga.title + ", " + subtitle);
        // Opens details without starting to read. gridOpds replaces this listener to pass a
        // different manga object.
        card.setOnClickListener(v -> openDetails(manga, false));
        return card;
    }

    // Community scores arrive as a batch; cards register here when bound so the
    // result can be painted into whichever view still shows that manga.
    void bindRating(String mangaId, android.widget.TextView label) {
        // A cached score of -1 means "looked up, no score". Such a label is hidden and still
        // registered, but fetchRatings never asks for that id again, so it stays hidden. A cached
        // 8.234 shows as "★ 8.2".
        Double cached = ratings.get(mangaId);
        if (cached != null && cached >= 0) {
            label.setText(String.format(Locale.ROOT, "★ %.1f", cached));
            label.setVisibility(View.VISIBLE);
            return;
        }
        label.setVisibility(View.GONE);
        List<android.widget.TextView> views = ratingViews.get(mangaId);
        // One id can have several labels at once, for example the same manga in the carousel and
        // in a grid, so each id maps to a list.
        if (views == null) ratingViews.put(mangaId, views = new ArrayList<>());
        views.add(label);
    }

    void fetchRatings(List<MangaDex.Manga> list) {
        // Ids already in ratings, whether scored or marked -1, are skipped; if none remain,
        // nothing is sent.
        List<String> ids = new ArrayList<>();
        for (MangaDex.Manga manga : list) if (!ratings.containsKey(manga.id)) ids.add(manga.id);
        if (ids.isEmpty()) return;
        // The epoch is captured before the request so the callback can tell whether the views it
        // would paint are still current.
        int gen = generation;
        work.execute(() -> {
            Map<String, Double> result = MangaDex.ratings(ids);
            a.runOnUiThread(() -> {
                // Every requested id is recorded even when the epoch has moved on, using -1 for
                // ids the result lacks, so later renders read the score through bindRating without
                // another request.
                for (String id : ids) ratings.put(id, result.containsKey(id) ? result.get(id) : -1.0);
                if (gen != generation) return;   // navigated away
                // Only labels registered for returned ids with a non-negative score are painted;
                // all other labels keep the hidden state bindRating gave them.
                for (Map.Entry<String, Double> e : result.entrySet()) {
                    List<android.widget.TextView> views = ratingViews.get(e.getKey());
                    if (views == null) continue;
                    for (android.widget.TextView v : views) {
                        if (e.getValue() >= 0) {
                            v.setText(String.format(Locale.ROOT, "★ %.1f", e.getValue()));
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        });
    }

    /**
     * Lays cards out three to a row: each index divisible by 3 starts a new row, 16dp below the
     * previous one.
     */
    void grid(LinearLayout parent, List<MangaDex.Manga> list, boolean localTitles) {
        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(a);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                rowLp.bottomMargin = dp(16);
                parent.addView(row, rowLp);
            }
            MangaDex.Manga manga = list.get(i);
            String sub;
            // With local titles and a group, the subtitle is the group plus its chapter, e.g.
            // "Group · Ch. 12"; otherwise it names MangaDex plus the capitalised status.
            if (localTitles && !manga.group.isEmpty()) {
                sub = manga.group + (manga.groupChapter.isEmpty() ? "" : " · " + manga.groupChapter);
            } else {
                sub = "MangaDex" + (manga.status.isEmpty() ? "" : " · " + cap(manga.status));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            // The first column has no left margin and the third no right margin, others get 5dp on
            // each side, so neighbouring cards sit 10dp apart.
            lp.setMargins(i % 3 == 0 ? 0 : dp(5), 0, i % 3 == 2 ? 0 : dp(5), 0);
            row.addView(card(manga, sub), lp);
        }
        // Pads a short last row with empty weighted views so its cards keep full-row widths. With
        // 7 items 7 % 3 = 1, so pads 1 and 2 run and two spacers follow the single card; with 8
        // items one spacer is added; with 9 none.
        if (row != null) for (int pad = list.size() % 3; pad != 0 && pad < 3; pad++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1);
            lp.setMargins(dp(5), 0, 0, 0);
            row.addView(new View(a), lp);
        }
    }

    static String cap(String s) {
        // Uppercases only the first character: "ongoing" becomes "Ongoing"; an empty string is
        // returned as it is.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ── OPDS (offline libraries / self-hosted servers) ─────────────────────────
    void opdsHome(LinearLayout box, MangaStore.Source source) {
        // Credentials must be registered before any feed loads.
        Opds.registerAll(a);
        // A different OPDS source never inherits another server's stack.
        if (!source.id.equals(opdsSource)) {
            // The bottom of the stack is always this source's root [url, name], and the top is the
            // feed on screen.
            opdsSource = source.id;
            opdsStack.clear();
            opdsFeeds.clear();
            opdsErrors.clear();
        }
        // An empty stack, after a source change or after an add or remove cleared it, is seeded
        // with the source root.
        if (opdsStack.isEmpty()) opdsStack.add(new String[]{source.url, source.name});
        String[] current = opdsStack.get(opdsStack.size() - 1);

        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(title("Manga"), new LinearLayout.LayoutParams(0, -2, 1));
        TextView sourcePill = a.text(source.badge + "  " + source.name, 12, a.LAV, true);
        sourcePill.setSingleLine(true);
        sourcePill.setEllipsize(TextUtils.TruncateAt.END);
        sourcePill.setMaxWidth(dp(170));
        sourcePill.setPadding(dp(12), dp(7), dp(12), dp(7));
        sourcePill.setBackground(round(0x2ED6B4FF, 16));
        // The source pill leads to the Sources page, where Home can be changed.
        sourcePill.setOnClickListener(v -> go("sources"));
        header.addView(sourcePill);
        box.addView(header);
        a.gap(box, 14);

        LinearLayout search = new LinearLayout(a);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(dp(14), 0, dp(6), 0);
        search.setBackground(round(0x387868A0, 24));
        ImageView icon = new ImageView(a);
        icon.setImageResource(android.R.drawable.ic_menu_search);
        icon.setColorFilter(a.MUTED);
        search.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
        EditText search_field = new EditText(a);
        search_field.setHint("Search " + source.name + "...");
        search_field.setSingleLine(true); search_field.setTextSize(15); search_field.setTextColor(a.INK);
        search_field.setHintTextColor(a.MUTED); search_field.setBackground(null);
        search_field.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search_field.setInputType(InputType.TYPE_CLASS_TEXT);
        search_field.setPadding(dp(10), dp(12), dp(10), dp(12));
        // The library's search URL comes from its root feed: the cached one, or one loaded now on
        // the OPDS thread if the root was never fetched. An empty URL means the library offers no
        // search.
        search_field.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);
            if (!enter) return false;
            String q = search_field.getText().toString().trim();
            hideKeyboard(search_field);
            if (q.isEmpty()) return true;
            // The cached root is read on the UI thread before the task is submitted.
            Opds.Feed root = opdsFeeds.get(opdsStack.get(0)[0]);
            opdsWork.execute(() -> {
                String url = "";
                String error = null;
                try {
                    url = Opds.searchUrl(root == null ? Opds.load(opdsStack.get(0)[0]) : root, q);
                    if (url.isEmpty()) error = "This library doesn't offer search.";
                } catch (Exception exception) {
                    error = exception.getMessage() == null ? "Search failed" : exception.getMessage();
                }
                String finalUrl = url; String finalError = error;
                a.runOnUiThread(() -> {
                    // A failure shows a toast and leaves the stack alone. On success any cached
                    // feed or error for the URL is dropped so results load fresh, and the "Search:
                    // " title pushed here is what drawOpds checks to keep search hits as separate
                    // posters.
                    if (finalError != null) { Toast.makeText(a, finalError, Toast.LENGTH_LONG).show(); return; }
                    opdsFeeds.remove(finalUrl); opdsErrors.remove(finalUrl);
                    opdsStack.add(new String[]{finalUrl, "Search: " + q});
                    a.render();
                });
            });
            return true;
        });
        search.addView(search_field, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(search, new LinearLayout.LayoutParams(-1, dp(50)));
        a.gap(box, 14);

        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The Back chip only exists above the root, and its guard keeps a repeated tap from ever
        // popping the root entry.
        if (opdsStack.size() > 1) {
            bar.addView(chip("‹ Back", false, v -> {
                if (opdsStack.size() > 1) opdsStack.remove(opdsStack.size() - 1);
                a.render();
            }));
            bar.addView(new View(a), new LinearLayout.LayoutParams(dp(10), 1));
        }
        TextView crumb = a.text(current[1], 17, a.INK, true);
        crumb.setSingleLine(true); crumb.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(crumb, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(bar);
        a.gap(box, 12);

        // drawOpds fills this holder and can redraw it alone when a feed load finishes, without a
        // full render.
        LinearLayout holder = new LinearLayout(a);
        holder.setOrientation(LinearLayout.VERTICAL);
        box.addView(holder, new LinearLayout.LayoutParams(-1, -2));
        drawOpds(holder, current);
        a.gap(box, 10);
        box.addView(a.text("From your own OPDS library (" + Opds.origin(source.url).replaceFirst("^https?://", "")
                + "). Yoru only reads what this server offers.", 11, a.MUTED, false));
    }

    void drawOpds(LinearLayout box, String[] entry) {
        // Each URL is in one of three states: a cached feed is rendered, a cached error shows a
        // retry that clears it and redraws, and neither shows a spinner and starts a load.
        box.removeAllViews();
        String url = entry[0];
        Opds.Feed feed = opdsFeeds.get(url);
        if (feed == null) {
            String error = opdsErrors.get(url);
            if (error != null) {
                box.addView(errorRow("Couldn't load this library. " + error, () -> {
                    opdsErrors.remove(url);
                    drawOpds(box, entry);
                }));
                return;
            }
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(new ProgressBar(a), new LinearLayout.LayoutParams(dp(28), dp(28)));
            row.addView(a.text("  Loading " + entry[1] + "...", 13, a.MUTED, false));
            box.addView(row);
            int gen = generation;
            opdsWork.execute(() -> {
                Opds.Feed loaded = null;
                String err = null;
                try {
                    loaded = Opds.load(url);
                } catch (Exception ex) {
                    // An exception without a message becomes a hint to check the address and
                    // connection.
                    err = ex.getMessage() == null ? "Check the address and your connection." : ex.getMessage();
                }
                Opds.Feed res = loaded;
                String ee = err;
                a.runOnUiThread(() -> {
                    // The result is cached even when it is no longer on screen, so the next render
                    // finds it without loading again.
                    if (res != null) opdsFeeds.put(url, res);
                    else opdsErrors.put(url, ee);
                    // Repaints only when the render epoch matches and the holder is still
                    // attached; otherwise the cached feed waits for the next render.
                    if (gen != generation || !box.isAttachedToWindow()) return;
                    drawOpds(box, entry);
                });
            });
            return;
        }

        // A loaded feed with no entries shows a short message instead of folders or posters.
        if (feed.entries.isEmpty()) {
            box.addView(a.text("Nothing here.", 13, a.MUTED, false));
            return;
        }

        // Navigation entries first, as folder rows.
        for (Opds.Entry f : feed.entries) {
            // Folder rows are entries that are not publications and carry a navigation link.
            if (f.publication() || f.nav.isEmpty()) continue;
            LinearLayout folder = new LinearLayout(a);
            folder.setGravity(Gravity.CENTER_VERTICAL);
            folder.setPadding(dp(14), dp(12), dp(12), dp(12));
            folder.setBackground(round(0x2E7868A0, 14));
            LinearLayout labels = new LinearLayout(a);
            labels.setOrientation(LinearLayout.VERTICAL);
            TextView name = a.text(f.title, 15, a.INK, true);
            name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(name);
            if (!f.summary.isEmpty()) {
                TextView sub = a.text(f.summary, 11, a.MUTED, false);
                sub.setMaxLines(2); sub.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(sub);
            }
            folder.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            folder.addView(a.text("›", 22, a.MUTED, false));
            folder.setContentDescription(f.title);
            // Tapping a folder pushes its link and title, and the next render shows that feed.
            folder.setOnClickListener(v -> {
                opdsStack.add(new String[]{f.nav, f.title});
                a.render();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = dp(8);
            box.addView(folder, lp);
        }

        // Then publications as a poster grid. A feed deeper than the root that
        // holds only publications (and isn't a search or latest/keep/deck list)
        // is treated as one series whose members are chapters/volumes.
        List<MangaDex.Manga> mangas = new ArrayList<>();
        List<Opds.Entry> pubs = new ArrayList<>();
        for (Opds.Entry e : feed.entries) if (e.publication()) pubs.add(e);
        // For example, a feed two levels deep titled "Volumes" holding five publications and
        // nothing else becomes one series: all five cards share one id and the feed URL. The same
        // feed at the root, titled "Latest additions", or with any folder entry keeps every
        // publication separate.
        boolean groupedAsOne = opdsStack.size() > 1 && pubs.size() == feed.entries.size()
                && !entry[1].startsWith("Search:")
                && !entry[1].toLowerCase(Locale.ROOT).contains("latest")
                && !entry[1].toLowerCase(Locale.ROOT).contains("keep")
                && !entry[1].toLowerCase(Locale.ROOT).contains("deck");
        // Every poster records the current home source's name as its origin.
        MangaStore.Source source = MangaStore.homeSource(a);
        for (Opds.Entry e : pubs) {
            MangaDex.Manga m = new MangaDex.Manga();
            m.via = source.name;
            // A grouped series shares one id and the feed URL; single entries
            // get their own id and a feed describing just that entry.
            m.id = "opds:" + Opds.hash(groupedAsOne ? source.id + "|" + url
                    : source.id + "|" + e.id + "|" + e.pse + "|" + e.acq);
            // A grouped series takes the feed title, or the breadcrumb title when the feed has
            // none.
            m.title = groupedAsOne ? (feed.title.isEmpty() ? entry[1] : feed.title) : e.title;
            m.coverUrl = e.cover;
            m.description = e.summary;
            m.author = e.author;
            // A grouped series points at this feed's URL; a single entry gets a "book:" JSON
            // description, or an empty string if encoding failed.
            m.feed = groupedAsOne ? url : singleFeed(e);
            m.group = e.title;   // carries the volume/chapter label over the grid
            mangas.add(m);
        }
        if (!mangas.isEmpty()) {
            // A gap separates the poster grid from folder rows only when folders were drawn first.
            if (box.getChildCount() > 0) a.gap(box, 8);
            LinearLayout grid = new LinearLayout(a);
            grid.setOrientation(LinearLayout.VERTICAL);
            gridOpds(grid, mangas, pubs);
            box.addView(grid);
        }

        // Next page pushes the next URL under the same breadcrumb title, so Back steps back one
        // page and each page gets the same grouping decision.
        if (!feed.next.isEmpty()) {
            View next = chip("Next page ›", false, v -> {
                opdsStack.add(new String[]{feed.next, entry[1]});
                a.render();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = dp(6);
            box.addView(next, lp);
        }
    }

    // Encodes a single entry as a "book:" feed so it opens on its own.
    static String singleFeed(Opds.Entry entry) {
        // Title, stream link, page count, acquisition link and id go into one JSON object; any
        // JSON error yields an empty string rather than an exception.
        try {
            JSONObject object = new JSONObject();
            object.put("title", entry.title);
            object.put("pse", entry.pse);
            object.put("count", entry.pseCount);
            object.put("acq", entry.acq);
            object.put("id", entry.id);
            return "book:" + object.toString();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Same three-column layout and spacers as grid. list and entries are parallel, index i in one
     * matching index i in the other, which drawOpds keeps by building the mangas from pubs in
     * order.
     */
    void gridOpds(LinearLayout parent, List<MangaDex.Manga> list, List<Opds.Entry> entries) {
        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(a);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                rowLp.bottomMargin = dp(16);
                parent.addView(row, rowLp);
            }
            Opds.Entry e = entries.get(i);
            // A streamable entry with 24 pages gives "24 pages", with no count "Stream"; without a
            // stream link but with a download link "Download only"; with neither an empty hint. An
            // author is put in front, e.g. "Author · 24 pages".
            String hint = e.pse.isEmpty()
                    ? (e.acq.isEmpty() ? "" : "Download only")
                    : (e.pseCount > 0 ? e.pseCount + " pages" : "Stream");
            if (!e.author.isEmpty()) hint = e.author + (hint.isEmpty() ? "" : " · " + hint);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(i % 3 == 0 ? 0 : dp(5), 0, i % 3 == 2 ? 0 : dp(5), 0);
            // The card shows the entry's own title; a tap opens the original manga.
            MangaDex.Manga m = list.get(i);
            // The card gets a JSON copy carrying the entry's own title, so in a grouped series
            // each poster is labelled by its volume while the shared object keeps the series
            // title.
            MangaDex.Manga labelled = MangaDex.Manga.fromJson(m.toJson());
            labelled.title = e.title;
            View c = card(labelled, hint);
            // Replaces the card's own listener so the tap passes the original object rather than
            // the relabelled copy.
            c.setOnClickListener(v -> openDetails(m, false));
            row.addView(c, lp);
        }
        if (row != null) for (int pad = list.size() % 3; pad != 0 && pad < 3; pad++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1);
            lp.setMargins(dp(5), 0, 0, 0);
            row.addView(new View(a), lp);
        }
    }

    // Dialog to add a self-hosted OPDS library (Komga, Kavita, Calibre-web
    // all speak OPDS). The catalog is checked before it is saved.
    void addSourceDialog() {
        // Four inputs and a hint go into a padded column; the dialog stays open while the catalog
        // is checked and closes only on success.
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(8), dp(20), 0);
        EditText nameField = field("Name (e.g. My Komga)", false);
        EditText urlField = field("OPDS catalog URL (https://...)", false);
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText userField = field("Username (optional)", false);
        EditText passField = field("Password (optional)", true);
        col.addView(nameField); col.addView(urlField); col.addView(userField); col.addView(passField);
        TextView hint = a.text("Works with OPDS 1.2 / 2.0 catalogs: Komga (/opds/v1.2/catalog), Kavita (OPDS URL from your user settings), Calibre-web (/opds). The login is kept only on this phone.", 11, a.MUTED, false);
        hint.setPadding(0, dp(8), 0, 0);
        col.addView(hint);

        AlertDialog dialog = new AccentDialogBuilder(a)
                .setTitle("Add source").setView(col)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Add", null).create();
        // The Add listener is attached after the dialog is shown, replacing the builder's null
        // one, so a tap no longer dismisses the dialog by itself.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameField.getText().toString().trim();
            String url = urlField.getText().toString().trim();
            String user = userField.getText().toString().trim();
            String pass = passField.getText().toString();
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
            if (url.length() < 12 || Opds.origin(url).isEmpty()) { urlField.setError("Enter the catalog address"); return; }
            // Without a name, the origin minus its scheme names the source.
            if (name.isEmpty()) name = Opds.origin(url).replaceFirst("^https?://", "");
            if (url.startsWith("http://") && !user.isEmpty())
                Toast.makeText(a, "Note: http:// sends your password unencrypted. Prefer https.", Toast.LENGTH_LONG).show();
            // The button is disabled and the title changes while the check runs, which blocks a
            // second submission.
            v.setEnabled(false); dialog.setTitle("Checking the catalog...");
            final String finalName = name, finalUrl = url, finalUser = user, finalPass = pass;
            opdsWork.execute(() -> {
                String err = null;
                try {
                    // Credentials are registered before the load so the checking request can use
                    // them.
                    Opds.register(finalUrl, finalUser, finalPass);
                    Opds.Feed feed = Opds.load(finalUrl);
                    // A feed with no entries and no title is not accepted as a catalog.
                    if (feed.entries.isEmpty() && feed.title.isEmpty()) err = "No OPDS entries at this address.";
                } catch (Exception ex) {
                    err = ex.getMessage() == null ? "Couldn't reach it." : ex.getMessage();
                }
                String finalErr = err;
                a.runOnUiThread(() -> {
                    if (finalErr != null) {
                        // Only working sources are saved.
                        Opds.registerAll(a);
                        v.setEnabled(true); dialog.setTitle("Add source");
                        urlField.setError(finalErr);
                        return;
                    }
                    // addCustom may return null; the dialog closes either way. On success the new
                    // source feeds Home and the stack is cleared so opdsHome seeds its root.
                    MangaStore.Source added = MangaStore.addCustom(a, finalName, finalUrl, finalUser, finalPass);
                    dialog.dismiss();
                    if (added != null) {
                        MangaStore.setHomeSource(a, added);   // land straight in its library
                        opdsStack.clear();
                        Toast.makeText(a, finalName + " added. It now feeds Manga Home.", Toast.LENGTH_LONG).show();
                    }
                    a.render();
                });
            });
        }));
        dialog.show();
    }

    EditText field(String hint, boolean password) {
        // Shared styling for the dialog inputs; setting a password input type can switch the
        // typeface, so it is reset for every field to keep all four alike.
        EditText f = new EditText(a);
        f.setHint(hint); f.setSingleLine(true); f.setTextSize(15); f.setTextColor(a.INK);
        f.setHintTextColor(a.MUTED); f.setBackgroundTintList(ColorStateList.valueOf(a.LAV));
        if (password) f.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else f.setInputType(InputType.TYPE_CLASS_TEXT);
        f.setTypeface(Typeface.DEFAULT);
        return f;
    }

    void openDetails(MangaDex.Manga manga, boolean autoRead) {
        // The manga travels as a JSON string with the accent colour under "accent214"; autoRead is
        // true only from the carousel's Read button.
        Intent intent = new Intent(a, MangaDetailsActivity.class);
        intent.putExtra("manga", manga.toJson().toString());
        intent.putExtra("accent214", a.LAV);
        intent.putExtra("autoRead", autoRead);
        a.startActivity(intent);
    }

    void home(LinearLayout col) {
        // An OPDS home source replaces this whole page with the feed browser.
        if (MangaStore.homeSource(a).opds) {
            opdsHome(col, MangaStore.homeSource(a));
            return;
        }
        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(title("Manga"), new LinearLayout.LayoutParams(0, -2, 1));
        // Tappable source chip showing which source feeds Home.
        MangaStore.Source home = MangaStore.homeSource(a);
        // A "MangaDex · " prefix in the name is shortened to "MangaDex " on the pill.
        TextView source = a.text(home.badge + "  " + home.name.replace("MangaDex · ", "MangaDex "), 12, a.LAV, true);
        source.setPadding(dp(12), dp(7), dp(12), dp(7));
        source.setBackground(round(0x2ED6B4FF, 16));
        source.setContentDescription("Home source: " + home.name + ". Change in Sources");
        source.setOnClickListener(v -> go("sources"));
        header.addView(source);
        col.addView(header);
        a.gap(col, 14);
        col.addView(searchBar(""), new LinearLayout.LayoutParams(-1, dp(50)));
        a.gap(col, 18);

        LinearLayout featuredBox = new LinearLayout(a);
        featuredBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(featuredBox, new LinearLayout.LayoutParams(-1, -2));
        drawFeatured(featuredBox);
        a.gap(col, 18);

        LinearLayout chips = new LinearLayout(a);
        chips.setGravity(Gravity.CENTER_VERTICAL);
        // Tapping the chip that is already selected does nothing; switching renders the page
        // again.
        chips.addView(chip("Latest", chip.equals("latest"), v -> {
            if (!chip.equals("latest")) { chip = "latest"; a.render(); }
        }));
        chips.addView(new View(a), new LinearLayout.LayoutParams(dp(10), 1));
        // OnlineSources supplies the label for the second chip, with "Popular" as the default.
        chips.addView(chip(OnlineSources.popularLabel(this, "Popular"), chip.equals("popular"), v -> {
            if (!chip.equals("popular")) { chip = "popular"; a.render(); }
        }));
        col.addView(chips);
        a.gap(col, 14);
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        col.addView(list, new LinearLayout.LayoutParams(-1, -2));
        // The chip value is the list key, and only the "latest" list shows group and chapter
        // subtitles.
        drawList(list, chip, chip.equals("latest"));
        a.gap(col, 10);
        col.addView(a.text(OnlineSources.note(a, "Manga data and images from MangaDex (mangadex.org). Every chapter credits its scanlation group. Support the official release when you can."), 11, a.MUTED, false));
    }

    // The featured carousel: a snap-paged row of covers where the one nearest
    // the centre is full size and neighbours shrink and fade, with a Read
    // button, the centred title and page dots below. Every action targets
    // whatever is centred.
    void drawFeatured(LinearLayout box) {
        // The box is rebuilt on each call: error with retry, spinner with a fetch, an empty
        // message, or the carousel.
        box.removeAllViews();
        if (featured == null) {
            if (featuredError != null) {
                box.addView(errorRow("Couldn't load featured manga. " + featuredError, () -> {
                    featuredError = null;
                    drawFeatured(box);
                }));
                return;
            }
            box.addView(loadingRow("Loading featured manga..."));
            int gen = generation;
            // The epoch is registered with OnlineSources, whose current() check later decides
            // whether the result is still wanted.
            OnlineSources.record(this, gen);
            List<String> languages = MangaStore.homeLanguages(a);
            // The spinner is added before the duplicate check, so a render during a fetch shows
            // loading without sending a second request.
            if (Boolean.TRUE.equals(loading.get("featured"))) return;
            loading.put("featured", true);
            work.execute(() -> {
                List<MangaDex.Manga> result = null;
                String err = null;
                try {
                    result = OnlineSources.featured(this, languages, gen);
                } catch (Exception e) {
                    err = e.getMessage();
                }
                List<MangaDex.Manga> finalResult = result;
                String finalErr = err;
                a.runOnUiThread(() -> {
                    // A result the source no longer wants is dropped before any state changes.
                    if (!OnlineSources.current(this, gen)) return;
                    loading.remove("featured");
                    featured = finalResult;
                    // A null result becomes an error, with a connection hint when the exception
                    // carried no message or none was thrown.
                    featuredError = finalResult == null ? (finalErr == null ? "Check your connection." : finalErr) : null;
                    // Scores for the featured titles are requested as soon as the list lands, so
                    // the meta line can show them.
                    if (finalResult != null) fetchRatings(finalResult);
                    if (gen != generation || !box.isAttachedToWindow()) return;
                    drawFeatured(box);
                });
            });
            return;
        }
        if (featured.isEmpty()) {
            box.addView(a.text("Nothing featured for this source yet.", 13, a.MUTED, false));
            return;
        }

        // Cards take 62% of the usable width, capped at 250dp, in a 2:3 frame.
        final int screenW = a.getResources().getDisplayMetrics().widthPixels;
        // At least 200dp of viewport. On a 1080px screen with 96px of horizontal padding at
        // density 3 the viewport is 984; 62% gives 610, under the 750px cap, so cards are 610 by
        // 915.
        final int viewport = Math.max(dp(200), screenW - a.contentPadH() - a.contentPadRight());
        final int cardW = (int) Math.min(viewport * 0.62f, dp(250));
        final int cardH = (int) (cardW * 1.5f);

        RecyclerView carousel = new RecyclerView(a);
        LinearLayoutManager lm = new LinearLayoutManager(a, RecyclerView.HORIZONTAL, false);
        carousel.setLayoutManager(lm);
        carousel.setClipToPadding(false);
        carousel.setOverScrollMode(View.OVER_SCROLL_NEVER);
        carousel.setHorizontalScrollBarEnabled(false);
        carousel.setContentDescription("Featured manga carousel");

        // Each card frame holds the cover at child 0, the shade at 1 and the title at 2;
        // onBindViewHolder reads them by these positions.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                FrameLayout cardFrame = new FrameLayout(a);
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(cardW, cardH);
                lp.setMargins(dp(4), 0, dp(4), 0);
                cardFrame.setLayoutParams(lp);
                cardFrame.setBackground(round(0xFF241D34, 18));
                cardFrame.setClipToOutline(true);
                ImageView cover = new ImageView(a);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cardFrame.addView(cover, new FrameLayout.LayoutParams(-1, -1));
                // Bottom fade so the title reads, without occluding the face.
                View shade = new View(a);
                shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0x00000000, 0x00000000, 0xD0100C18}));
                cardFrame.addView(shade, new FrameLayout.LayoutParams(-1, -1));
                TextView name = a.text("", 15, a.INK, true);
                name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setLineSpacing(0, 1f);
                name.setShadowLayer(4f, 0, 1f, 0xFF000000);
                name.setPadding(dp(12), 0, dp(12), dp(12));
                cardFrame.addView(name, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                return new RecyclerView.ViewHolder(cardFrame) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                MangaDex.Manga manga = featured.get(position);
                FrameLayout cardFrame = (FrameLayout) holder.itemView;
                // Carousel covers are requested at 512 px, twice the grid size.
                MangaImages.get().cover(manga.cover(512), (ImageView) cardFrame.getChildAt(0), 512);
                ((TextView) cardFrame.getChildAt(2)).setText(manga.title);
                cardFrame.setContentDescription(manga.title);
                // Tapping the centred card opens it; tapping a side card scrolls it to the centre
                // first.
                cardFrame.setOnClickListener(v -> {
                    if (centerIndex(carousel, lm) == holder.getAdapterPosition()) openDetails(manga, false);
                    else carousel.smoothScrollToPosition(holder.getAdapterPosition());
                });
            }
            @Override public int getItemCount() { return featured.size(); }
        };
        carousel.setAdapter(adapter);
        // The snap helper settles the nearest card at the centre when a fling ends.
        new LinearSnapHelper().attachToRecyclerView(carousel);
        box.addView(carousel, new LinearLayout.LayoutParams(-1, cardH));

        LinearLayout dots = new LinearLayout(a);
        dots.setGravity(Gravity.CENTER);
        dots.setPadding(0, dp(10), 0, dp(4));
        box.addView(dots, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout controls = new LinearLayout(a);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(dp(4), dp(6), dp(4), 0);
        TextView read = a.primary("Read", v -> {
            if (featuredIndex >= 0 && featuredIndex < featured.size()) openDetails(featured.get(featuredIndex), true);
        });
        read.setContentDescription("Read featured manga");
        read.setPadding(dp(26), dp(10), dp(26), dp(10));
        read.setBackground(round(a.LAV, 22));
        controls.addView(read, new LinearLayout.LayoutParams(-2, dp(46)));
        // Title and meta line of the centred card.
        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(14), 0, 0, 0);
        TextView name = a.text("", 17, a.INK, true);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        TextView meta = a.text("", 12, a.MUTED, false);
        meta.setSingleLine(true); meta.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);
        info.addView(meta);
        controls.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(controls);

        // One update runs both when scrolling goes idle and after a re-layout.
        Runnable update = () -> updateFeaturedCenter(carousel, lm, name, meta, dots);
        // Scaling follows every scroll; the focused identity updates once the
        // snap settles.
        carousel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView view, int dx, int dy) {
                scaleChildren(carousel);
            }
            @Override public void onScrollStateChanged(RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    update.run();
            }
        });
        // Pad each end by half the leftover width so the first and last cards
        // can centre, then restore the focused card and refresh the scaling.
        carousel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // For a 1000px carousel with 610px cards at density 3: (1000 − 610) / 2 − 12 = 183px
            // per side, which with the 12px card margin puts the first card's centre at 183 + 12 +
            // 305 = 500, the middle.
            int pad = Math.max(0, (r - l - cardW) / 2 - dp(4));
            // Padding is only set when it changes; setPadding lays the view out again, so this
            // guard keeps the listener from looping.
            if (carousel.getPaddingLeft() != pad) {
                carousel.setPadding(pad, 0, pad, 0);
                // The first post lets the new padding lay out before scrolling back to the focused
                // card, clamped to the last index; the second lets that scroll lay out before
                // scaling and reading the centre.
                carousel.post(() -> {
                    lm.scrollToPositionWithOffset(Math.min(featuredIndex, featured.size() - 1), 0);
                    carousel.post(() -> { scaleChildren(carousel); update.run(); });
                });
            }
        });
    }

    // Moves the focus to the centred card and refreshes its title, meta line
    // and page dots.
    private void updateFeaturedCenter(RecyclerView carousel, LinearLayoutManager lm, TextView name, TextView meta, LinearLayout dots) {
        // With no children laid out the centre is -1, and the previous focus and labels stay.
        int center = centerIndex(carousel, lm);
        if (center < 0) return;
        featuredIndex = center;
        MangaDex.Manga manga = featured.get(center);
        name.setText(manga.title);
        Double score = ratings.get(manga.id);
        // A score of 7.91 with status "ongoing" and year "2019" gives "★ 7.9  ·  Ongoing · 2019";
        // with none of the three the line reads "MangaDex".
        String desc = (score != null && score >= 0 ? String.format(Locale.ROOT, "★ %.1f  ·  ", score) : "")
                + (manga.status.isEmpty() ? "" : cap(manga.status)) + (manga.year.isEmpty() ? "" : " · " + manga.year);
        meta.setText(desc.isEmpty() ? "MangaDex" : desc);
        // The dots are rebuilt on each update: the active one is an 18×7dp accent pill, the rest
        // 7×7dp.
        dots.removeAllViews();
        for (int i = 0; i < featured.size(); i++) {
            View pip = new View(a);
            boolean active = i == center;
            pip.setBackground(round(active ? a.LAV : 0x5AC8BEDC, 4));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(active ? 18 : 7), dp(7));
            lp.setMargins(dp(3), 0, dp(3), 0);
            dots.addView(pip, lp);
        }
    }

    // Bridge for MangaSectionRunnable: the featured carousel's update lambda.
    static void updateFeaturedCenterOf(MangaSection s, RecyclerView carousel, LinearLayoutManager lm, TextView name, TextView meta, LinearLayout dots) {
        s.updateFeaturedCenter(carousel, lm, name, meta, dots);
    }

    static int centerIndex(RecyclerView carousel, LinearLayoutManager lm) {
        // Picks the child whose horizontal centre is nearest the carousel's middle and returns its
        // adapter position; ties keep the first child, and no children gives -1.
        int mid = carousel.getWidth() / 2;
        int best = -1, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View v = carousel.getChildAt(i);
            int c = (v.getLeft() + v.getRight()) / 2;
            int dist = Math.abs(c - mid);
            if (dist < bestDist) { bestDist = dist; best = carousel.getChildAdapterPosition(v); }
        }
        return best;
    }

    // Shrinks and fades the cards by their distance from the centre.
    static void scaleChildren(RecyclerView carousel) {
        int mid = carousel.getWidth() / 2;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View v = carousel.getChildAt(i);
            // Distance is measured in card widths and capped at one. A card one full width from
            // the middle scales to 0.84 with alpha 0.65; half a width gives 0.92 and 0.825.
            float dist = Math.abs((v.getLeft() + v.getRight()) / 2.0f - mid) / Math.max(1f, v.getWidth());
            float s = 1f - Math.min(1f, dist) * 0.16f;
            v.setScaleX(s); v.setScaleY(s);
            v.setAlpha(1f - Math.min(1f, dist) * 0.35f);
        }
    }

    void drawList(LinearLayout box, String key, boolean opdsDates) {
        // States in order: a page with items draws a grid; otherwise an error shows a retry, an
        // empty loaded page a message, and no page a spinner with a fetch.
        box.removeAllViews();
        MangaDex.Page page = pages.get(key);
        if (page == null || page.items.isEmpty()) {
            String error = errors.get(key);
            if (error != null) {
                box.addView(errorRow((key.startsWith("search:") ? "Search failed. " : "Couldn't load manga. ") + error, () -> {
                    errors.remove(key);
                    drawList(box, key, opdsDates);
                }));
                return;
            }
            if (page != null) {
                box.addView(a.text(key.startsWith("search:")
                        ? "No manga found for “" + query + "”." : "Nothing here yet.", 14, a.MUTED, false));
                return;
            }
            // fetch ignores the call if this key is already loading, so a render during a fetch
            // only shows the spinner.
            box.addView(loadingRow(key.startsWith("search:") ? "Searching selected source..." : "Loading manga..."));
            fetch(box, key, opdsDates, 0);
            return;
        }
        // Scores are requested right after the grid is built, so its badges are already registered
        // when results land.
        grid(box, page.items, opdsDates);
        fetchRatings(page.items);
        // Lists stop at 1000 items; sources with a known total also stop there.
        boolean hasMore = key.equals("latest") ? page.items.size() < 1000
                : page.items.size() < page.total && page.items.size() < 1000;
        // The active source has the final say on whether more pages exist.
        boolean extra = hasMore && OnlineSources.more(this, key, page);
        moreBtn = null;
        // "latest" with 300 items can still grow; a list with 1000 items of 1500 stops; a list
        // with 80 items and a total of 80 stops.
        if (!extra) return;

        // A load-more already in flight shows a spinner where the button would be.
        if (Boolean.TRUE.equals(loading.get(key))) {
            moreBtn = null;
            box.addView(loadingRow("Loading more manga..."));
            return;
        }

        TextView more = a.button("Load more", null);
        // The button is swapped for a spinner at once; the fetch callback then redraws the whole
        // list.
        more.setOnClickListener(v -> {
            more.setEnabled(false);
            more.setText("Loading...");
            box.removeView(more);
            box.addView(loadingRow("Loading more manga..."));
            // "latest" at offset 200 asks for 300 next; other lists continue from their item
            // count, e.g. 100 items asks from 100. When the home source is handled by
            // OnlineSources, every list steps by offset plus 100.
            int nextOffset = key.equals("latest") ? page.offset + 100 : page.items.size();
            fetch(box, key, opdsDates, OnlineSources.source(MangaStore.homeSource(a).id)
                    ? page.offset + 100 : nextOffset);
        });
        box.addView(more, new LinearLayout.LayoutParams(-1, dp(48)));
        moreBtn = more;
        // Posted so the check runs after the new views are laid out.
        box.post(() -> checkAutoMore());
    }

    void attachSubDock(FrameLayout overlay, View host, boolean showGap) {
    }

    void detachSubDock() {
        detachSubDock(false);
    }

    boolean onBack() {
        // Any page other than home goes back to home and consumes the event; on home the event is
        // left to the activity.
        if (!page.equals("home")) {
            page = "home";
            a.render();
            return true;
        }
        return false;
    }

    void fetch(LinearLayout box, String key, boolean opdsDates, int offset) {
        // The key is marked before the work starts, so later calls for it return at once until the
        // callback clears it.
        if (Boolean.TRUE.equals(loading.get(key))) return;
        loading.put(key, true);
        int gen = generation;
        OnlineSources.record(this, gen);
        // Searches use the general language set, other lists the home language set.
        List<String> languages = key.startsWith("search:") ? MangaStore.languages(a)
                : MangaStore.homeLanguages(a);
        work.execute(() -> {
            MangaDex.Page result = null;
            String err = null;
            try {
                result = OnlineSources.catalog(this, key, languages, offset, gen);
            } catch (Exception ex) {
                err = ex.getMessage() == null ? "Check your connection." : ex.getMessage();
            }
            final MangaDex.Page finalResult = result;
            final String finalErr = err;
            a.runOnUiThread(() -> {
                if (!OnlineSources.current(this, gen)) return;   // home / source moved away
                loading.remove(key);
                if (finalResult != null) {
                    moreFailed = false;
                    MangaDex.Page existing = pages.get(key);
                    // Later pages merge into the stored page, skipping ids already present: 100
                    // stored items plus a page of 100 with 3 repeats leaves 197. Offset and total
                    // then follow the newest page.
                    if (existing != null && offset > 0) {
                        Set<String> seen = new HashSet<>();
                        for (MangaDex.Manga item : existing.items) seen.add(item.id);
                        for (MangaDex.Manga item : finalResult.items)
                            if (seen.add(item.id)) existing.items.add(item);
                        existing.offset = offset; existing.total = finalResult.total;
                    } else pages.put(key, finalResult);
                } else {
                    // A failed "load more" keeps the existing page and its way
                    // forward; only a first-page failure owns the error slot.
                    if (offset == 0) errors.put(key, finalErr);
                    else {
                        // The flag and a short toast report the failure while the list keeps its
                        // items and its Load more button.
                        moreFailed = true;
                        Toast.makeText(a, "Couldn't load more: " + finalErr, Toast.LENGTH_SHORT).show();
                    }
                }
                // Only the current render epoch may repaint the list.
                if (gen != generation || !box.isAttachedToWindow()) return;
                drawList(box, key, opdsDates);
            });
        });
    }

    void search(LinearLayout col) {
        // The search page: a Back button, the bar prefilled with the query, the language line, and
        // results under the key "search:" plus the query.
        LinearLayout topRow = new LinearLayout(a);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.addView(a.button("Back", v -> {
            page = "home";
            a.render();
        }), new LinearLayout.LayoutParams(-2, dp(48)));
        col.addView(topRow);
        a.gap(col, 12);
        col.addView(searchBar(query), new LinearLayout.LayoutParams(-1, dp(50)));
        a.gap(col, 10);
        List<String> codes = MangaStore.languages(a);
        col.addView(a.text("Results from MangaDex · " + TextUtils.join(", ", langNames(codes)), 12, a.MUTED, false));
        a.gap(col, 14);
        LinearLayout results = new LinearLayout(a);
        results.setOrientation(LinearLayout.VERTICAL);
        col.addView(results, new LinearLayout.LayoutParams(-1, -2));
        drawList(results, "search:" + query, false);
    }

    static List<String> langNames(List<String> codes) {
        List<String> out = new ArrayList<>();
        // "en" and "hi" get English names; any other code is shown as it is.
        for (String c : codes) out.add(c.equals("en") ? "English" : c.equals("hi") ? "Hindi" : c);
        return out;
    }

    // Letter tile standing in for a source logo; disabled sources are dimmed.
    View badge(MangaStore.Source source, int sizeDp, boolean disabled) {
        // Tiles larger than 50dp get 18sp letters, others 15sp. The corner radius is 30% of the
        // size, so a 58dp tile is rounded at 17.4dp.
        TextView letter = a.text(source.badge, sizeDp > 50 ? 18 : 15, 0xFFFFFFFF, true);
        letter.setGravity(Gravity.CENTER);
        letter.setLineSpacing(0, 1f);
        GradientDrawable tone = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{source.color, darker(source.color)});
        tone.setCornerRadius(dp(sizeDp * 0.3f));
        letter.setBackground(tone);
        letter.setAlpha(disabled ? 0.4f : 1f);
        return letter;
    }

    static int darker(int color) {
        // Scales red, green and blue separately, so (200, 100, 100) becomes (110, 50, 70); alpha
        // is dropped and the result is opaque.
        return Color.rgb((int) (Color.red(color) * 0.55f),
                (int) (Color.green(color) * 0.5f),
                (int) (Color.blue(color) * 0.7f));
    }

    void sources(LinearLayout col) {
        // Walks the source list twice: once for the logo row and once for the detailed rows,
        // followed by the add button and the reading settings.
        col.addView(title("Sources"));
        col.addView(a.text("Choose which source feeds Manga Home. Test sources are not rights-verified.", 13, a.MUTED, false));
        a.gap(col, 16);

        // Logo row: tapping an in-app source makes it feed Home.
        HorizontalScrollView logoScroll = new HorizontalScrollView(a);
        logoScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout logoRow = new LinearLayout(a);
        for (MangaStore.Source source : MangaStore.all(a)) {
            LinearLayout tile = new LinearLayout(a);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            boolean enabled = MangaStore.enabled(a, source);
            boolean isHome = source.id.equals(MangaStore.homeSource(a).id);
            // A padded frame keeps every tile the same size while a ring in the
            // accent colour marks Home.
            FrameLayout marked = new FrameLayout(a);
            marked.setPadding(dp(3), dp(3), dp(3), dp(3));
            if (isHome) {
                GradientDrawable ring = new GradientDrawable();
                ring.setCornerRadius(dp(20));
                ring.setStroke(dp(2), a.LAV);
                marked.setBackground(ring);
            }
            marked.addView(badge(source, 58, !enabled), new FrameLayout.LayoutParams(dp(58), dp(58)));
            tile.addView(marked, new LinearLayout.LayoutParams(dp(64), dp(64)));
            // A non-OPDS source with the "M+" badge gets a fixed caption; all others drop the
            // "MangaDex · " prefix from their name.
            String mark = source.badge.equals("M+") && !source.opds ? "MANGA Plus"
                    : source.name.replace("MangaDex · ", "");
            TextView caption = a.text(mark, 11, isHome ? a.LAV : a.MUTED, isHome);
            caption.setGravity(Gravity.CENTER);
            caption.setSingleLine(true);
            tile.addView(caption, new LinearLayout.LayoutParams(dp(78), -2));
            tile.setContentDescription(source.name);
            // An in-app source becomes Home whether or not its switch is on; a web-only source
            // opens in the browser.
            tile.setOnClickListener(v -> {
                if (source.inApp()) {
                    MangaStore.setHomeSource(a, source);
                    a.render();
                } else openExternal(source);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(10);
            logoRow.addView(tile, lp);
        }
        logoScroll.addView(logoRow);
        col.addView(logoScroll);
        a.gap(col, 18);
        col.addView(a.text("Connected sources", 14, a.MUTED, true));
        a.gap(col, 8);
        for (MangaStore.Source source : MangaStore.all(a)) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(12), dp(10), dp(12));
            row.setBackground(round(0x2E7868A0, 16));

            boolean enabled = MangaStore.enabled(a, source);
            // Only in-app sources can feed Home, so a web-only source never shows the Home tag
            // here.
            boolean home = source.inApp() && source.id.equals(MangaStore.homeSource(a).id);
            // In the list only disabled in-app sources are dimmed, while the logo row dims any
            // disabled source.
            View logo = badge(source, 44, !enabled && source.inApp());
            row.addView(logo, new LinearLayout.LayoutParams(dp(44), dp(44)));

            LinearLayout labels = new LinearLayout(a);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(dp(12), 0, dp(8), 0);
            LinearLayout nameRow = new LinearLayout(a);
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = a.text(source.name, 15, a.INK, true);
            name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
            nameRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            labels.addView(nameRow);
            labels.addView(a.text(source.detail, 11, a.MUTED, false));
            if (home) {
                TextView here = a.text("Feeds Home", 10, 0xFF15131E, true);
                here.setPadding(dp(8), dp(2), dp(8), dp(2));
                here.setBackground(round(a.LAV, 8));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.topMargin = dp(5);
                labels.addView(here, lp);
            } else if (source.inApp() && enabled) {
                TextView hint = a.text("Tap to feed Home", 10, a.LAV, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.topMargin = dp(4);
                labels.addView(hint, lp);
            }
            row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));

            // Only OPDS sources can be removed; removing one also clears the breadcrumb stack so
            // the next OPDS home starts from a root.
            if (source.opds) {
                TextView removeSource = a.text("✕", 15, a.MUTED, false);
                removeSource.setGravity(Gravity.CENTER);
                removeSource.setContentDescription("Remove " + source.name);
                removeSource.setOnClickListener(v -> new AccentDialogBuilder(a).setTitle("Remove source?").setMessage(source.name + "\n" + source.url)
                        .setNegativeButton("Cancel", null).setPositiveButton("Remove", (d, w) -> {
                            MangaStore.removeCustom(a, source);
                            opdsStack.clear(); a.render();
                        }).show());
                row.addView(removeSource, new LinearLayout.LayoutParams(dp(36), dp(36)));
            }

            if (source.inApp()) {
                Switch toggle = new Switch(a);
                toggle.setChecked(enabled);
                toggle.setContentDescription("Enable " + source.name);
                // Turning off the last enabled in-app source is reverted. setChecked(true) fires
                // this listener again with checked true, which saves the source as enabled and
                // renders.
                toggle.setOnCheckedChangeListener((button, checked) -> {
                    // Never allow zero usable reading sources.
                    if (!checked && countEnabledInApp() <= 1) {
                        button.setChecked(true);
                        Toast.makeText(a, "Keep at least one reading source on", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MangaStore.setEnabled(a, source, checked);
                    a.render();
                });
                row.addView(toggle);
                // Tapping the row makes that source Home.
                row.setOnClickListener(v -> { MangaStore.setHomeSource(a, source); a.render(); });
            } else {
                TextView open = a.text("Open ↗", 13, a.LAV, true);
                open.setPadding(dp(10), dp(10), dp(6), dp(10));
                row.addView(open);
                row.setOnClickListener(v -> openExternal(source));
            }
            row.setContentDescription(source.name + (home ? ", feeds Home" : ""));
            col.addView(row, new LinearLayout.LayoutParams(-1, -2));
            a.gap(col, 10);
        }
        TextView addSource = a.text("+  Add source", 15, a.LAV, true);
        addSource.setGravity(Gravity.CENTER); addSource.setPadding(dp(12), dp(14), dp(12), dp(14));
        GradientDrawable dashed = new GradientDrawable(); dashed.setCornerRadius(dp(16));
        dashed.setStroke(dp(1), 0x78D6B4FF); dashed.setColor(0x18D6B4FF);
        addSource.setBackground(dashed);
        addSource.setContentDescription("Add source"); addSource.setOnClickListener(v -> addSourceDialog());
        col.addView(addSource, new LinearLayout.LayoutParams(-1, -2));
        a.gap(col, 6);
        col.addView(a.text("Add your own library in the open OPDS format (Komga, Kavita, Calibre-web and other self-hosted servers).", 11, a.MUTED, false));
        a.gap(col, 10);
        col.addView(a.text("Reading", 14, a.MUTED, true));
        a.gap(col, 8);
        // The data saver applies to every reading source.
        LinearLayout dataRow = new LinearLayout(a);
        dataRow.setGravity(Gravity.CENTER_VERTICAL);
        dataRow.setPadding(dp(14), dp(10), dp(10), dp(10));
        dataRow.setBackground(round(0x2E7868A0, 16));
        LinearLayout dataCopy = new LinearLayout(a);
        dataCopy.setOrientation(LinearLayout.VERTICAL);
        dataCopy.addView(a.text("Data saver pages", 15, a.INK, true));
        dataCopy.addView(a.text("Smaller, compressed images. Faster on mobile data.", 11, a.MUTED, false));
        dataRow.addView(dataCopy, new LinearLayout.LayoutParams(0, -2, 1));
        Switch dataSaver = new Switch(a);
        dataSaver.setChecked(MangaStore.dataSaver(a));
        dataSaver.setContentDescription("Data saver pages");
        // The data saver choice is saved at once without rendering again.
        dataSaver.setOnCheckedChangeListener((b, on) -> MangaStore.setDataSaver(a, on));
        dataRow.addView(dataSaver);
        col.addView(dataRow, new LinearLayout.LayoutParams(-1, -2));
        a.gap(col, 10);
        // MangaDex content rating ceiling.
        LinearLayout ratingBox = new LinearLayout(a);
        ratingBox.setOrientation(LinearLayout.VERTICAL);
        ratingBox.setPadding(dp(14), dp(12), dp(10), dp(12));
        ratingBox.setBackground(round(0x2E7868A0, 16));
        ratingBox.addView(a.text("Content filter (MangaDex)", 15, a.INK, true));
        ratingBox.addView(a.text("Pornographic titles are never shown.", 11, a.MUTED, false));
        LinearLayout ratingChips = new LinearLayout(a);
        ratingChips.setPadding(0, dp(8), 0, 0);
        // The current level marks one of three chips as selected.
        String level = MangaStore.contentLevel(a);
        String[][] options = {{"safe", "Safe only"}, {"suggestive", "+ Suggestive"}, {"erotica", "+ Erotica 18+"}};
        for (String[] option : options) {
            View chip = chip(option[1], level.equals(option[0]), v -> {
                // The 18+ level needs confirmation in a dialog; the other two levels apply as soon
                // as they are tapped.
                if (option[0].equals("erotica")) {
                    new AccentDialogBuilder(a).setTitle("Show 18+ erotica?")
                            .setMessage("Adds MangaDex titles rated erotica to Home, search and lists. Only turn this on if you are 18 or older.")
                            .setNegativeButton("Cancel", null).setPositiveButton("I'm 18+", (d2, w) -> {
                                MangaStore.setContentLevel(a, "erotica"); a.render(); })
                            .show();
                    return;
                }
                MangaStore.setContentLevel(a, option[0]); a.render();
            });
            ((TextView) chip).setTextSize(12);
            chip.setPadding(dp(10), dp(6), dp(10), dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(6);
            ratingChips.addView(chip, lp);
        }
        HorizontalScrollView ratingScroll = new HorizontalScrollView(a);
        ratingScroll.setHorizontalScrollBarEnabled(false);
        ratingScroll.addView(ratingChips);
        ratingBox.addView(ratingScroll);
        col.addView(ratingBox, new LinearLayout.LayoutParams(-1, -2));
        a.gap(col, 10);

        LinearLayout readerBox = new LinearLayout(a);
        readerBox.setOrientation(LinearLayout.VERTICAL);
        readerBox.setPadding(dp(14), dp(12), dp(10), dp(12));
        readerBox.setBackground(round(0x2E7868A0, 16));
        readerBox.addView(a.text("Default reader", 15, a.INK, true));
        readerBox.addView(a.text("Pinch or double-tap to zoom in any mode.", 11, a.MUTED, false));
        LinearLayout modeRow = new LinearLayout(a);
        modeRow.setPadding(0, dp(8), 0, 0);
        // The current reader mode marks one of three chips; tapping one saves it and renders.
        String current = MangaStore.readerMode(a);
        String[][] modes = {{"vertical", "Vertical"}, {"paged", "Paged L→R"}, {"rtl", "Paged R→L"}};
        for (String[] m : modes) {
            View chip = chip(m[1], current.equals(m[0]), v -> {
                MangaStore.setReaderMode(a, m[0]); a.render();
            });
            ((TextView) chip).setTextSize(12);
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(8);
            modeRow.addView(chip, lp);
        }
        readerBox.addView(modeRow);
        col.addView(readerBox, new LinearLayout.LayoutParams(-1, -2));

        a.gap(col, 16);
        col.addView(a.text("MangaDex chapter downloads are free for personal use. Use the chapter arrow for Original quality. MangaKatana and WeebCentral remain online-only, not rights-verified. Support official releases. MANGA Plus opens its official site inside Yoru.", 11, a.MUTED, false));
    }

    int countEnabledInApp() {
        // Counts sources that are both in-app and enabled; the switch listener uses it to keep at
        // least one on.
        int count = 0;
        for (MangaStore.Source source : MangaStore.all(a))
            if (source.inApp() && MangaStore.enabled(a, source)) count++;
        return count;
    }

    // Opens a web-only source in the in-app browser.
    void openExternal(MangaStore.Source source) {
        try { WebViewActivity.open(a, source.url, source.name, a.LAV); }
        catch (Exception ex) { Toast.makeText(a, "Couldn't open " + source.url, Toast.LENGTH_SHORT).show(); }
    }

    void saved(LinearLayout col) {
        // Two sections: up to 20 Continue reading cards in a horizontal row, then the bookmark
        // grid.
        col.addView(title("Saved"));
        col.addView(a.text("Bookmarks and reading progress stay on this phone.", 13, a.MUTED, false));
        a.gap(col, 16);

        List<JSONObject> continues = MangaStore.continueList(a);
        col.addView(a.text("Continue reading", 16, a.INK, true));
        a.gap(col, 10);
        if (continues.isEmpty()) {
            col.addView(a.text("Open any chapter and your place is saved here.", 13, a.MUTED, false));
        } else {
            HorizontalScrollView scroll = new HorizontalScrollView(a);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(a);
            // Each of at most 20 cards, 260×118dp, is followed by a 10dp spacer.
            for (int i = 0; i < Math.min(20, continues.size()); i++) {
                row.addView(continueCard(continues.get(i)), new LinearLayout.LayoutParams(dp(260), dp(118)));
                row.addView(new View(a), new LinearLayout.LayoutParams(dp(10), 1));
            }
            scroll.addView(row);
            col.addView(scroll);
        }

        a.gap(col, 22);
        JSONArray saved = MangaStore.saved(a);
        LinearLayout heading = new LinearLayout(a);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(a.text("Bookmarks", 16, a.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        // One bookmark reads "1 title", any other count "N titles".
        heading.addView(a.text(saved.length() + (saved.length() == 1 ? " title" : " titles"), 12, a.MUTED, false));
        col.addView(heading);
        a.gap(col, 10);
        if (saved.length() == 0) {
            col.addView(a.text("Tap the bookmark on any manga to save it here.", 13, a.MUTED, false));
            return;
        }
        List<MangaDex.Manga> mangas = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject saved_manga = saved.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the grid can hold fewer cards than
            // the count in the heading.
            if (saved_manga != null) mangas.add(MangaDex.Manga.fromJson(saved_manga));
        }
        LinearLayout savedGrid = new LinearLayout(a);
        savedGrid.setOrientation(LinearLayout.VERTICAL);
        col.addView(savedGrid);
        grid(savedGrid, mangas, false);
        // Long-press a bookmark to remove it.
        for (int r = 0; r < savedGrid.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) savedGrid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                int index = r * 3 + c;
                if (index >= mangas.size()) break;
                MangaDex.Manga manga = mangas.get(index);
                row.getChildAt(c).setOnLongClickListener(v -> {
                    new AccentDialogBuilder(a).setTitle("Remove bookmark?").setMessage(manga.title)
                            .setNegativeButton("Cancel", null).setPositiveButton("Remove", (d, w) -> {
                                MangaStore.setSaved(a, manga, false); a.render();
                            }).show();
                    return true;
                });
            }
        }
        // Scores for the bookmarks are requested after their badges are registered by the grid.
        fetchRatings(mangas);
    }

    View continueCard(JSONObject progress) {
        // Built from one stored progress object, which serves both as the manga description and as
        // the reading position.
        LinearLayout card = new LinearLayout(a);
        card.setPadding(dp(10), dp(10), dp(12), dp(10));
        card.setBackground(round(0x387868A0, 16));
        ImageView cover = new ImageView(a);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(round(0xFF241D34, 10));
        cover.setClipToOutline(true);
        MangaDex.Manga manga = MangaDex.Manga.fromJson(progress);
        MangaImages.get().cover(manga.cover(256), cover, 256);
        card.addView(cover, new LinearLayout.LayoutParams(dp(66), -1));

        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(12), 0, 0, 0);
        TextView name = a.text(manga.title, 14, a.INK, true);
        name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setLineSpacing(0, 1f);
        text.addView(name);
        // The stored page is zero-based and shown one-based: page 0 of 24 reads "page 1/24". A
        // total of 0 leaves out "/total".
        int pageNumber = progress.optInt("page") + 1;
        int total = progress.optInt("total");
        TextView position = a.text(progress.optString("chapter") + " · page " + pageNumber
                + (total > 0 ? "/" + total : ""), 12, a.LAV, false);
        position.setSingleLine(true); text.addView(position);
        TextView groups = a.text(MangaDex.shortGroups(progress.optString("group")), 11, a.MUTED, false);
        groups.setSingleLine(true); groups.setEllipsize(TextUtils.TruncateAt.END); text.addView(groups);
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        // A zero total gives a maximum of 1, so the bar shows full rather than dividing by zero.
        bar.setMax(Math.max(1, total)); bar.setProgress(pageNumber);
        bar.setProgressTintList(ColorStateList.valueOf(a.LAV));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, dp(4));
        barLp.topMargin = dp(6); text.addView(bar, barLp);
        card.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
        card.setContentDescription("Continue " + manga.title + ", " + progress.optString("chapter"));
        card.setOnClickListener(v -> {
            Intent intent = new Intent(a, MangaReaderActivity.class);
            intent.putExtra("manga", manga.toJson().toString());
            intent.putExtra("chapterId", progress.optString("chapterId"));
            // The stored chapter label loses its "Ch. " prefix and "Oneshot" word, e.g. "Ch. 12"
            // becomes "12".
            intent.putExtra("chapter", progress.optString("chapter").replace("Ch. ", "").replace("Oneshot", ""));
            intent.putExtra("chapterTitle", progress.optString("chapterTitle"));
            intent.putExtra("group", progress.optString("group"));
            intent.putExtra("lang", progress.optString("lang"));
            intent.putExtra("page", progress.optInt("page"));
            intent.putExtra("pse", progress.optString("pse"));
            intent.putExtra("pages", progress.optInt("pages"));
            if (manga.opds()) {
                // OPDS entries carry no chapter number.
                intent.putExtra("chapter", "");
            }
            intent.putExtra("accent214", a.LAV);
            a.startActivity(intent);
        });
        // Long-press asks before removing the progress entry, then renders so the card disappears.
        card.setOnLongClickListener(v -> {
            new AccentDialogBuilder(a).setTitle("Remove from Continue reading?").setMessage(manga.title)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove", (d, w) -> {
                        MangaStore.removeProgress(a, manga.id);
                        a.render();
                    }).show();
            return true;
        });
        return card;
    }

    // Sub dock body: a rounded top with concave fillets (14dp) easing out to
    // the bottom edge, which overlaps the pane below by `overlap`. With a
    // glass pane the pane draws the shape; otherwise it is painted directly.
    final class SubDock extends LinearLayout {
        /**
         * The Y position the dock rests at. Sinks move below it, rises return to it, and
         * clipAtDockEdge measures from it.
         */
        float restY;
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint line = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Path path = new android.graphics.Path();
        final android.graphics.Path edge = new android.graphics.Path();
        /**
         * Width of the concave fillet on each side, also used as the side padding.
         */
        final int fillet = dp(14);
        final FrostBackdrop.Pane glass;
        // How far the body's bottom overlaps the pane below it.
        final float overlap;
        /**
         * With a glass pane the pane becomes the background and later receives the shape; without
         * one, onDraw fills the path with the given colour.
         */
        SubDock(android.content.Context context, FrostBackdrop.Pane glassPane, int fill, float overlap) {
            super(context);
            this.glass = glassPane;
            this.overlap = overlap;
            setOrientation(LinearLayout.VERTICAL);
            // A LinearLayout skips onDraw by default; this makes the direct path fill run.
            setWillNotDraw(false);
            // Vertical room for the content plus the overlap.
            setPadding(fillet, dp(8), fillet, dp(6) + Math.round(overlap));
            paint.setColor(fill);
            // No elevation, so no platform shadow is drawn around the custom shape.
            setElevation(0f);
            if (glassPane != null) setBackground(glassPane);
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            int f = fillet;
            float top = h - overlap;          // bottom of the body, above the overlap
            // Top radius up to 20dp, capped so it never exceeds the ledge width.
            float r = Math.min(dp(20), (w - f - f) / 2f);
            // Body path with concave side notches eased at the baseline.
            path.reset();
            // The outline starts at the bottom-left (0, top), curves in to the fillet column x =
            // f, rises to r, arcs 180° across the top between f and w − f, comes down the right
            // side and curves out to (w, top). With w = 300, f = 42: r = min(60, 108) = 60.
            path.moveTo(0, top);
            // Cubic control points sit 0.55 fillet widths in, which eases each side out to the
            // baseline.
            float curve = f * 0.55f;
            path.cubicTo(curve, top, f, top - f * 0.45f, f, top - f);
            path.lineTo(f, r);
            path.arcTo(new android.graphics.RectF(f, 0, w - f, r * 2), 180, 180);
            path.lineTo(w - f, top - f);
            path.cubicTo(w - f, top - f * 0.45f, w - curve, top, w, top);
            path.close();
            // Rim line inset by half the overlap.
            float inset = overlap / 2f;
            // The rim is left open rather than closed and is pushed outward by half the overlap,
            // e.g. an overlap of 6 puts it 3px outside the body.
            edge.reset();
            edge.moveTo(-inset, top + inset);
            edge.cubicTo(curve, top + inset, f + inset, top - f * 0.45f, f + inset, top - f);
            edge.lineTo(f + inset, r);
            edge.arcTo(new android.graphics.RectF(f + inset, inset, w - f - inset, r * 2 - inset), 180, 180);
            edge.lineTo(w - f - inset, top - f);
            edge.cubicTo(w - f - inset, top - f * 0.45f, w - curve, top + inset, w + inset, top + inset);
            // The pane gets copies, so resetting these paths on the next size change cannot alter
            // what it holds until it is handed new ones.
            if (glass != null) { glass.shape = new android.graphics.Path(path); glass.edge = new android.graphics.Path(edge); glass.invalidateSelf(); }
        }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            if (glass == null) canvas.drawPath(path, paint);   // no glass pane: paint the body directly
            super.onDraw(canvas);
        }
    }

    // Time left on the running tab fade, or 0.
    long tabFadeLeft() {
        // A 300 ms fade that has played 120 ms leaves 180; no animator, or one that is not
        // running, leaves 0.
        ValueAnimator tab = a.tabAnimator;
        return (tab != null && tab.isRunning())
                ? Math.max(0, tab.getDuration() - tab.getCurrentPlayTime()) : 0;
    }

    // Clips the dock at its resting bottom edge while it slides below it,
    // scale-aware, with 10% side overflow so the rounded edges stay intact.
    static void clipAtDockEdge(View view) {
        // Only SubDock views are clipped, and not before they have a size.
        if (!(view instanceof SubDock)) return;
        SubDock dock = (SubDock) view;
        int w = dock.getWidth();
        int h = dock.getHeight();
        if (w <= 0 || h <= 0) return;
        float scale = Math.max(0.01f, dock.getScaleY());
        // With h = 200, restY = 1000, Y = 1080 and scale 0.97: 80 / 0.97 ≈ 82.5, so 118 local
        // pixels stay visible. At rest the whole height shows, and the result is kept between 0
        // and h.
        int visible = Math.round(h - (dock.getY() - dock.restY) / scale);
        int side = Math.round(w * 0.1f);
        dock.setClipBounds(new Rect(-side, -side, w + side, Math.max(0, Math.min(h, visible))));
    }

    // Sinks a visible dock for leaving the page; returns how long that takes.
    long sinkForLeave() {
        // Returns 0 with nothing to animate: no SubDock, no size, already hidden by scrolling,
        // invisible and not rising, or animators turned off system-wide. Otherwise the dock sinks
        // for 140 ms.
        if (!(subDock instanceof SubDock)) return 0;
        SubDock dock = (SubDock) subDock;
        if (dock.getWidth() <= 0 || dock.getHeight() <= 0) return 0;
        if (dockScrollHidden) return 0;
        if (dock.getVisibility() != View.VISIBLE && !dockRising) return 0;
        if (!ValueAnimator.areAnimatorsEnabled()) return 0;
        dockOnScreen = false;
        sinkFromScroll(dock, DOCK_LEAVE_MS);
        return DOCK_LEAVE_MS;
    }

    void sinkFromScroll(SubDock dock) {
        sinkFromScroll(dock, DOCK_SINK_MS);
    }

    void sinkFromScroll(SubDock dock, long duration) {
        // Only a laid-out dock that is visible or still rising can sink.
        if (dock.getWidth() <= 0 || dock.getHeight() <= 0
                || (dock.getVisibility() != View.VISIBLE && !dockRising)) return;
        dockScrollHidden = true;
        dockScrollAnimating = true;
        dock.animate().cancel();
        dockRising = false;
        // The pane's gap closes as the dock starts to sink.
        if (joinedPane != null) joinedPane.setGap(-1f, -1f);
        dock.setPivotX(dock.getWidth() / 2f);
        // A bottom-centre pivot keeps the shrinking dock anchored to its lower edge.
        dock.setPivotY(dock.getHeight());
        // The target is restY plus the dock's height, fully below its rest line, with the clip
        // redrawn on every frame.
        dock.animate().y(dock.restY + dock.getHeight()).alpha(DOCK_MIN_ALPHA)
                .scaleX(DOCK_MIN_SCALE).scaleY(DOCK_MIN_SCALE).setDuration(duration)
                .setInterpolator(new AccelerateInterpolator(1.6f))
                .setUpdateListener(animator -> clipAtDockEdge(dock))
                .withEndAction(() -> {
                    dockScrollAnimating = false;
                    // The dock becomes invisible only if it is still hidden and still the current
                    // dock; a rise started in the meantime clears dockScrollHidden and keeps it
                    // shown.
                    if (dockScrollHidden && subDock == dock) dock.setVisibility(View.INVISIBLE);
                }).start();
    }

    void riseFromScroll(SubDock dock) {
        // A dock without a size only clears the hidden flag and waits for placement.
        if (dock.getWidth() <= 0 || dock.getHeight() <= 0) {
            dockScrollHidden = false;
            return;
        }
        dockScrollHidden = false;
        dockScrollAnimating = true;
        dock.animate().cancel();
        dock.setPivotX(dock.getWidth() / 2f);
        dock.setPivotY(dock.getHeight());
        // An invisible dock is first put where a finished sink leaves it, fully below, shrunk and
        // faded, so the rise starts from that pose.
        if (dock.getVisibility() != View.VISIBLE) {
            dock.setY(dock.restY + dock.getHeight());
            dock.setScaleX(DOCK_MIN_SCALE);
            dock.setScaleY(DOCK_MIN_SCALE);
            dock.setAlpha(DOCK_MIN_ALPHA);
            clipAtDockEdge(dock);
            dock.setVisibility(View.VISIBLE);
        }
        dockRising = true;
        dock.animate().y(dock.restY).alpha(1f).scaleX(1f).scaleY(1f).setDuration(DOCK_RISE_MS)
                .setInterpolator(new DecelerateInterpolator(2f))
                .setUpdateListener(animator -> clipAtDockEdge(dock))
                .withEndAction(() -> {
                    // At rest the clip is removed and the pane's gap is cut again for the current
                    // dock.
                    dockRising = false;
                    dockScrollAnimating = false;
                    dock.setClipBounds(null);
                    if (subDock == dock && dockGap != null) dockGap.run();
                }).start();
    }

    // Hides the dock at once while the keyboard is up.
    void hideForIme(SubDock dock) {
        // Returns early when the dock is already hidden for the keyboard and not visible.
        if (dockImeHidden && dock.getVisibility() != View.VISIBLE) return;
        dockImeHidden = true;
        dock.animate().cancel();
        dockRising = false;
        dockScrollAnimating = false;
        dock.setClipBounds(null);
        // Scale, alpha and clip go back to rest values, so a later direct show appears at full
        // size.
        dock.setScaleX(1f);
        dock.setScaleY(1f);
        dock.setAlpha(1f);
        dock.setVisibility(View.INVISIBLE);
        if (joinedPane != null) joinedPane.setGap(-1f, -1f);
        // A dock that was on screen and not scroll-hidden is marked to slide back in when the
        // keyboard goes.
        if (!dockScrollHidden && dockOnScreen) dockSliding = true;
    }

    // Animates the dock up to restY; runs `after` (or the current gap update)
    // when done.
    void riseTo(SubDock dock, float restY, Runnable after) {
        // Cancels any running animation first, so a new target replaces the old one instead of
        // competing with it.
        dock.animate().cancel();
        dock.setPivotX(dock.getWidth() / 2f);
        dock.setPivotY(dock.getHeight());
        dock.restY = restY;
        dockRising = true;
        dock.animate().y(restY).alpha(1f).scaleX(1f).scaleY(1f).setDuration(DOCK_RISE_MS)
                .setInterpolator(new DecelerateInterpolator(2f))
                .setUpdateListener(animator -> clipAtDockEdge(dock))
                .withEndAction(() -> {
                    dockRising = false;
                    dockScrollAnimating = false;
                    dock.setClipBounds(null);
                    // Without an explicit action the current gap update runs, but only if this
                    // dock is still current.
                    Runnable then = after != null ? after : (subDock == dock ? dockGap : null);
                    if (then != null) then.run();
                }).start();
    }

    void detachSubDock(boolean resetOnScreen) {
        // The listener comes off the listened view and off every ancestor it was added to before
        // the references are dropped.
        if (dockListenedTo != null && dockListener != null) dockListenedTo.removeOnLayoutChangeListener(dockListener);
        if (dockListener != null) {
            for (View view : dockAncestorsListened) view.removeOnLayoutChangeListener(dockListener);
        }
        dockAncestorsListened.clear();
        dockListenedTo = null;
        dockListener = null;
        dockPlace = null;
        dockImeHidden = false;
        View dock = subDock;
        subDock = null;
        dockGap = null;
        dockScrollHidden = false;
        dockScrollAnimating = false;
        dockScrollDir = 0;
        dockScrollTravel = 0;
        // The joined pane gets its gap closed before it is released.
        if (joinedPane != null) {
            joinedPane.setGap(-1f, -1f);
            joinedPane = null;
        }
        // Only a detach with resetOnScreen forgets that the dock was on screen.
        if (resetOnScreen) dockOnScreen = false;
        if (dock != null) {
            dock.animate().cancel();
            dockRising = false;
            // The dock is cancelled and removed from whatever parent holds it.
            if (dock.getParent() instanceof ViewGroup) ((ViewGroup) dock.getParent()).removeView(dock);
        }
    }

    private void openSectionTab(String[] tab, View v) {
        // tab[0] is the page name passed to go().
        go(tab[0]);
    }

    // Places the dock at the anchor's right edge, just above it, and decides
    // whether it shows, rises in or waits for the tab fade; retry[0] is
    // re-posted while a fade is still running.
    private void placeSubDock(SubDock dock, View anchor, FrameLayout root, boolean cornerClear, int dockWidth,
            float overlap, Runnable[] retry) {
        // Does nothing once the dock has been replaced or the anchor has left the window.
        if (subDock != dock || !anchor.isAttachedToWindow()) return;
        int[] rootAt = new int[2];
        int[] anchorAt = new int[2];
        root.getLocationInWindow(rootAt);
        anchor.getLocationInWindow(anchorAt);
        float anchorX = anchorAt[0] - rootAt[0];
        float inset = joinedPane != null ? joinedPane.verticalInset : 0f;
        // With the anchor at x 40, 1000px wide, the 66px corner clearance at density 3 and a 300px
        // dock: x = 1000 + 40 − 66 − 300 = 674.
        float x = Math.round(anchor.getWidth() + anchorX - dp(cornerClear ? 22 : 6) - dockWidth);
        // With the anchor top 1800px below the root, no inset, a 180px dock and an 18px overlap:
        // restY = 1800 − 162 = 1638, so the dock's lowest 18px overlap the anchor.
        float restY = Math.round(anchorAt[1] - rootAt[1] + inset - (dock.getHeight() - overlap));
        dock.setX(x);
        // The keyboard or a hidden anchor hides the dock at once, after its X has already been
        // updated.
        if (a.imeVisible || !anchor.isShown()) {
            hideForIme(dock);
            return;
        }
        dockImeHidden = false;
        // If the rest line moves while the dock is rising, the rise is retargeted to the new line.
        if (dockRising && Math.abs(dock.restY - restY) > 0.5f) {
            dock.restY = restY;
            riseTo(dock, restY, null);
        }
        // While hidden by scrolling the rest line is still tracked, and the dock is kept one
        // height below it unless an animation owns its position.
        if (dockScrollHidden) {
            dock.restY = restY;
            if (!dockScrollAnimating) dock.setY(dock.getHeight() + restY);
        } else if (!dockRising) {
            dock.restY = restY;
            dock.setY(restY);
        }
        // Both the dock and the anchor need a height before the dock can be shown or slid in.
        boolean laidOut = dock.getHeight() > 0 && anchor.getHeight() > 0;
        Runnable gap = () -> {
            if (joinedPane != null && subDock == dock) {
                // With x 674, anchorX 40 and a 42px fillet: start = 634 + 14.7 = 648.7 and end =
                // 300 + 648.7 − 29.4 = 919.3, a gap 0.7 fillet widths narrower than the dock.
                float start = x - anchorX + dp(14) * 0.35f;
                joinedPane.setGap(start, dockWidth + start - dp(14) * 0.7f);
            }
        };
        dockGap = gap;
        if (!dockScrollHidden) {
            // While the tab fade still runs, the slide-in waits: retry is posted again for the
            // remaining fade time plus 16 ms.
            if (laidOut && dockSliding && dock.getVisibility() != View.VISIBLE && tabFadeLeft() > 0) {
                dock.removeCallbacks(retry[0]);
                dock.postDelayed(retry[0], tabFadeLeft() + 16);
            } else if (laidOut && dockSliding && dock.getVisibility() != View.VISIBLE) {
                dockSliding = false;
                dock.setPivotX(dock.getWidth() / 2f);
                dock.setPivotY(dock.getHeight());
                dock.restY = restY;
                dockRising = true;
                dock.setY(dock.getHeight() + restY);
                dock.setScaleX(DOCK_MIN_SCALE);
                dock.setScaleY(DOCK_MIN_SCALE);
                dock.setAlpha(DOCK_MIN_ALPHA);
                clipAtDockEdge(dock);
                dock.setVisibility(View.VISIBLE);
                riseTo(dock, restY, gap);
            } else if (!dockRising) {
                gap.run();
                dock.setVisibility(laidOut ? View.VISIBLE : View.INVISIBLE);
            }
        }
        dock.invalidate();
    }

    // Re-places the dock unless the bounds are unchanged and it is already shown.
    private static void repostOnLayoutChange(SubDock dock, Runnable place, View view, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Skips re-placing when the bounds did not change and the dock is already visible.
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom
                && dock.getVisibility() == View.VISIBLE) return;
        // Posted so placement runs after the current layout pass.
        dock.post(place);
    }

    void checkAutoMore() {
    }

    void onContentScroll(int scrollY) {
    }

    void onImeChanged(boolean visible) {
    }

    void go(String page) {
        // The same page is ignored, except search, which always renders again to show a new query.
        // Each switch asks the activity for a tab fade.
        if (!page.equals(this.page) || page.equals("search")) {
            this.page = page;
            a.tabFadeRequested = true;
            a.render();
        }
    }

    void render(LinearLayout col) {
        // A centred heading and a one-line note, 48dp below the top of the column.
        a.gap(col, 48);
        TextView heading = a.text("Coming soon", 28, a.INK, true);
        heading.setGravity(Gravity.CENTER);
        col.addView(heading);
        a.gap(col, 16);
        TextView subtitle = a.text("Manga reading and downloads are not available yet.", 14, a.MUTED, false);
        subtitle.setGravity(Gravity.CENTER);
        col.addView(subtitle);
    }

    static final class RatioFrame extends FrameLayout {
        final float ratio;

        RatioFrame(android.content.Context context, float ratio) {
            super(context);
            this.ratio = ratio;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is always the width times the ratio, at least 1px, and the incoming
            // height spec is ignored.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.max(1, Math.round(width * ratio));
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
