/*
 * Hosts the app shell: a frost backdrop, one page scroller rebuilt by render, and a dock. The tab
 * and page strings decide which page builder fills content. Pages append to the shared content
 * layout, and renderFeedRow briefly points it at a Home row box. Home rows are planned in
 * homePlans and loaded lazily as they near the screen, on a small pool. Results return on the UI
 * thread and are dropped when the generation or catalog epoch has moved on. HomeModes and HomeIdle
 * can take over or hold most Home steps before the native path runs.
 */
package app.ixvovia.next;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: one shell (frost backdrop, page scroller, dock) whose page follows tab and page.
 * Home lives here; the other pages are built by their page classes, which work through these
 * members.
 */
public class MainActivity extends Activity {
    /** The callback of a JSON request: the parsed object, or null on failure, on the UI thread. */
    interface JsonResult { void done(JSONObject outer); }

    /**
     * Fixed text colors for primary and secondary text. LAV is the accent and is re-read from
     * Accent214 at the start of each render.
     */
    final int INK = 0xFFF2F1FA, MUTED = 0xFF9AA3B8;
    int LAV = Accent214.DEF;

    /**
     * tab names the dock section. page names a sub-page inside it, and an empty page means the
     * tab's root. settingsReturn is the page backSettings goes back to.
     */
    String tab = "Home", page = "", profileId, settingsReturn = "";
    boolean destroyed, pendingProfilePicker, imeVisible, tabFadeRequested;
    FrameLayout appFrame;
    FrostBackdrop frost;
    BackdropKey frostKey;
    ScrollView homeScroll;
    LinearLayout content, adaptiveDock;
    View bottomNav, adaptiveDockSpace, hero, searchHeader;
    Drawable dockPaint;
    float dockProgress;
    int barBottom, barStableBottom;
    ValueAnimator tabAnimator;
    MangaSection manga;
    /** Re-renders (and repaints the widget) after a sync changed the profile list or this profile's data. */
    final Runnable cloudApplied = () -> { render(); YoruWidget.refresh(this); };

    // Home
    int generation, catalogEpoch, featuredIndex;
    /**
     * Poster loader for every screen. loadPoster relies on HomeModes.enter to supply a live one
     * when it is null or closed.
     */
    PosterLoader posters;
    /**
     * catalogPool runs Home catalog loads, and searchPool runs json requests. Both are shut down
     * with shutdownNow in onDestroy.
     */
    final ExecutorService catalogPool = Executors.newFixedThreadPool(3), searchPool = Executors.newFixedThreadPool(4);
    /**
     * Insertion order is the order of rows on Home. featuredRow takes its fallback from the first
     * entry, and loadVisibleRowsRaw walks this order.
     */
    final Map<String, CatalogPlan.Row> homePlans = new LinkedHashMap<>();
    final Map<String, JSONArray> feed = new HashMap<>();
    final Map<String, String> feedErrors = new HashMap<>();
    final Map<String, LinearLayout> feedViews = new HashMap<>();
    final Map<String, View> homeRowBoxes = new LinkedHashMap<>();
    /**
     * loading holds row keys with a fetch in flight. attempted holds keys fetched at least once
     * since the last reset. visibleFeed holds keys of rows currently treated as on screen, which
     * decides what loads and what may be evicted.
     */
    final Set<String> loading = new HashSet<>(), attempted = new HashSet<>(), visibleFeed = new HashSet<>();
    /**
     * Keys of rendered rows, least recently rendered first, capped at BoundedRetention.rows by
     * renderFeedRowRaw.
     */
    final Set<String> retainedRows = new LinkedHashSet<>();
    HomeReveal homeReveal;
    /**
     * Starts at -1 so the first armHomeReveal after any Home build arms a fresh reveal.
     */
    int revealGeneration = -1;
    /**
     * Row key plus the featured items' JSON text. An equal signature means the hero already shows
     * these items and is not rebuilt.
     */
    String featuredSignature;

    // Explore and search
    JSONArray exploreResults;
    JSONObject exploreSelected;
    String exploreSelectedKey, exploreExtra = "", exploreLoadedKey, exploreType = "", exploreList, searchPageQuery = "";
    boolean exploreAtEnd, exploreMoreLoading, restoreExploreScroll, detailsFromExplore, detailsFromSearch;
    long exploreRetryAt;
    int exploreScrollY;
    View exploreFooter;
    final List<JSONObject[]> searchHits = new ArrayList<>();
    final Set<String> searchSeen = new HashSet<>();

    // Details and sources
    JSONObject activeAddon, activeMeta, selectedProvider, sourceData;
    String activeType, activeEpisode, sourcesError;
    boolean sourcesLoading;

