/*
 * Drives MainActivity's details and sources pages and the platform player against the two sample
 * addons StandIn serves. home() installs both addons one after the other, waiting for each,
 * re-renders Home and waits until the Moonlit Blade tile is clickable. tap and card find views by
 * label and climb from a label to its card. The series and movie tests cover details text,
 * seasons, watched boxes, library saves and back navigation. playRoundTrip passes the player's
 * intents and results between the two activities by hand, and rules checks the stream, watched-key
 * and resume helpers directly.
 */
package app.ixvovia.next;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * EP2 is the video id of season 1, episode 2; KEY2 adds the "series:" prefix that the resume
     * pref names use.
     */
    static final String EP2 = "tt9200001:1:2", KEY2 = "series:" + EP2;

    /** Home with both sample addons installed and its rows loaded. */
    static MainActivity home() throws Exception {
        StandIn.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        a.prefs().edit().putBoolean("featuredAutoSlide", false).commit(); // the hero's frame loop would keep the looper busy
        AddonsPage.install(a, StandIn.ADDON);
        // Installing is asynchronous; waiting for one addon before the second makes a count of 2
        // mean both installs landed.
        assertTrue(StandIn.await(() -> a.addons().length() == 1, 10000));
        AddonsPage.install(a, StandIn.ADDON2);
        assertTrue(StandIn.await(() -> a.addons().length() == 2, 10000));
        // Setting tab and page and rendering makes Home show rows for both addons.
        a.tab = "Home"; a.page = ""; a.render();
        // With click false, tap only checks that the tile exists and is clickable.
        assertTrue(StandIn.await(() -> tap(a, "Moonlit Blade", false) != null, 15000));
        return a;
    }

    /** The first visible clickable view labelled s (text or description), clicked when asked. */
    static View tap(MainActivity a, String s, boolean click) {
        // Matches with no click listener are skipped, so a plain label is passed over for a
        // clickable view with the same text; null when none match.
        for (View v : StandIn.find(a.appFrame, s)) if (v.hasOnClickListeners()) { if (click) v.performClick(); return v; }
        return null;
    }

    /**
     * Climbs two levels from a label; the tests rely on an episode or source title sitting two
     * levels below its clickable card.
     */
    static View card(View v) { return (View) v.getParent().getParent(); }

    @Test public void seriesDetails() throws Exception {
        MainActivity a = home();
        tap(a, "Moonlit Blade", true);
        assertTrue(StandIn.await(() -> !StandIn.find(a.content, "E1 · New Moon").isEmpty(), 10000));
        String page = StandIn.texts(a.content);
        assertEquals("details", a.page);
        assertTrue(page.contains("★ 8.3") && page.contains("Fantasy") && page.contains("A swordswoman who only fights"));
        // On first open only season 1 is shown, with no season 2 text.
        assertFalse(page.contains("S2") || page.contains("E1 · Waxing"));
        // Season 2 through the picker's own listener.
        Spinner seasons = null;
        // The picker's selected item shows "Season 1", and its parent is the Spinner; if several
        // match, the last one is kept.
        for (View v : StandIn.find(a.content, "Season 1")) if (v.getParent() instanceof Spinner) seasons = (Spinner) v.getParent();
        // Index 1 of the picker is season 2, and index 0 puts season 1 back.
        SeasonDispatch.select(seasons, 1);
        assertTrue(StandIn.texts(a.content).contains("E1 · Waxing"));
        SeasonDispatch.select(seasons, 0);
        // Watched survives a return to the page.
        CheckBox box = (CheckBox) ((android.view.ViewGroup) card(StandIn.first(a.content, "E1 · New Moon"))).getChildAt(2);
        box.performClick();
        // Back from details returns to the Home page, whose page is "".
        a.onBackPressed();
        assertEquals("", a.page);
        assertTrue(StandIn.await(() -> tap(a, "Moonlit Blade", true) != null, 10000));
        assertTrue(StandIn.await(() -> !StandIn.find(a.content, "E1 · New Moon").isEmpty(), 10000));
        box = (CheckBox) ((android.view.ViewGroup) card(StandIn.first(a.content, "E1 · New Moon"))).getChildAt(2);
        assertTrue(box.isChecked());
        // Spoiler-free hides only the unwatched episodes' text.
        a.prefs().edit().putBoolean("spoilerFree", true).commit();
        a.render();
        page = StandIn.texts(a.content);
        assertTrue(page.contains("E1 · New Moon") && !page.contains("Crescent") && page.contains("Spoiler hidden until watched"));
        tap(a, "+  Library", true);
        JSONObject saved = a.readLibrary().getJSONObject(0);
        // A series saved from details is expected to land as Plan to watch, with the meta id and
        // the URL of the addon that served it.
        assertEquals("Moonlit Blade|Series|Plan to watch|tt9200001|" + StandIn.ADDON, saved.getString("title") + "|" + saved.getString("type") + "|"
                + saved.getString("status") + "|" + saved.getJSONObject("meta").getString("id") + "|" + saved.getJSONObject("addon").getString("url"));
    }

    @Test public void movieDetailsSaveAndPlay() throws Exception {
        MainActivity a = home();
        // Scrolling brings the movie tile into view so that it can be found.
        a.homeScroll.scrollBy(0, 300); // the movie row, below the hero
        assertTrue(StandIn.await(() -> tap(a, "Paper Harbor", true) != null, 15000));
        assertEquals("details", a.page);
        assertTrue(StandIn.await(() -> StandIn.texts(a.content).contains("A mapmaker finds a harbor"), 10000));
        tap(a, "+  Library", true);
        // The second tap is expected to report "Already in Library", searched in the whole window
        // rather than in a.content.
        tap(a, "+  Library", true);
        assertTrue(StandIn.texts(a.getWindow().getDecorView()).contains("Already in Library"));
        assertEquals("Paper Harbor|Movies", a.readLibrary().getJSONObject(0).getString("title") + "|" + a.readLibrary().getJSONObject(0).getString("type"));
        // For a movie this opens sources directly, with the movie id tt9100001 as the active
        // episode.
        tap(a, "View episodes", true);
        assertTrue(StandIn.await(() -> StandIn.texts(a.content).contains("Paper Harbor 1080p"), 10000));
        assertEquals("sources|tt9100001", a.page + "|" + a.activeEpisode);
        a.onBackPressed();
        assertEquals("details", a.page);
        // Two backs lead from sources to details and then to Home.
        a.onBackPressed();
        assertEquals("Home|", a.tab + "|" + a.page);
    }

    /** Details of Moonlit Blade, then a tap on its second episode. */
    static void openEpisode(MainActivity a) {
        tap(a, "Moonlit Blade", true);
        assertTrue(StandIn.await(() -> !StandIn.find(a.content, "E2 · Crescent").isEmpty(), 10000));
        // The episode's card is clicked rather than its label, and sourceData becomes non-null
        // once sources have loaded.
        card(StandIn.first(a.content, "E2 · Crescent")).performClick();
        assertTrue(StandIn.await(() -> a.sourceData != null, 10000));
    }

    @Test public void episodeSources() throws Exception {
        MainActivity a = home();
        openEpisode(a);
        String page = StandIn.texts(a.content);
        assertEquals("sources", a.page);
        assertEquals(EP2, a.activeEpisode);
        // The sources page lists both addons and shows the first addon's streams, including the
        // broken mirror.
        assertTrue(page.contains("S1 E2 · Crescent") && page.contains("Second Addon") && page.contains("Moonlit Blade S1E2 (broken mirror)"));
        // Tapping the second addon swaps its streams in and the first addon's out.
        tap(a, "Second Addon", true);
        assertTrue(StandIn.await(() -> StandIn.texts(a.content).contains("Moonlit Blade S1E2 alt"), 10000));
        assertFalse(StandIn.texts(a.content).contains("broken mirror"));
    }

    @Test public void playRoundTrip() throws Exception {
        MainActivity a = home();
        openEpisode(a);
        card(StandIn.first(a.content, "Moonlit Blade S1E2 (broken mirror)")).performClick();
        // The player is started for a result, so its record is read with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PlatformPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<PlatformPlayerActivity> pc = Robolectric.buildActivity(PlatformPlayerActivity.class, started.intent).setup().visible();
        PlatformPlayerActivity p = pc.get();
        // The broken mirror answers 404, so the player moves to the next source by itself.
        assertTrue(StandIn.await(() -> p.prepared && p.getIntent().getStringExtra("url").endsWith("/moonlit-1-2.mp4"), 15000));
        // 12 s of looper time plays past the 10 s mark that the saved-position check needs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        p.onBackPressed();
        pc.pause().stop().destroy();
        // The result is handed to MainActivity by hand, since Robolectric does not deliver it.
        shadowOf(a).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        int saved = a.prefs().getInt("resume:" + KEY2, 0);
        // At least 10000 ms of position must have been saved under KEY2.
        assertTrue(saved >= 10000);
        // Continue watching on Home resumes near that point.
        a.onBackPressed();
        a.onBackPressed();
        assertTrue(StandIn.await(() -> !StandIn.find(a.content, "S1 E2 · Crescent").isEmpty(), 10000));
        card(StandIn.first(a.content, "S1 E2 · Crescent")).performClick();
        // peek waits for the start without consuming the record that is read next.
        assertTrue(StandIn.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 10000));
        Intent again = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(KEY2, again.getStringExtra("key"));
        ActivityController<PlatformPlayerActivity> qc = Robolectric.buildActivity(PlatformPlayerActivity.class, again).setup().visible();
        PlatformPlayerActivity q = qc.get();
        assertTrue(StandIn.await(() -> q.prepared, 15000));
        // The player resumes at or after the saved position.
        assertTrue(q.video.getCurrentPosition() >= saved);
        // At the end the next episode follows by itself, and the result brings the details page to it.
        q.video.seekTo(q.video.getDuration() - 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(StandIn.await(() -> q.prepared && "tt9200001:1:3".equals(q.getIntent().getStringExtra("videoId")), 15000));
        q.onBackPressed();
        qc.pause().stop().destroy();
        shadowOf(a).receiveResult(again, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());
        // The returned result leaves MainActivity on details with episode 3 active.
        assertEquals("details|tt9200001:1:3", a.page + "|" + a.activeEpisode);
        assertTrue(StandIn.texts(a.content).contains("E3 · Half Light"));
    }

    @Test public void rules() throws Exception {
        // Stream support: direct HTTPS only, request headers limited to Referer, Origin and User-Agent.
        assertEquals("", AddonProtocol.unsupported(new JSONObject("{url:'https://h/v.mp4',behaviorHints:{proxyHeaders:{request:{Referer:'https://h/'}}}}")));
        assertEquals("Torrent streams are not supported.", AddonProtocol.unsupported(new JSONObject("{url:'https://h/v',infoHash:'ab'}")));
        assertEquals("YouTube-specific streams are not supported.", AddonProtocol.unsupported(new JSONObject("{ytId:'abcdefgh'}")));
        assertEquals("No direct video URL supplied.", AddonProtocol.unsupported(new JSONObject("{title:'x'}")));
        assertEquals("Only direct HTTPS streams are supported.", AddonProtocol.unsupported(new JSONObject("{url:'http://h/v.mp4'}")));
        // An HTTPS URL with user info is refused too.
        assertEquals("Only direct HTTPS streams are supported.", AddonProtocol.unsupported(new JSONObject("{url:'https://u:p@h/v.mp4'}")));
        assertEquals("Response-header rewriting is not supported.", AddonProtocol.unsupported(new JSONObject("{url:'https://h/v',behaviorHints:{proxyHeaders:{response:{A:'b'}}}}")));
        assertEquals("DRM streams are not supported.", AddonProtocol.unsupported(new JSONObject("{url:'https://h/v',drm:{}}")));
        // Only the Referer is kept: the User-Agent value contains a CR LF and is dropped, and
        // Cookie is not an allowed header.
        assertEquals("{Referer=https://h/}", AddonProtocol.headers(new JSONObject(
                "{behaviorHints:{proxyHeaders:{request:{Referer:'https://h/','User-Agent':'a\\r\\nX: y',Cookie:'c'}}}}")).toString());
        // Watched keys: the part order matters, any missing part disables the key, and the cap never blocks an update.
        String key = Watched.key(StandIn.ADDON, "series", "tt9200001", EP2);
        assertTrue(Watched.valid(key));
        // Swapping meta id and video id yields a different key.
        assertNotEquals(key, Watched.key(StandIn.ADDON, "series", EP2, "tt9200001"));
        assertEquals("", Watched.key(StandIn.ADDON, "series", "tt9200001", ""));
        assertEquals("", Watched.key(null, "series", "tt9200001", EP2));
        java.util.Map<String, Boolean> full = new java.util.HashMap<>();
        // Fills the map with distinct keys until it holds Watched.MAX entries.
        for (int i = 0; full.size() < Watched.MAX; i++) full.put(Watched.key(StandIn.ADDON, "series", "t", "v" + i), true);
        assertFalse(Watched.mayAdd(full, key));
        // At the cap a new key is refused, but the existing key for v0 is still accepted.
        assertTrue(Watched.mayAdd(full, Watched.key(StandIn.ADDON, "series", "t", "v0")));
        // "watched:x" is refused even in an empty map.
        assertFalse(Watched.mayAdd(new java.util.HashMap<>(), "watched:x"));
        // Resume policy: nothing saved in the last 5 s, resumes only past 1 s and before the last 5 s.
        assertEquals(0, ResumePolicy.savePosition(-5, 100000));
        assertEquals(0, ResumePolicy.savePosition(95000, 100000));
        assertEquals(94999, ResumePolicy.savePosition(94999, 100000));
        // Duration 0 keeps the position as given.
        assertEquals(7000, ResumePolicy.savePosition(7000, 0));
        assertFalse(ResumePolicy.shouldResume(1000, 100000));
        // 1001 resumes even with duration 0, and 1000 does not.
        assertTrue(ResumePolicy.shouldResume(1001, 0));
        assertTrue(ResumePolicy.shouldResume(94999, 100000));
        assertFalse(ResumePolicy.shouldResume(95000, 100000));
    }
}
