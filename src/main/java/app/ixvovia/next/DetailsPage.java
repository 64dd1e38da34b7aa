/*
 * Drives a title from selection to playback through MainActivity's shared fields (activeAddon,
 * activeMeta, activeType, activeEpisode, selectedProvider, sourceData and the sources flags) plus
 * a per-activity State. show and resume set those fields and call fetchMeta, which swaps in the
 * full meta when the reply arrives. details and sources draw their pages from the same fields.
 * openSources picks a provider whose streams loadProvider requests; autoPlay may then play a
 * pending resume row. play records history and writes a context file before starting the player,
 * whose answer comes back through result.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** A title's details page, its sources page and the hand-off to the player. */
final class DetailsPage {
    /**
     * Request code for the player activity; result ignores answers carrying any other code.
     */
    static final int PLAYER = 4105;
    /**
     * Keyed weakly by activity, so each MainActivity has its own State and the map does not keep a
     * finished activity reachable.
     */
    static final Map<MainActivity, State> states = new WeakHashMap<>();

    /** Shown season (-1 = pick one) and a history row waiting for its streams to resume. */
    static final class State { int season = -1; JSONObject pending; }
    /**
     * Creates the State on first use for this activity.
     */
    static State state(MainActivity a) { State s = states.get(a); if (s == null) states.put(a, s = new State()); return s; }

    /* Opening a title */

    static void show(MainActivity a, JSONObject addon, JSONObject meta) {
        // When PublicContentPolicy.pair returns true, the title is not opened and page and fields
        // stay as they were.
        if (meta == null || PublicContentPolicy.pair(a, meta, addon)) return;
        a.activeAddon = addon; a.activeMeta = meta; a.activeType = meta.optString("type"); a.activeEpisode = null;
        // The season is reset so episodes picks one afresh, and pending is cleared so an earlier
        // resume cannot autoplay on this title.
        State s = state(a); s.season = -1; s.pending = null;
        // The meta request is asynchronous, so this render draws the catalog preview; the reply
        // re-renders with the full meta.
        fetchMeta(a, meta);
        a.page = "details";
        a.render();
    }

    /** Replaces the catalog preview with the full meta (videos, cast…) of the title's addon, or of the first enabled addon serving it. */
    static void fetchMeta(MainActivity a, JSONObject preview) {
        String type = preview.optString("type"), id = preview.optString("id"), url = null;
        List<JSONObject> from = new ArrayList<>();
        if (a.activeAddon != null) from.add(a.activeAddon);
        JSONArray all = a.enabledAddons();
        for (int i = 0; i < all.length(); i++) from.add(all.optJSONObject(i));
        for (JSONObject o : from) {
            JSONObject m = o == null ? null : o.optJSONObject("manifest");
            // The first addon that supports the meta resource wins, and the title's own addon is
            // checked first; an addon whose resourceUrl throws is skipped and the next one is
            // tried.
            if (url == null && m != null && !id.isEmpty() && AddonProtocol.supports(m, "meta", type, id))
                try { url = a.resourceUrl(o.optString("url"), "meta", type, id, ""); } catch (Exception ignored) {}
        }
        if (url != null) a.json(url, outer -> {
            JSONObject full = outer == null ? null : outer.optJSONObject("meta");
            // The preview is compared by identity, so a reply is dropped once another title is
            // shown or once an earlier reply has replaced activeMeta.
            if (full == null || a.activeMeta != preview) return;
            // When the policy flags the full meta, a details or sources page showing it is left by
            // clearing page.
            if (PublicContentPolicy.metadata(a, full)) { if ("details".equals(a.page) || "sources".equals(a.page)) { a.page = ""; a.render(); } return; }
            a.activeMeta = full;
            // On the sources page activeMeta is updated without a redraw.
            if ("details".equals(a.page)) a.render();
        });
    }

    /* Details */