    // Library and schedule
    String libraryType, libraryStatus;
    JSONObject scheduleData;
    boolean scheduleHindi;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Falls back to the "default" profile when the active one cannot be read.
        try { profileId = Profiles.active(this); } catch (Exception e) { profileId = "default"; }
        appFrame = new FrameLayout(this);
        appFrame.setBackgroundColor(0xFF0A0C14);
        appFrame.setOnApplyWindowInsetsListener((v, insets) -> {
            barBottom = insets.getSystemWindowInsetBottom();
            barStableBottom = insets.getStableInsetBottom();
            // The keyboard is taken to be up when the bottom inset exceeds both the stable inset
            // and 80dp. For example, a 48dp navigation bar alone gives false, while a 300dp
            // keyboard gives true.
            boolean ime = barBottom > Math.max(barStableBottom, dp(80));
            if (ime != imeVisible) { imeVisible = ime; if (manga != null) manga.onImeChanged(ime); }
            v.requestLayout();
            return insets;
        });
        setContentView(appFrame);
        HomeModes.enter(this);
        // The profile chooser is offered only when several profiles exist and this is a fresh
        // start, not a restore.
        pendingProfilePicker = ProfileVisuals.offerChooser(Profiles.list(this).length() > 1, saved == null);
        DownloadsPage.opened(this, getIntent());
        render();
        // A widget tap that found its history row opens the player directly, so the chooser is
        // skipped.
        if (saved == null && openWidgetKey(getIntent())) pendingProfilePicker = false;
        if (pendingProfilePicker) chooseProfile();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent for later reads.
        setIntent(intent);
        if (DownloadsPage.opened(this, intent)) render();
        openWidgetKey(intent);
    }

    /** The widget's tap: resumes the history row it showed; true when one was found. */
    boolean openWidgetKey(Intent intent) {
        String key = intent == null ? null : intent.getStringExtra(YoruWidget.EXTRA_OPEN_KEY);
        if (key == null) return false;
        // The extra is removed so the same intent cannot resume the row a second time.
        intent.removeExtra(YoruWidget.EXTRA_OPEN_KEY);
        JSONArray rows = history();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && key.equals(row.optString("key"))) { DetailsPage.resume(this, row); return true; }
        }
        return false;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Every result is passed on to the settings and details handlers as well, and they are
        // left to sort out their own request codes.
        if (request == DownloadsPage.FOLDER) DownloadsPage.picked(this, result, data);
        SettingsPage.result(this, request, result, data);
        DetailsPage.result(this, request, result, data);
    }

    @Override protected void onResume() {
        super.onResume();
        HomeModes.resume(this);
        ProfileHub.markActivity(prefs());
        // The static CloudSync hook points at this instance while it is resumed.
        CloudSync.onApplied = cloudApplied;
        CloudSync.onAppOpen(this);
        YoruUpdates.resume(this);
    }

    @Override protected void onPause() { HomeModes.pause(this); super.onPause(); }

    @Override protected void onDestroy() {
        destroyed = true;
        // The hook is cleared only if it is still this instance's, so a newer activity's hook
        // survives.
        if (CloudSync.onApplied == cloudApplied) CloudSync.onApplied = null;
        HomeModes.destroy(this);
        SchedulePage.states.remove(this);
        if (frost != null) frost.dispose();
        // shutdownNow interrupts running loads. Any that still complete are discarded by the
        // destroyed checks in json and loadFeed.
        catalogPool.shutdownNow();
        searchPool.shutdownNow();
        super.onDestroy();
    }

    @Override public void onTrimMemory(int level) { super.onTrimMemory(level); HomeModes.trim(this, level); }
    @Override public void onLowMemory() { super.onLowMemory(); HomeModes.low(this); }
    /**
     * Only the schedule permission request is handled here.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { if (code == SchedulePage.PERMISSION) SchedulePage.permitted(this); }

    @Override public void onBackPressed() {
        if ("Manga".equals(tab) && manga().onBack()) return;
        if (!page.isEmpty()) {
            // Title pages (details and sources) go back to their origin. sources returns to
            // details when a title is active. details or sources opened from Explore or Search
            // return there, and anything else returns to the tab root.
            boolean title = "details".equals(page) || "sources".equals(page);
            String back = "sources".equals(page) && activeMeta != null ? "details"
                    : title && detailsFromExplore ? "explore" : title && detailsFromSearch ? "search" : "";
            // HomeReturn is told before a title page is left for anything but details.
            if (title && !"details".equals(back)) HomeReturn.beforeBack(this);
            page = back;
            render();
        } else if (!"Home".equals(tab)) { tab = "Home"; render(); }
        else super.onBackPressed();
    }

    /* Helpers used by every page. */

    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Float overload, so fractional sizes such as 0.5dp round only once, after scaling by density.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    static int mixColor(int from, int to, float t) {
        // t is clamped to 0..1 and each ARGB channel is interpolated and rounded. For example,
        // black to white at 0.5 gives 128 in each color channel, from Math.round(127.5).
        float u = Math.max(0, Math.min(1, t));
        return Color.argb(Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * u),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * u),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * u),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * u));
    }

    /**
     * Sizes are in sp, since setTextSize with one argument uses scaled pixels.
     */
    TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    TextView button(String label, View.OnClickListener click) {
        TextView b = text(label, 14, INK, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        b.setMinHeight(dp(44));
        // Uses a frosted pane when a backdrop exists, else a flat translucent white rounded
        // surface. The 44dp minimum height keeps a usable touch target.
        b.setBackground(frost != null ? frost.pane(22, 0.26f) : surface(0x22FFFFFF, 22));
        b.setClickable(true);
        b.setFocusable(true);
        if (click != null) b.setOnClickListener(click);
        return b;
    }

    TextView primary(String label, View.OnClickListener click) {
        TextView b = button(label, click);
        // An accent-filled button whose text color YoruUpdates.contrast picks to read against the
        // current accent.
        b.setTextColor(YoruUpdates.contrast(LAV));
        b.setBackground(surface(LAV, 22));
        return b;
    }

    /**
     * A 1px-wide spacer of the given dp height in a vertical layout.
     */
    void gap(LinearLayout parent, int dp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp))); }

    Drawable surface(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    /** The glass face of a panel: a backdrop pane when there is a backdrop, else a flat card. */
    Drawable glass() { return frost != null ? frost.pane(20, 0.26f) : surface(0xE6181A21, 20); }

    /**
     * A vertical card with the glass face and standard inner padding.
     */
    LinearLayout panel() {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dp(16), dp(14), dp(16), dp(14));
        p.setBackground(glass());
        return p;
    }

    /** An empty rounded poster frame; cards add its Image or a tile. */
    PosterFrame posterFrame(int radiusDp) {
        PosterFrame frame = new PosterFrame(this);
        frame.setBackground(surface(0x22FFFFFF, radiusDp));
        // Clipping to the outline makes child images follow the frame's rounded corners.
        frame.setClipToOutline(true);
        return frame;
    }

    View navHolder() { return bottomNav; }
    int contentPadH() { return dp(16); }
    int contentPadRight() { return dp(16); }

    /**
     * Settings and data are per profile. Every read below goes through the active profile's
     * preferences.
     */
    SharedPreferences prefs() { return Profiles.data(this, profileId); }
    boolean profileCurrent() { return profileId != null && Profiles.current(this, profileId); }
    boolean blackMode() { return prefs().getBoolean("pureBlack", false); }
    boolean pearlOn() { return StylePolicy.pearl(prefs().getString("theme088", "glass")); }
    boolean glassPrefOn() { return "glass".equals(prefs().getString("theme088", "glass")); }
    /**
     * The glass dock skin needs a backdrop, glass as the theme preference, no pure black, no
     * pearl, and FrostBackdrop.GLASS.
     */
    boolean glassDockSkin() { return frost != null && !blackMode() && !pearlOn() && FrostBackdrop.GLASS && glassPrefOn(); }
    int dockStyle() { return DockStyle.parse(prefs().getString(DockStyle.KEY, DockStyle.globalDefault(this))); }

    MangaSection manga() { if (manga == null) manga = new MangaSection(this); return manga; }

    void chooseProfile() { startActivity(new Intent(this, ProfileActivity.class)); }

    /**
     * Each reader returns an empty container instead of throwing when the stored JSON is missing
     * or malformed.
     */
    JSONArray history() { try { return new JSONArray(prefs().getString("history", "[]")); } catch (Exception e) { return new JSONArray(); } }
    JSONArray readLibrary() { try { return new JSONArray(prefs().getString("library", "[]")); } catch (Exception e) { return new JSONArray(); } }
    JSONArray addons() { try { return new JSONArray(prefs().getString("addons", "[]")); } catch (Exception e) { return new JSONArray(); } }
    JSONArray enabledAddons() { return AddonManager.enabled(addons()); }
    JSONObject readHomeLayout() { try { return new JSONObject(prefs().getString("homeLayout", "{}")); } catch (Exception e) { return new JSONObject(); } }

    /** The installed addon with the same URL, or null. */
    JSONObject installedAddon(JSONObject addon) {
        // Addons are matched on their "url" field. A null addon gives a null url, so the loop does
        // not run and the result is null.
        String url = addon == null ? null : addon.optString("url");
        JSONArray all = addons();
        for (int i = 0; url != null && i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null && url.equals(o.optString("url"))) return o;
        }
        return null;
    }
    boolean installed(JSONObject addon) { return installedAddon(addon) != null; }
    /**
     * An installed addon counts as enabled unless its "enabled" flag is false.
     */
    boolean addonEnabled(JSONObject addon) { JSONObject o = installedAddon(addon); return o != null && o.optBoolean("enabled", true); }

    /** True when url is a resource of an installed, enabled addon of this profile. */
    boolean requestAllowed(String url) {
        JSONArray all = enabledAddons();
        for (int i = 0; url != null && i < all.length(); i++) {
            String base = all.optJSONObject(i).optString("url");
            // An addon's scope is the path up to and including the slash before "/manifest.json".
            // For example, base/manifest.json admits any URL starting with base/. cut must be
            // positive, so a URL without that suffix admits nothing.
            int cut = base.lastIndexOf("/manifest.json");
            if (cut > 0 && url.startsWith(base.substring(0, cut + 1))) return true;
        }
        return false;
    }

    String resourceUrl(String addonUrl, String resource, String type, String id, String extra) {
        return AddonProtocol.endpoint(addonUrl, resource, type, id, extra);
    }

    String cacheKey(String suffix) { return "feed:" + suffix; }

    JSONObject readJsonData(String url) throws Exception {
        // Every catalog and search fetch goes through here, so a URL outside an enabled addon
        // fails like a network error.
        if (!requestAllowed(url)) throw new Exception("Addon is disabled");
        return ExplorePaging.read(url);
    }

    /** Fetches url off the UI thread and hands the object, or null, back on it. */
    void json(String url, JsonResult result) {
        // Any failure is delivered as null. The callback runs on the UI thread and is dropped once
        // the activity is destroyed.
        searchPool.execute(() -> {
            JSONObject o = null;
            try { o = readJsonData(url); } catch (Exception ignored) {}
            JSONObject r = o;
            runOnUiThread(() -> { if (!destroyed) result.done(r); });
        });
    }

    void loadPoster(String url, ImageView view) { if (posters == null || posters.closed) HomeModes.enter(this); posters.bind(url, view); }
    void loadPoster(String url, ProfileHub.BlurBanner view) { loadPoster(url, (ImageView) view); }

    /* The shell. */

    void render() {
        if (destroyed) return;
        LAV = Accent214.current(this);
        String shown = tab + "|" + page;
        // The scroll position is kept only when re-rendering the same tab and page, matched by the
        // tag on the previous scroller. Re-rendering Library keeps its place, while switching to
        // Settings starts at the top.
        int keepY = homeScroll != null && shown.equals(homeScroll.getTag()) ? homeScroll.getScrollY() : 0;
        PublicDock.prepare(this);
        backdrop();
        HomePullScrollView scroll = new HomePullScrollView(this);
        scroll.setTag(tab + "|" + page);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int status = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Top padding clears the status bar height when the system reports one, plus 8dp.
        wrap.setPadding(contentPadH(), (status > 0 ? getResources().getDimensionPixelSize(status) : 0) + dp(8), contentPadRight(), dp(24));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(content, new LinearLayout.LayoutParams(-1, -2));
        scroll.addView(wrap, new FrameLayout.LayoutParams(-1, -2));
        if (homeScroll != null) appFrame.removeView(homeScroll);
        // The new scroller goes above the backdrop, at index 1, when there is one, and at the
        // bottom otherwise.
        appFrame.addView(scroll, frost != null ? 1 : 0, new FrameLayout.LayoutParams(-1, -1));
        homeScroll = scroll;
        hero = null;
        searchHeader = null;
        // The old scroller's panes are dropped, and the page about to be built registers its own.
        if (frost != null) frost.clearPaneTargets();
        page();
        // The previous pearl dock holder is removed, and pearlDock rebuilds it when pearl is still
        // on.
        if (adaptiveDock != null && adaptiveDock.getParent() instanceof View) appFrame.removeView((View) adaptiveDock.getParent());
        adaptiveDock = null;
        if (pearlOn()) pearlDock();
        PublicDock.install(this);
        Redesign211.afterRender(this);
        Usability192.afterHome(this);
        AccentUi.controls(content, LAV);
        UiTextScale.apply(appFrame);
        // Returning to Explore from a title restores its saved offset instead of the kept one,
        // once.
        if ("explore".equals(page) && restoreExploreScroll) { keepY = exploreScrollY; restoreExploreScroll = false; }
        int y = keepY;
        // Posted because the new content has no height yet, and scrolling before layout would be
        // clamped to 0.
        if (y > 0) scroll.post(() -> scroll.scrollTo(0, y));
        if ("Home".equals(tab) && page.isEmpty()) HomeReturn.restore(this);
        // The fade runs only after a dock tap, and TabFade.enabled decides from the system
        // animator scale whether to start it.
        if (tabFadeRequested) {
            tabFadeRequested = false;
            if (tabAnimator != null) tabAnimator.cancel();
            tabAnimator = ValueAnimator.ofFloat(0, 1).setDuration(TabFade.DURATION_MS);
            tabAnimator.addUpdateListener(an -> content.setAlpha(TabFade.incoming((float) an.getAnimatedValue())));
            if (TabFade.enabled(android.provider.Settings.Global.getFloat(getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f))) tabAnimator.start();
        }
    }

    /** Builds the page for tab and page into content. */
    void page() {
        // Named pages take precedence over the tab. A page such as "settingsGroup:..." matches
        // none of them and falls to the Settings tab's builder. Any tab not listed, Home included,
        // builds Home.
        if ("details".equals(page)) DetailsPage.details(this);
        else if ("sources".equals(page)) DetailsPage.sources(this);
        else if ("search".equals(page)) ExplorePage.search(this);
        else if ("explore".equals(page)) ExplorePage.explore(this);
        else if ("premium".equals(page)) PremiumUi.page(this);
        else if ("Manga".equals(tab)) manga().render(content);
        else if ("Library".equals(tab)) LibraryPage.library(this);
        else if ("Schedule".equals(tab)) SchedulePage.schedule(this);
        else if ("Addons".equals(tab)) AddonsPage.addons(this);
        else if ("Settings".equals(tab)) SettingsPage.settings(this);
        else home();
    }

    /** Keeps one backdrop while its key holds; black mode has none. */
    void backdrop() {
        SharedPreferences p = prefs();
        SettingsPage.look(this);
        // Black mode removes and disposes the backdrop, and every backdrop pane then falls back to
        // flat surfaces.
        if (blackMode()) {
            if (frost != null) { appFrame.removeView(frost); frost.dispose(); frost = null; frostKey = null; }
            appFrame.setBackgroundColor(Color.BLACK);
            return;
        }
        appFrame.setBackgroundColor(0xFF0A0C14);
        // The backdrop is rebuilt only when wallpaper, motion or panel opacity changes. The
        // default opacity is 53.
        BackdropKey key = new BackdropKey(p.getString("wallpaper", ""), p.getBoolean("motion", true), p.getInt("panelAlpha", 53), 0);
        if (frost == null || !key.same(frostKey)) {
            if (frost != null) { appFrame.removeView(frost); frost.dispose(); }
            frost = new FrostBackdrop(this, key.motion, key.opacity);
            Bitmap wall = YoruGlass.personalWall(this, profileId);
            // Dusk applies only without a personal wallpaper. The flag is static, so the latest
            // backdrop sets it for all.
            FrostBackdrop.DUSK = wall == null && "dusk".equals(YoruGlass.backgroundKind(this, profileId));
            frost.wallpaper = wall != null ? wall : FrostBackdrop.DUSK ? YoruGlass.duskBitmapFull(this) : null;
            appFrame.addView(frost, 0, new FrameLayout.LayoutParams(-1, -1));
            frostKey = key;
            PublicWallpaper.apply(this);
        }
        // Pearl and restyle are applied on every render, since they can change without the key
        // changing.
        frost.pearl = pearlOn();
        frost.pureBlack = false;
        frost.restyle();
    }

    /** Pearl has no PublicDock: its tabs are the adaptive dock, a plain row that DockStyle skins. */
    void pearlDock() {
        adaptiveDock = new LinearLayout(this);
        dockPaint = surface(0xF0101019, 24);
        adaptiveDock.setBackground(dockPaint);
        for (String t : DockStyle.TABS) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setContentDescription(t);
            ImageView glyph = new ImageView(this);
            glyph.setImageResource(getResources().getIdentifier("ic_yoru_" + t.toLowerCase(java.util.Locale.ROOT), "drawable", getPackageName()));
            cell.addView(glyph, new LinearLayout.LayoutParams(dp(24), dp(24)));
            cell.addView(new View(this), new LinearLayout.LayoutParams(dp(4), dp(4)));
            // The child count before this cell is added is the cell's index, which
            // DockStyle.selected compares with the current tab.
            cell.addView(text(t, 11, DockStyle.selected(this, adaptiveDock.getChildCount()) ? LAV : MUTED, false));
            cell.setOnClickListener(v -> dockTabTapped(t, v));
            adaptiveDock.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
        }
        LinearLayout holder = new LinearLayout(this);
        holder.setPadding(dp(12), 0, dp(12), dp(10));
        holder.addView(adaptiveDock, new LinearLayout.LayoutParams(-1, dp(64)));
        appFrame.addView(holder, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        bottomNav = holder;
        DockStyle.skin(this, dockStyle());
        // 96dp of bottom padding lets the last content scroll clear of the 64dp dock and its
        // margin.
        if (homeScroll.getChildCount() > 0) homeScroll.getChildAt(0).setPadding(contentPadH(), homeScroll.getChildAt(0).getPaddingTop(), contentPadRight(), dp(96));
    }

    /** The dock's tab tap. */
    void dockTabTapped(String name, View v) {
        // Search is not a tab of its own: it opens the search page under Home.
        if ("Search".equals(name)) { tab = "Home"; page = "search"; }
        else { tab = name; page = ""; }
        tabFadeRequested = true;
        render();
    }

    /* Home */

    void home() {
        // A new generation makes rows fetched for the previous Home build be dropped when they
        // land.
        generation++;
        HomeModes.enter(this);
        homePlans.clear(); feedViews.clear(); homeRowBoxes.clear(); visibleFeed.clear(); retainedRows.clear();
        featuredSignature = null;
        List<CatalogPlan.Row> rows = FeaturedPlan.rows(this);
        if (!rows.isEmpty()) {
            // Until its carousel arrives the hero holds the room that Redesign211 pulls it up by.
            int status = getResources().getIdentifier("status_bar_height", "dimen", "android");
            hero = new LinearLayout(this);
            ((LinearLayout) hero).setOrientation(LinearLayout.VERTICAL);
            // The hero keeps the status bar height plus 46dp of space until the carousel replaces
            // it.
            hero.setMinimumHeight((status > 0 ? getResources().getDimensionPixelSize(status) : 0) + dp(46));
            content.addView(hero, new LinearLayout.LayoutParams(-1, -2));
        }
        continueWatching();
        if (rows.isEmpty()) {
            content.addView(text("Nothing to show yet", 20, INK, true));
            content.addView(text(enabledAddons().length() == 0 ? "Install an addon in Settings → Sources to fill Home with its catalogs."
                    : "Your enabled addons have no catalogs for Home.", 14, MUTED, false));
            gap(content, 12);
            // Sends the user to the Addons tab to install or enable catalogs.
            content.addView(button("Open Sources", v -> { tab = "Addons"; page = ""; render(); }), new LinearLayout.LayoutParams(-2, -2));
        }
        int heading = CatalogTextStyle.heading(prefs().getInt("catalogTitleSize", 20));
        Typeface font = Typeface.create(CatalogTextStyle.font(prefs().getString("catalogTextFont", "sans-serif")), Typeface.BOLD);
        for (CatalogPlan.Row row : rows) {
            homePlans.put(row.key, row);
            LinearLayout section = new LinearLayout(this);
            section.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(row.label, heading, INK, true);
            title.setTypeface(font);
            section.addView(title);
            gap(section, 2);
            JSONObject manifest = row.addon.optJSONObject("manifest");
            section.addView(text(manifest == null ? "" : manifest.optString("name"), CatalogTextStyle.provider(12), MUTED, false));
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            section.addView(box, new LinearLayout.LayoutParams(-1, -2));
            // Each row starts as a skeleton. Its box is kept in feedViews for rendering, and its
            // whole section in homeRowBoxes for the reveal fade.
            box.addView(homeSkeleton());
            feedViews.put(row.key, box);
            homeRowBoxes.put(row.key, section);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(18);
            content.addView(section, lp);
        }
        HomePullScrollView scroll = (HomePullScrollView) homeScroll;
        scroll.setContentDescription("Refresh Home");
        // Pull-to-refresh is enabled only when Home has rows, and while pulling the scroller dims
        // to show armed or active.
        scroll.configure(!rows.isEmpty(), new HomePullScrollView.Listener() {
            @Override public void progress(boolean armed, boolean active) { scroll.setAlpha(active ? (armed ? .7f : .85f) : 1f); }
            @Override public void refresh() { refreshHome(); }
        });
        updateFeatured();
        // The first load waits for layout so visibility can be judged. After that, every scroll
        // tries again.
        scroll.post(this::loadVisibleRows);
        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> loadVisibleRows());
    }

    /** Pull to refresh: every row loads again from the network. */
    void refreshHome() {
        HomeModes.refresh(this);
        // Clearing every feed, error, loading and attempted entry, then rendering, rebuilds Home
        // with a new generation, so each row fetches again.
        feed.clear(); feedErrors.clear(); loading.clear(); attempted.clear();
        render();
    }

    /** Bumps the catalog epoch after any addon or catalog change. */
    void catalogsChanged() {
        // Loads already in flight carry the old epoch and are discarded in loadFeed.
        catalogEpoch++;
        loading.clear(); attempted.clear(); feed.clear(); feedErrors.clear();
        featuredSignature = null;
    }

    void continueWatching() {
        JSONArray items = Usability192.continueItems(this);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text("Continue watching", 20, INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
        head.addView(text(items.length() + "", 13, MUTED, false));
        HorizontalScrollView rail = new HorizontalScrollView(this);
        rail.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        rail.addView(row);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject meta = item.optJSONObject("meta");
            FrameLayout card = new FrameLayout(this);
            card.setBackground(glass());
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(dp(10), dp(10), dp(10), dp(10));
            ImageView art = new ImageView(this);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            col.addView(art, new LinearLayout.LayoutParams(-1, dp(120)));
            if (meta != null) loadPoster(meta.optString("background", meta.optString("poster")), art);
            col.addView(text(item.optString("name"), 14, INK, true));
            col.addView(text(item.optString("episode"), 12, MUTED, false));
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            String key = item.optString("key");
            // The bar's maximum is at least 1, so a missing or zero duration does not give an
            // empty range.
            bar.setMax(Math.max(1, prefs().getInt("duration:" + key, 1)));
            bar.setProgress(prefs().getInt("resume:" + key, 0));
            col.addView(bar, new LinearLayout.LayoutParams(-1, dp(6)));
            card.addView(col, new FrameLayout.LayoutParams(-1, -2));
            card.setOnClickListener(v -> resumeContinueItem(item, v));
            Usability192.bindContinue(this, card, item);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(220), -2);
            lp.rightMargin = dp(10);
            row.addView(card, lp);
        }
        content.addView(head);
        content.addView(rail);
        // The header and rail are still added when empty, only hidden.
        if (items.length() == 0) { head.setVisibility(View.GONE); rail.setVisibility(View.GONE); }
    }

    /** A Continue watching card: resume that history row in the player. */
    void resumeContinueItem(JSONObject item, View v) { DetailsPage.resume(this, item); }

    /** A poster card: open the title's details. */
    void openPosterCard(JSONObject item, JSONObject addon, View v) {
        // Home's position is captured before the details page replaces it, so back can return
        // there.
        HomeReturn.capture(this);
        showTitle(addon, item);
    }

    void loadFeed(LinearLayout box, CatalogPlan.Row row, int token) {
        if (HomeModes.loadFeed(this, box, row, token)) return;
        loadFeedNative(box, row, token);
    }

    void loadFeedNative(LinearLayout box, CatalogPlan.Row row, int token) {
        // Marked before the pool runs, so loadVisibleRowsRaw does not start the same row twice.
        attempted.add(row.key);
        loading.add(row.key);
        catalogPool.execute(new FeedRowLoad(this, row, token));
    }

    void fetchFeedRow(CatalogPlan.Row row, int token) {
        // The epoch is captured before the network read, so loadFeed can tell if catalogs changed
        // meanwhile.
        int epoch = catalogEpoch;
        JSONArray items = null;
        String error = null;
        try {
            // Calls readJsonData and posts back with runOnUiThread, so it is meant to run off the
            // UI thread. The row key is itself the catalog URL.
            JSONArray source = readJsonData(row.key).optJSONArray("metas");
            if (source == null) throw new Exception("No catalog items returned");
            items = new JSONArray();
            // Up to 30 items that pass the content policy and carry a non-empty id are kept; the
            // rest of the catalog is skipped.
            for (int i = 0; i < source.length() && items.length() < 30; i++) {
                JSONObject v = PublicContentPolicy.visibleItem(source, i);
                if (v != null && !v.optString("id").isEmpty()) items.put(v);
            }
        } catch (Exception e) { error = "unavailable"; }
        JSONArray result = items; String failure = error;
        runOnUiThread(() -> {
            // A result from an older Home build only clears its loading mark.
            if (token != generation) { loading.remove(row.key); return; }
            loadFeed(epoch, row, failure, result);
        });
    }

    /** A catalog load finished: store it and render its row. */
    void loadFeed(int epoch, CatalogPlan.Row row, String error, JSONArray items) {
        loading.remove(row.key);
        // Dropped if the activity is gone, catalogs changed, or the key now maps to a different
        // plan object.
        if (destroyed || epoch != catalogEpoch || homePlans.get(row.key) != row) return;
        if (error != null || items == null) feedErrors.put(row.key, error == null ? "unavailable" : error);
        else {
            feedErrors.remove(row.key);
            feed.put(row.key, items);
            // Successful rows are cached in profile prefs under feed: plus the key, unless
            // HomeModes stores them itself.
            if (!HomeModes.store(this, row.key, items)) prefs().edit().putString(cacheKey(row.key), items.toString()).apply();
        }
        if (HomeModes.completed(this, row)) return;
        updateFeatured();
        LinearLayout box = feedViews.get(row.key);
        // Only rows treated as visible are drawn now; others render when they come into view.
        if (box != null && visibleFeed.contains(row.key)) renderFeedRow(box, row);
        homeRowResolved(row.key);
        loadVisibleRows();
    }

    /** Retry on a row that failed. */
    void retryFeedRow(CatalogPlan.Row row, LinearLayout box, View v) {
        attempted.remove(row.key);
        feedErrors.remove(row.key);
        // The row goes back to a skeleton and is retried under the current generation.
        box.removeAllViews();
        box.addView(homeSkeleton());
        loadFeed(box, row, generation);
    }

    void renderFeedRow(LinearLayout box, CatalogPlan.Row row) {
        if (HomeModes.renderRow(this, box, row)) return;
        renderFeedRowRaw(box, row);
    }

    void renderFeedRowRaw(LinearLayout box, CatalogPlan.Row row) {
        retainedRows.remove(row.key);
        // Removing then adding moves the key to the end, so the set's order is least recently
        // rendered first.
        retainedRows.add(row.key);
        if (retainedRows.size() > BoundedRetention.rows(this)) {
            // When over the limit, the oldest row that is neither visible nor this one goes back
            // to a skeleton at its held height. Only one row is evicted per call.
            for (java.util.Iterator<String> i = retainedRows.iterator(); i.hasNext(); ) {
                String key = i.next();
                if (visibleFeed.contains(key) || row.key.equals(key)) continue;
                LinearLayout old = feedViews.get(key);
                if (old != null) { HomeModes.holdHeight(old); old.removeAllViews(); old.addView(homeSkeleton()); }
                i.remove();
                break;
            }
        }
        feedViews.put(row.key, box);
        box.removeAllViews();
        JSONArray data = feed.get(row.key);
        if (data == null) {
            String cached = prefs().getString(cacheKey(row.key), "");
            // Falls back to the last saved copy when this session has no data.
            data = SavedCatalog.valid(cached);
        }
        if (data != null && data.length() > 0) {
            LinearLayout previous = content;
            content = box;
            // The rail builder appends to content, so content points at the row box while it runs
            // and is restored in finally even if building throws.
            try { posterRowRV(row.addon, data); } finally { content = previous; }
            SavedCatalog.record(this, box, row);
            HomeReturn.row(this, box, row.key);
        } else {
            // An error shows the failure text. A finished fetch with nothing shows the
            // empty-catalog text, and anything else, not fetched or still loading, keeps the
            // skeleton.
            box.addView(feedErrors.containsKey(row.key) ? text("Could not load this catalog. Check connection or try again.", 14, MUTED, false)
                    : attempted.contains(row.key) && !loading.contains(row.key)
                    ? text("No titles supplied by this catalog.", 14, MUTED, false) : homeSkeleton());
        }
        if (feedErrors.containsKey(row.key)) box.addView(button("Retry", new FeedRowClick(this, row, box)), new LinearLayout.LayoutParams(-2, -2));
    }

    void loadVisibleRows() {
        if (HomeModes.load(this)) return;
        loadVisibleRowsRaw();
    }

    void loadVisibleRowsRaw() {
        // Nothing loads when Home is not live, has no scroller, or is held by HomeIdle.
        if (!HomeModes.live(this) || homeScroll == null || HomeIdle.hold(this)) return;
        armHomeReveal();
        loadChosenFeatured();
        HomeIdle.visibleFirst(this);
        List<CatalogPlan.Row> rows = new ArrayList<>(homePlans.values());
        int last = -1;
        // last is the position of the lowest row treated as visible, or -1 when none is.
        for (int i = 0; i < rows.size(); i++) if (visibleFeed.contains(rows.get(i).key)) last = i;
        for (int i = 0; i < rows.size(); i++) {
            CatalogPlan.Row row = rows.get(i);
            LinearLayout box = feedViews.get(row.key);
            if (box == null || attempted.contains(row.key) || feed.containsKey(row.key)) continue;
            // A row is near when it is visible, or within Mode149Prefetch.AHEAD_ROWS below the
            // last visible row while prefetch may start. For example, with 2 as the last visible
            // position, rows 3 to 2 plus AHEAD_ROWS qualify.
            boolean near = visibleFeed.contains(row.key) || (last >= 0 && i > last && Mode149Prefetch.mayStart(loading.size()) && i <= last + Mode149Prefetch.AHEAD_ROWS);
            // At most three catalog loads run at once.
            if (near && loading.size() < 3) loadFeed(box, row, generation);
        }
    }

    View homeSkeleton() { return HomeModes.skeleton(this); }

    View homeSkeletonNative() {
        String size = prefs().getString("homePosterSize", "medium");
        return RowSkeleton.build(this, getResources().getDisplayMetrics().widthPixels, HomePosterStyle.width(size), 10,
                HomePosterStyle.height(prefs().getString("homePosterShape", "auto"), size));
    }

    void armHomeReveal() {
        // The reveal is armed once per Home build.
        if (revealGeneration == generation) return;
        revealGeneration = generation;
        homeReveal = new HomeReveal();
        homeReveal.arm(new ArrayList<>());
    }

    void homeRowResolved(String key) {
        if (HomeIdle.resolved(this, key) || homeReveal == null) return;
        // Each section the reveal releases fades in from transparent over HomeReveal.FADE_MS.
        for (String shown : homeReveal.resolve(key)) {
            View box = homeRowBoxes.get(shown);
            if (box != null) { box.setAlpha(0); box.animate().alpha(1).setDuration(HomeReveal.FADE_MS); }
        }
    }

    /** The row that feeds the hero: the chosen featured catalog, else the first Home row. */
    CatalogPlan.Row featuredRow() {
        String chosen = prefs().getString("featuredCatalog", "");
        for (CatalogPlan.Row row : homePlans.values()) if (row.key.equals(chosen)) return row;
        // A chosen catalog that is not on Home is looked up among all enabled addons' rows, so it
        // can still feed the hero. Otherwise the first Home row is used, or null when Home has
        // none.
        if (!chosen.isEmpty()) for (CatalogPlan.Row row : CatalogPlan.rows(enabledAddons())) if (row.key.equals(chosen)) return row;
        return homePlans.isEmpty() ? null : homePlans.values().iterator().next();
    }

    void loadChosenFeatured() {
        CatalogPlan.Row row = featuredRow();
        // Skipped when already loaded or attempted, or when three loads are running.
        if (row == null || feed.containsKey(row.key) || attempted.contains(row.key) || loading.size() >= 3) return;
        // Adds the row to homePlans so loadFeed accepts its result. When the row is not on Home, a
        // detached box stands in.
        if (homePlans.get(row.key) != row) homePlans.put(row.key, row);
        LinearLayout box = feedViews.get(row.key);
        loadFeed(box != null ? box : new LinearLayout(this), row, generation);
    }

    void updateFeatured() {
        if (HomeIdle.feature(this)) return;
        if (!HomeModes.featured(this)) updateFeaturedRaw();
    }

    void updateFeaturedRaw() {
        // Runs only while a hero placeholder exists and Home is live.
        if (!(hero instanceof LinearLayout) || !HomeModes.live(this)) return;
        CatalogPlan.Row row = featuredRow();
        JSONArray data = row == null ? null : feed.get(row.key);
        if (data == null && row != null) data = SavedCatalog.valid(prefs().getString(cacheKey(row.key), ""));
        JSONArray items = data == null ? new JSONArray() : FeaturedPolicy.select(data);
        // Without items, or with the same signature as the last build, the hero is left unchanged.
        String signature = (row == null ? "" : row.key) + items;
        if (items.length() == 0 || signature.equals(featuredSignature)) return;
        featuredSignature = signature;
        JSONObject addon = row.addon;
        LinearLayout box = (LinearLayout) hero;
        box.removeAllViews();
        int status = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int top = (status > 0 ? getResources().getDimensionPixelSize(status) : 0) + dp(46);
        HeroCarousel carousel = new HeroCarousel(this, new HeroCarousel.Host() {
            @Override public int background() { return 0xFF0A0C14; }
            @Override public int accent() { return LAV; }
            // Auto-advance needs the preference on, Home live, and no HomeIdle hold.
            @Override public boolean mayAdvance() { return prefs().getBoolean("featuredAutoSlide", true) && HomeModes.live(MainActivity.this) && !HomeIdle.hold(MainActivity.this); }
            @Override public FeaturedArtwork art(JSONObject item, Runnable onReady) {
                FeaturedArtwork art = new FeaturedArtwork(MainActivity.this);
                art.hero = true;
                art.onImage = onReady;
                String url = FeaturedPolicy.image(item);
                if (!url.isEmpty()) loadPoster(url, art);
                return art;
            }
            @Override public void details(JSONObject item) { openPosterCard(item, addon, null); }
            @Override public void library(JSONObject item) { LibraryPage.add(MainActivity.this, addon, item); }
            @Override public void indexChanged(int index) { featuredIndex = index; }
        }, items, Math.min(featuredIndex, items.length() - 1), top);
        box.addView(carousel, new LinearLayout.LayoutParams(-1, -2));
        Redesign211.hero(this);
    }

    /** The Home rail of one catalog: a horizontal RecyclerView of poster cards. */
    void posterRowRV(JSONObject addon, JSONArray items) {
        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new AheadLayoutManager(this));
        rv.setAdapter(new MainActivity$CardAdapter(this, addon, items));
        rv.setHasFixedSize(true);
        PosterEdges.attach(this, rv);
    }

    /**
     * The card's child order is fixed, frame then title, because posterCardBind reads them by
     * position.
     */
    void posterCard(JSONObject addon, JSONArray items, int index, LinearLayout card) {
        JSONObject item = items.optJSONObject(index);
        String size = prefs().getString("homePosterSize", "medium");
        int width = dp(HomePosterStyle.width(size));
        PosterFrame frame = posterFrame(HomePosterStyle.radius(prefs().getString("homePosterCorners", "round")));
        frame.addView(new PosterFrame.Image(this, frame), new FrameLayout.LayoutParams(-1, -1));
        card.addView(frame, new LinearLayout.LayoutParams(width, -2));
        TextView title = text(item == null ? "" : item.optString("name"), 13, INK, false);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setPadding(0, dp(6), 0, 0);
        card.addView(title, new LinearLayout.LayoutParams(width, -2));
        card.setPadding(0, 0, dp(10), 0);
        Usability192.bindPosterChildren(card);
        // An empty item keeps the card blank; its frame and title are still laid out.
        if (item != null && item.length() > 0) posterCardBind(addon, item, card);
    }

    void posterCardBind(JSONObject addon, JSONObject item, LinearLayout card) {
        String shape = prefs().getString("homePosterShape", "auto");
        PosterFrame frame = (PosterFrame) card.getChildAt(0);
        ImageView image = (ImageView) frame.getChildAt(0);
        // The old image is cleared first, since a reused card would otherwise show the previous
        // title's poster until the new one loads.
        image.setImageDrawable(null);
        String url = HomePosterStyle.image(item, shape);
        // The landscape shape is forced to 16:9; other shapes let the frame take its ratio from
        // the URL.
        if ("landscape".equals(shape)) frame.ratio = 16f / 9f; else frame.hint(url);
        frame.requestLayout();
        ((TextView) card.getChildAt(1)).setText(item.optString("name"));
        card.setContentDescription(item.optString("name"));
        card.setOnClickListener(new ModeCardClick(this, item, addon));
        HomePosterReveal.bind(this, url, image, card);
    }

    /* Members whose pages live in the page classes. */

    void showTitle(JSONObject addon, JSONObject meta) { detailsFromExplore = detailsFromSearch = false; DetailsPage.show(this, addon, meta); }
    JSONObject detailsLastWatched() { return DetailsPage.lastWatched(this); }
    List<JSONObject> providers() { return DetailsPage.providers(this); }
    void loadProvider(JSONObject provider) { DetailsPage.loadProvider(this, provider); }

    void exploreGridNative() { ExplorePage.grid(this); }
    /**
     * The footer is detached from whatever parent holds it, and the reference is cleared.
     */
    void hideExploreFooter() { if (exploreFooter != null && exploreFooter.getParent() instanceof ViewGroup) ((ViewGroup) exploreFooter.getParent()).removeView(exploreFooter); exploreFooter = null; }
    void exploreAppendPage(String baseKey, int skip, JSONObject outer) { ExplorePage.appendPage(this, baseKey, skip, outer); }
    void openExploreItem(JSONObject item, JSONObject extra, View v) { ExplorePage.open(this, item, extra); }
    void exploreLoaded(String key, JSONObject outer) { ExplorePage.loaded(this, key, outer); }
    void searchAddons(String query) { ExplorePage.searchAddons(this, query); }

    void editTitle(int index) { LibraryPage.edit(this, index); }
    void filterLibrary(View v) { LibraryPage.filter(this, v); }
    View artTile(String title, String type) { return SchedulePage.artTile(this, title, type); }
    void switchScheduleSrc(int src) { SchedulePage.switchSource(this, src); }
    void scheduleSourceDetails() { SchedulePage.sourceDetails(this); }

    void settingChecked(CompoundButton button, boolean checked) { SettingsPage.checked(this, button, checked); }
    /**
     * The group page is rendered by the Settings builder, since page() matches no "settingsGroup:"
     * page itself.
     */
    void openSettingsGroup(String name) { tab = "Settings"; page = "settingsGroup:" + name; render(); }
    /**
     * Remembers the current page so backSettings returns there. "premium" opens its own page.
     */
    void settingsDetail(String name) { settingsReturn = page; tab = "Settings"; page = "premium".equals(name) ? "premium" : "settingsGroup:" + name; render(); }
    /**
     * Returns to the remembered Settings page, or the root, and clears the memory.
     */
    void backSettings() { tab = "Settings"; page = settingsReturn == null ? "" : settingsReturn; settingsReturn = ""; render(); }
    Bitmap themePreview(String id) { return SettingsPage.themePreview(this, id); }
    void customColor() { SettingsPage.customColor(this); }
}