    static void details(MainActivity a) {
        JSONObject m = a.activeMeta;
        if (m == null) { a.content.addView(a.text("No title selected", 20, a.INK, true)); return; }
        String name = DetailMetadata.clean(m.opt("name"));
        FrameLayout banner = new FrameLayout(a);
        DetailsHero.Backdrop art = new DetailsHero.Backdrop(a);
        art.artH = a.dp(260);
        banner.addView(art, new FrameLayout.LayoutParams(-1, -1));
        // The backdrop uses background, else poster; with neither, no image is loaded.
        String image = m.optString("background", m.optString("poster"));
        if (!image.isEmpty()) a.loadPoster(image, art);
        LinearLayout over = new LinearLayout(a);
        over.setOrientation(LinearLayout.VERTICAL);
        over.addView(a.text(name, 26, a.INK, true));
        List<String> line = new ArrayList<>();
        // For rating "7.8", releaseInfo "2019" and type "series", the line reads "★ 7.8 · 2019 ·
        // Series"; year is used only when releaseInfo is empty.
        String rating = DetailMetadata.rating(m), year = DetailMetadata.clean(m.opt("releaseInfo"));
        if (!rating.isEmpty()) line.add("★ " + rating);
        if (year.isEmpty()) year = DetailMetadata.clean(m.opt("year"));
        if (!year.isEmpty()) line.add(year);
        line.add("movie".equals(a.activeType) ? "Movie" : "series".equals(a.activeType) ? "Series" : DetailMetadata.clean(a.activeType));
        over.addView(a.text(String.join(" · ", line), 14, a.MUTED, false));
        List<String> genres = DetailMetadata.genres(m);
        LinearLayout chips = new LinearLayout(a);
        // The banner shows at most four genre chips; the full list is shown below the overview.
        for (int i = 0; i < Math.min(4, genres.size()); i++) chips.addView(a.text(genres.get(i), 12, a.INK, false), new LinearLayout.LayoutParams(-2, -2));
        over.addView(chips);
        banner.addView(over, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        a.content.addView(banner, new LinearLayout.LayoutParams(-1, a.dp(320)));

        // Action bar: play or resume (labelled by Redesign211), add to Library.
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView play = a.primary("View episodes", v -> playOrResume(a));
        play.setContentDescription("View episodes");
        bar.addView(play, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView add = new ImageView(a);
        add.setImageResource(R.drawable.ic_yoru_add);
        add.setContentDescription("Add to Library");
        add.setOnClickListener(v -> LibraryPage.add(a, a.activeAddon, a.activeMeta));
        bar.addView(add, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        a.gap(a.content, 12);
        a.content.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout overview = new LinearLayout(a);
        overview.setOrientation(LinearLayout.VERTICAL);
        overview.addView(a.text("Overview", 18, a.INK, true));
        String about = DetailMetadata.clean(m.opt("description"));
        overview.addView(a.text(about.isEmpty() ? "No overview supplied by this addon." : about, 14, a.MUTED, false));
        a.content.addView(overview);
        if (!genres.isEmpty()) a.content.addView(a.text("☰ " + String.join(", ", genres), 13, a.MUTED, false));
        String trailer = DetailsHero.trailerId(m);
        // The trailer id is put into a watch URL and handed to any app that takes ACTION_VIEW;
        // when none starts, a toast is shown.
        if (!trailer.isEmpty()) {
            TextView t = a.text("▷ Trailer", 15, a.INK, true);
            t.setOnClickListener(v -> { try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + trailer))); } catch (Exception e) { YoruToast.show(a, "No app can open the trailer."); } });
            a.content.addView(t, new LinearLayout.LayoutParams(-1, -2));
        }
        cast(a, m);
        episodes(a, m);
    }

    static void cast(MainActivity a, JSONObject m) {
        List<String> names = new ArrayList<>();
        // Cast comes from both keys, as plain strings or objects with a name, deduplicated exactly
        // and capped at 20 names.
        for (String key : new String[]{"cast", "credits_cast"}) {
            JSONArray arr = m.optJSONArray(key);
            for (int i = 0; arr != null && i < arr.length() && names.size() < 20; i++) {
                Object o = arr.opt(i);
                String n = DetailMetadata.clean(o instanceof JSONObject ? ((JSONObject) o).opt("name") : o);
                if (!n.isEmpty() && !names.contains(n)) names.add(n);
            }
        }
        if (names.isEmpty()) { a.content.addView(a.text("Cast not supplied by this addon.", 14, a.MUTED, false)); return; }
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(a.text("Cast", 18, a.INK, true));
        HorizontalScrollView rail = new HorizontalScrollView(a);
        rail.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(a);
        for (String n : names) {
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            ImageView photo = new ImageView(a);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setBackground(a.surface(0x22FFFFFF, 36));
            photo.setClipToOutline(true);
            // Photo and role are looked up by the person's name, so a name without a matching
            // entry shows an empty tile and no role.
            String url = DetailsHero.castPhoto(m, n);
            if (!url.isEmpty()) a.loadPoster(url, photo);
            card.addView(photo, new LinearLayout.LayoutParams(a.dp(72), a.dp(72)));
            card.addView(a.text(n, 13, a.INK, false));
            String role = DetailsHero.castCharacter(m, n);
            if (!role.isEmpty()) card.addView(a.text(role, 12, a.MUTED, false));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(96), -2);
            lp.rightMargin = a.dp(10);
            row.addView(card, lp);
        }
        rail.addView(row);
        box.addView(rail);
        a.content.addView(box);
    }

    /** Sorted episodes of the title; season 0 (specials) after the others. */
    static List<JSONObject> videos(JSONObject m) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = m == null ? null : PublicContentPolicy.array(m, "videos");
        for (int i = 0; arr != null && i < arr.length(); i++) { JSONObject v = arr.optJSONObject(i); if (v != null && !v.optString("id").isEmpty()) out.add(v); }
        // Different seasons compare by order, which maps season 0 to Integer.MAX_VALUE; seasons 0,
        // 1, 2 sort as 1, 2, 0. A missing season reads as 0 and so sorts with the specials.
        out.sort((x, y) -> x.optInt("season") != y.optInt("season") ? Integer.compare(order(x), order(y)) : Integer.compare(x.optInt("episode"), y.optInt("episode")));
        return out;
    }
    static int order(JSONObject v) { int s = v.optInt("season"); return s == 0 ? Integer.MAX_VALUE : s; }
    /**
     * Returns null when no video has this id; an empty id never matches, since videos keeps only
     * non-empty ids.
     */
    static JSONObject video(JSONObject m, String id) { for (JSONObject v : videos(m)) if (v.optString("id").equals(id)) return v; return null; }

    static void episodes(MainActivity a, JSONObject m) {
        List<JSONObject> all = videos(m);
        if (all.isEmpty()) {
            // With no "videos" key the full meta is taken as still loading; a key with no usable
            // entries means the addon supplied none. Movies show neither message.
            if (!"movie".equals(a.activeType)) a.content.addView(a.text(m.has("videos") ? "No episodes supplied by this addon." : "Loading episodes…", 14, a.MUTED, false));
            return;
        }
        List<Integer> seasons = new ArrayList<>();
        for (JSONObject v : all) if (!seasons.contains(v.optInt("season"))) seasons.add(v.optInt("season"));
        State s = state(a);
        // A season still present is kept; otherwise the season of the active episode is used, else
        // that of the last resumable history row, else the first sorted season.
        if (!seasons.contains(s.season)) {
            JSONObject last = lastWatched(a), at = video(m, a.activeEpisode != null ? a.activeEpisode : last == null ? "" : last.optString("videoId"));
            s.season = at != null ? at.optInt("season") : seasons.get(0);
        }
        a.content.addView(a.text("Episodes", 18, a.INK, true));
        List<String> labels = new ArrayList<>();
        for (int n : seasons) labels.add(n == 0 ? "Specials" : "Season " + n);
        Spinner picker = new Spinner(a, Spinner.MODE_DROPDOWN);
        picker.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_spinner_dropdown_item, labels) {
            @Override public View getView(int i, View old, ViewGroup parent) { TextView t = (TextView) super.getView(i, old, parent); t.setTextColor(a.INK); return t; }
        });
        // The listener re-renders only when the picked season differs from s.season, so a
        // selection callback for the current position does not loop into render.
        picker.setSelection(seasons.indexOf(s.season), false);
        picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) { if (seasons.get(i) != s.season) { s.season = seasons.get(i); a.render(); } }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        HorizontalScrollView pick = new HorizontalScrollView(a);
        pick.addView(picker);
        a.content.addView(pick);
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        SharedPreferences p = a.prefs();
        boolean spoilerFree = p.getBoolean("spoilerFree", false);
        for (JSONObject v : all) {
            if (v.optInt("season") != s.season) continue;
            String id = v.optString("id"), key = watchedKey(a, id);
            // SpoilerPolicy.hidden decides whether the still, the title and the overview of this
            // episode are masked.
            boolean watched = p.getBoolean(key, false), hide = SpoilerPolicy.hidden(spoilerFree, watched, false);
            LinearLayout card = new LinearLayout(a);
            card.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout thumb = new FrameLayout(a);
            thumb.setBackground(a.surface(0x22FFFFFF, 10));
            thumb.setClipToOutline(true);
            ImageView img = new ImageView(a);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // An episode without a thumbnail uses the title's background.
            String still = v.optString("thumbnail", m.optString("background"));
            if (!hide && !still.isEmpty()) a.loadPoster(still, img);
            thumb.addView(img, new FrameLayout.LayoutParams(-1, -1));
            thumb.addView(a.text("▶", 16, a.INK, true), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            card.addView(thumb, new LinearLayout.LayoutParams(a.dp(112), a.dp(64)));
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(a.dp(12), 0, a.dp(6), 0);
            String title = DetailMetadata.clean(v.opt("title"));
            if (title.isEmpty()) title = DetailMetadata.clean(v.opt("name"));
            col.addView(a.text("E" + v.optInt("episode") + (hide || title.isEmpty() ? "" : " · " + title), 15, a.INK, true));
            String about = hide ? "Spoiler hidden until watched" : DetailMetadata.clean(v.opt("overview"));
            if (!about.isEmpty()) { TextView t = a.text(about, 12, a.MUTED, false); t.setMaxLines(2); col.addView(t); }
            card.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
            CheckBox box = new CheckBox(a);
            box.setChecked(watched);
            box.setContentDescription("Watched");
            // With spoiler-free mode on, toggling watched changes what is masked, so the list is
            // redrawn.
            box.setOnCheckedChangeListener((b, on) -> { setWatched(a, key, on); if (spoilerFree) a.render(); });
            card.addView(box);
            // Opens the episode's sources with no preferred provider, unless
            // PublicContentPolicy.active flags the video.
            card.setOnClickListener(x -> { if (!PublicContentPolicy.active(a, v)) openSources(a, id, ""); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = a.dp(10);
            list.addView(card, lp);
        }
        a.content.addView(list);
    }

    /** The key the player reads too: (addon url, type, title id, video id). */
    static String watchedKey(MainActivity a, String videoId) {
        return Watched.key(a.activeAddon == null ? "" : a.activeAddon.optString("url"), a.activeType, a.activeMeta == null ? "" : a.activeMeta.optString("id"), videoId);
    }

    static void setWatched(MainActivity a, String key, boolean on) {
        SharedPreferences p = a.prefs();
        // An invalid key is ignored. Unchecking removes the key; checking stores it only if
        // Watched.mayAdd allows it against all stored preferences, otherwise a toast names the
        // limit.
        if (!Watched.valid(key)) return;
        if (!on) p.edit().remove(key).apply();
        else if (Watched.mayAdd(p.getAll(), key)) p.edit().putBoolean(key, true).apply();
        else YoruToast.show(a, "The watched list is full (" + Watched.MAX + " episodes).");
    }

    /** "View episodes" (shown as Play or Resume): resumes the last episode, else opens the first one of the shown season. */
    static void playOrResume(MainActivity a) {
        // A resumable history row takes precedence over starting an episode.
        JSONObject last = lastWatched(a);
        if (last != null) { resume(a, last); return; }
        // A season below 0 means none has been chosen yet, so the first sorted video is opened;
        // otherwise the first of the shown season.
        for (JSONObject v : videos(a.activeMeta)) if (state(a).season < 0 || v.optInt("season") == state(a).season) { openSources(a, v.optString("id"), ""); return; }
        // A movie with no videos uses its title id as the video id.
        if ("movie".equals(a.activeType)) openSources(a, a.activeMeta.optString("id"), "");
        else YoruToast.show(a, "Episodes are still loading.");
    }

    /** The newest history row of the shown title that has a point to resume at. */
    static JSONObject lastWatched(MainActivity a) {
        String id = a.activeMeta == null ? "" : a.activeMeta.optString("id");
        JSONArray h = a.history();
        SharedPreferences p = a.prefs();
        // play inserts new rows at index 0, so the first matching row is the newest.
        for (int i = 0; i < h.length() && !id.isEmpty(); i++) {
            JSONObject o = h.optJSONObject(i);
            if (o == null || !id.equals(o.optString("titleId"))) continue;
            String key = o.optString("key");
            // Progress and length are read under "resume:" and "duration:" plus the row key,
            // defaulting to 0, and ResumePolicy decides.
            if (ResumePolicy.shouldResume(p.getInt("resume:" + key, 0), p.getInt("duration:" + key, 0))) return o;
        }
        return null;
    }

    /* Sources */

    static List<JSONObject> providers(MainActivity a) {
        List<JSONObject> out = new ArrayList<>();
        // Streams are requested for the active episode, or for the title id when none is set.
        String id = a.activeEpisode != null ? a.activeEpisode : a.activeMeta == null ? "" : a.activeMeta.optString("id");
        JSONArray all = a.addons();
        // Disabled addons are included; the callers filter with addonEnabled.
        for (int i = 0; a.activeType != null && i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i), m = o == null ? null : o.optJSONObject("manifest");
            if (m != null && AddonProtocol.supports(m, "stream", a.activeType, id)) out.add(o);
        }
        return out;
    }

    /** Shows the sources of one video with the pinned, same (source identity) or first enabled provider. */
    static void openSources(MainActivity a, String videoId, String source) {
        a.activeEpisode = videoId; a.page = "sources";
        a.selectedProvider = null; a.sourceData = null; a.sourcesError = null; a.sourcesLoading = false;
        JSONObject first = null, same = null;
        // first is the first enabled provider in Usability192 order; same is the last enabled one
        // whose ident equals source.
        for (JSONObject p : Usability192.orderedProviders(a, providers(a))) if (a.addonEnabled(p)) {
            if (first == null) first = p;
            if (Usability192.ident(p).equals(source)) same = p;
        }
        // A matching provider wins; otherwise PublicDaily210.initial chooses from first. With no
        // pick, pending is cleared so a later load cannot autoplay, and the page shows no streams.
        JSONObject pick = same != null ? same : PublicDaily210.initial(a, first);
        if (pick != null) a.loadProvider(pick);
        else { state(a).pending = null; a.render(); }
    }

    static void loadProvider(MainActivity a, JSONObject provider) {
        a.selectedProvider = provider; a.sourceData = null; a.sourcesError = null; a.sourcesLoading = true;
        // type and episode are captured so the reply can be matched against the fields as they are
        // when it arrives.
        String type = a.activeType, episode = a.activeEpisode, url;
        // A provider whose stream address cannot be built gets an error and no request.
        try { url = a.resourceUrl(provider.optString("url"), "stream", type, episode, ""); }
        catch (Exception e) { a.sourcesLoading = false; a.sourcesError = "This provider has no valid HTTPS address."; a.render(); return; }
        a.render();
        a.json(url, outer -> {
            // The reply is dropped when the provider object, the episode or the type changed
            // meanwhile.
            if (a.selectedProvider != provider || !Objects.equals(episode, a.activeEpisode) || !Objects.equals(type, a.activeType)) return;
            a.sourcesLoading = false;
            if (outer == null) a.sourcesError = "Could not load streams from " + name(provider) + ".";
            else a.sourceData = outer;
            // autoPlay renders and starts the player itself when it plays; otherwise the page is
            // redrawn if still on sources.
            if (!autoPlay(a) && "sources".equals(a.page)) a.render();
        });
    }

    static String name(JSONObject addon) { JSONObject m = addon == null ? null : addon.optJSONObject("manifest"); return m == null ? "Provider" : m.optString("name", "Provider"); }

    /** "" when the player can open the stream, else why not. */
    static String reason(JSONObject stream) {
        String r = AddonProtocol.unsupported(stream);
        // Only the first reason is kept: an unsupported stream keeps AddonProtocol's text even if
        // it also needs an Origin header.
        for (String h : AddonProtocol.headers(stream).keySet()) if (r.isEmpty() && h.equalsIgnoreCase("Origin")) r = "Streams that need an Origin header are not supported.";
        return r;
    }

    /**
     * Also the key for finding the same stream on resume: name "HD" with title "1080p" and no
     * description gives "HD | 1080p".
     */
    static String label(JSONObject stream) { return stream.optString("name", "Source") + " | " + stream.optString("description", stream.optString("title", "")); }

    static JSONArray playable(JSONObject data) {
        JSONArray all = data == null ? null : PublicContentPolicy.array(data, "streams"), out = new JSONArray();
        // Only the first 100 streams are considered, and only those reason accepts are kept.
        for (int i = 0; all != null && i < Math.min(100, all.length()); i++) { JSONObject o = all.optJSONObject(i); if (o != null && reason(o).isEmpty()) out.put(o); }
        return out;
    }

    /** "S1 E2 · Title" of the active video, "" for a movie. */
    static String episodeLabel(MainActivity a) {
        JSONObject v = "movie".equals(a.activeType) ? null : video(a.activeMeta, a.activeEpisode);
        if (v == null) return "";
        String title = DetailMetadata.clean(v.opt("title"));
        // Uses the same masking rule as the episode cards, so a hidden title stays hidden here.
        boolean hide = SpoilerPolicy.hidden(a.prefs().getBoolean("spoilerFree", false), a.prefs().getBoolean(watchedKey(a, a.activeEpisode), false), false);
        return "S" + v.optInt("season") + " E" + v.optInt("episode") + (hide || title.isEmpty() ? "" : " · " + title);
    }

    static void sources(MainActivity a) {
        JSONObject m = a.activeMeta;
        a.content.addView(a.text(m == null ? "" : DetailMetadata.clean(m.opt("name")), 24, a.INK, true));
        String label = episodeLabel(a);
        if (!label.isEmpty()) a.content.addView(a.text(label, 14, a.MUTED, false));
        a.gap(a.content, 12);
        a.content.addView(a.text("Providers", 16, a.INK, true));
        HorizontalScrollView rail = new HorizontalScrollView(a);
        rail.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(a);
        for (JSONObject p : Usability192.orderedProviders(a, providers(a))) {
            if (!a.addonEnabled(p)) continue;
            // The selected provider is matched by ident, since the rendered objects need not be
            // the same instances.
            boolean on = a.selectedProvider != null && Usability192.ident(p).equals(Usability192.ident(a.selectedProvider));
            TextView b = on ? a.primary(name(p), v -> a.loadProvider(p)) : a.button(name(p), v -> a.loadProvider(p));
            Usability192.bindSource(a, b, p);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = a.dp(8);
            row.addView(b, lp);
        }
        rail.addView(row);
        a.content.addView(rail);
        a.gap(a.content, 12);
        if (a.sourcesLoading) {
            LinearLayout wait = new LinearLayout(a);
            wait.setGravity(Gravity.CENTER_VERTICAL);
            wait.addView(new ProgressBar(a), new LinearLayout.LayoutParams(a.dp(28), a.dp(28)));
            wait.addView(a.text("  Loading streams…", 14, a.MUTED, false));
            a.content.addView(wait);
        } else if (a.sourcesError != null) a.content.addView(a.text(a.sourcesError, 14, a.MUTED, false));
        JSONArray streams = a.sourceData == null ? null : PublicContentPolicy.array(a.sourceData, "streams");
        // Streams are listed only when not loading, at most 100; an unplayable one shows its
        // reason, is dimmed and has no tap action.
        for (int i = 0; !a.sourcesLoading && streams != null && i < Math.min(100, streams.length()); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if (stream == null) continue;
            // The provider is captured at render time, so a tap plays with the provider the list
            // was loaded from.
            JSONObject provider = a.selectedProvider;
            String why = reason(stream);
            LinearLayout item = new LinearLayout(a);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12));
            item.setBackground(a.glass());
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            col.addView(a.text(stream.optString("name", "Source"), 15, a.INK, true));
            String detail = stream.optString("description", stream.optString("title", ""));
            if (!detail.isEmpty()) col.addView(a.text(detail, 13, a.MUTED, false));
            if (!why.isEmpty()) col.addView(a.text(why, 12, 0xFFFFC46B, false));
            item.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
            if (why.isEmpty()) {
                item.setOnClickListener(v -> play(a, provider, stream));
                DownloadsPage.streamAction(a, provider, stream, item);
            } else item.setAlpha(0.6f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = a.dp(8);
            a.content.addView(item, lp);
        }
        PublicDaily210.afterSources(a);
    }

    /* Playback */

    /** Meta small enough for history rows and the player context: catalog fields and an episode index. */
    static JSONObject slim(JSONObject m) throws Exception {
        JSONObject out = new JSONObject();
        // Keeps only the CloudSync.META_KEYS fields that are present and not null; videos are
        // reduced to the fields listed below, in sorted order.
        for (String k : CloudSync.META_KEYS) if (m.has(k) && !m.isNull(k)) out.put(k, m.get(k));
        JSONArray videos = new JSONArray();
        for (JSONObject v : videos(m)) {
            JSONObject e = new JSONObject();
            for (String k : new String[]{"id", "season", "episode", "title", "name", "released"}) if (v.has(k)) e.put(k, v.get(k));
            videos.put(e);
        }
        if (videos.length() > 0) out.put("videos", videos);
        return out;
    }

    /** A stream tap: records the history row, then opens the player on it. */
    static void play(MainActivity a, JSONObject provider, JSONObject stream) {
        // Nothing is played without a title and episode, or for a stream the policy flags or
        // reason refuses.
        if (a.activeMeta == null || a.activeEpisode == null || PublicContentPolicy.active(a, stream) || !reason(stream).isEmpty()) return;
        try {
            JSONObject meta = slim(a.activeMeta);
            // The history key joins type and video id, e.g. type "movie" and video "abc" give
            // "movie:abc".
            String key = a.activeType + ":" + a.activeEpisode, name = DetailMetadata.clean(meta.opt("name")), episode = episodeLabel(a);
            JSONObject row = new JSONObject().put("key", key).put("name", name.isEmpty() ? "Title" : name).put("episode", episode)
                    .put("type", a.activeType).put("titleId", meta.optString("id")).put("videoId", a.activeEpisode).put("addon", a.activeAddon)
                    .put("meta", meta).put("updatedAt", System.currentTimeMillis()).put("source", Usability192.ident(provider)).put("stream", label(stream));
            JSONArray old = a.history(), rows = new JSONArray().put(row);
            // The new row goes first, followed by older rows with other keys, up to 20 rows in
            // all, so replaying a video moves its row to the top.
            for (int i = 0; i < old.length() && rows.length() < 20; i++) { JSONObject o = old.optJSONObject(i); if (o != null && !key.equals(o.optString("key"))) rows.put(o); }
            a.prefs().edit().putString("history", rows.toString()).apply();
            JSONArray streams = playable(a.sourceData), providers = new JSONArray();
            int index = -1;
            // index is the last playable stream with the tapped URL, or -1 when none has it.
            for (int i = 0; i < streams.length(); i++) if (streams.optJSONObject(i).optString("url").equals(stream.optString("url"))) index = i;
            for (JSONObject p : Usability192.orderedProviders(a, providers(a))) if (a.addonEnabled(p)) providers.put(p);
            JSONObject context = new JSONObject().put("meta", meta).put("addon", a.activeAddon).put("type", a.activeType).put("titleId", meta.optString("id"))
                    .put("providers", providers).put("streams", streams).put("streamsVideoId", a.activeEpisode).put("streamIndex", index);
            // The context goes to a uniquely named file in the profile's cache folder; the intent
            // carries only the file name.
            File dir = new File(Profiles.cache(a, a.profileId), "player-context");
            String file = "play-" + UUID.randomUUID() + ".json";
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("No cache folder");
            try (FileOutputStream out = new FileOutputStream(new File(dir, file))) { out.write(context.toString().getBytes(StandardCharsets.UTF_8)); }
            Intent i = new Intent(a, PlatformPlayerActivity.class).putExtra("profileId", a.profileId).putExtra("url", stream.optString("url"))
                    .putExtra("title", row.optString("name")).putExtra("episode", episode).putExtra("type", a.activeType)
                    .putExtra("videoId", a.activeEpisode).putExtra("key", key).putExtra("contextFile", file);
            // Only Referer and User-Agent are forwarded, matched without regard to case.
            for (Map.Entry<String, String> h : AddonProtocol.headers(stream).entrySet()) {
                if (h.getKey().equalsIgnoreCase("Referer")) i.putExtra("referer", h.getValue());
                if (h.getKey().equalsIgnoreCase("User-Agent")) i.putExtra("agent", h.getValue());
            }
            a.startActivityForResult(i, PLAYER);
        } catch (Exception e) { YoruToast.show(a, "Could not start the player."); }
    }

    /** A Continue watching row: loads that video's streams again (links expire) and plays the same one, else the first. */
    static void resume(MainActivity a, JSONObject item) {
        JSONObject meta = item == null ? null : item.optJSONObject("meta"), addon = item == null ? null : item.optJSONObject("addon");
        String video = item == null ? "" : item.optString("videoId");
        if (item == null || PublicContentPolicy.pair(a, item, addon)) return;
        a.detailsFromExplore = a.detailsFromSearch = false;
        if (meta == null || video.isEmpty()) { YoruToast.show(a, "This entry has no title details to resume from."); return; }
        a.activeAddon = addon; a.activeMeta = meta; a.activeType = item.optString("type", meta.optString("type"));
        State s = state(a);
        // pending holds the row so that, once streams load, autoPlay picks its stream.
        s.season = -1; s.pending = item;
        fetchMeta(a, meta);
        // The row's source ident lets openSources prefer the provider used last time.
        openSources(a, video, item.optString("source"));
    }

    static boolean autoPlay(MainActivity a) {
        State s = state(a);
        JSONObject want = s.pending;
        s.pending = null;
        // pending is consumed on every call, so it plays at most once, and only while the sources
        // page shows the row's video.
        if (want == null || !"sources".equals(a.page) || !want.optString("videoId").equals(a.activeEpisode)) return false;
        JSONArray list = playable(a.sourceData);
        JSONObject pick = list.optJSONObject(0);
        // The last stream whose label matches the row's "stream" wins; without a match the first
        // playable stream is used.
        for (int i = 0; i < list.length(); i++) if (label(list.optJSONObject(i)).equals(want.optString("stream"))) pick = list.optJSONObject(i);
        if (pick == null) return false;
        // The page is redrawn with the loaded streams before the player starts.
        a.render();
        play(a, a.selectedProvider, pick);
        return true;
    }

    /** The player's answer: another episode chosen inside it becomes the shown one. */
    static void result(MainActivity a, int request, int code, Intent data) {
        if (request != PLAYER) return;
        // Only an OK answer that carries a videoId can change the shown episode.
        String id = code == Activity.RESULT_OK && data != null ? data.getStringExtra("videoId") : null;
        if (id != null && !id.equals(a.activeEpisode) && a.activeMeta != null) {
            a.activeEpisode = id;
            JSONObject v = video(a.activeMeta, id);
            state(a).season = v == null ? -1 : v.optInt("season");
            // The sources page belonged to the previous episode, so the details page is shown
            // instead, at the new episode's season.
            if ("sources".equals(a.page)) a.page = "details";
        }
        a.render();
    }

    /** Stores a title in the Library as {title, type, status, meta, addon, addedAt}; a title already there is left as it is. */
    static void addToLibrary(MainActivity a, JSONObject addon, JSONObject meta) {
        // Same guards as show: nothing is stored without meta or when the policy flags the pair.
        if (meta == null || PublicContentPolicy.pair(a, meta, addon)) return;
        JSONArray lib = a.readLibrary();
        String id = meta.optString("id"), title = DetailMetadata.clean(meta.opt("name"));
        for (int i = 0; i < lib.length(); i++) {
            JSONObject o = lib.optJSONObject(i), m = o == null ? null : o.optJSONObject("meta");
            // Duplicates are found by meta id; an empty id never matches, so titles without an id
            // can be added more than once.
            if (m != null && !id.isEmpty() && id.equals(m.optString("id"))) { YoruToast.show(a, "Already in Library"); return; }
        }
        try {
            JSONObject m = slim(meta);
            // The episode index is not kept in the Library copy.
            m.remove("videos");
            // Any type other than "movie" is filed under "Series"; an empty name falls back to the
            // id.
            lib.put(new JSONObject().put("title", title.isEmpty() ? id : title).put("type", "movie".equals(meta.optString("type")) ? "Movies" : "Series")
                    .put("status", "Plan to watch").put("meta", m).put("addon", addon).put("addedAt", System.currentTimeMillis()));
        } catch (Exception e) { return; }
        a.prefs().edit().putString("library", lib.toString()).apply();
        YoruToast.show(a, "Added to Library");
    }
}
