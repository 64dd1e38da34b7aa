/*
 * Drives Explore and Search through MainActivity under Robolectric, then checks the paging,
 * merging and ranking rules by calling them directly. StandIn.start() runs before each fresh,
 * visible activity is built, and StandIn.stop() makes later loads fail until it is started again.
 * install() adds addons from the Search page. tap() clicks by label and drains the main looper, so
 * every assertion after a tap sees the finished UI work. Loads that finish in the background are
 * waited on with StandIn.await and a timeout rather than asserted at once.
 */
package app.ixvovia.next;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Explore paging and Search across addons, driven as a user would, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    MainActivity a;

    @Before public void start() throws Exception {
        StandIn.start();
        a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** Installs from the Search page, so Home's carousel never runs here. */
    void install(String... urls) {
        tap("Search");
        for (String url : urls) AddonsPage.install(a, url);
        // Waits until the installed count equals the number of URLs given, so any URL that does
        // not end up installed makes this time out and fail.
        assertTrue(StandIn.await(() -> a.addons().length() == urls.length, 10000));
    }
    /** Clicks the first visible clickable view labelled s. */
    void tap(String s) {
        // Only the first match that has a click listener is clicked. Idling the main looper
        // afterwards runs any posted work before the caller asserts.
        for (View v : StandIn.find(a.appFrame, s)) if (v.hasOnClickListeners()) { v.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("nothing to tap: " + s);
    }
    /**
     * Returns -1 when no result list exists, so the tests can tell a missing list, such as after a
     * failed first page, from an empty one.
     */
    int shown() { return a.exploreResults == null ? -1 : a.exploreResults.length(); }
    /**
     * Scrolls to the full height of the scroll view's child, which is the end of the page that the
     * test expects to trigger the next page load.
     */
    void scrollToEnd() { a.homeScroll.scrollTo(0, a.homeScroll.getChildAt(0).getHeight()); shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Depth-first, parent before children, so the view returned is the first of that type in
     * layout order; returns null when there is none.
     */
    static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) { T t = first(((ViewGroup) v).getChildAt(i), type); if (t != null) return t; }
        return null;
    }

    @Test public void exploreLoadsTheFirstPageThenPagesOnAtTheEnd() {
        install(StandIn.ADDON);
        tap("Series");
        assertEquals("explore", a.page);
        // The first page holds six titles, and the heading joins the addon name and the catalog
        // name.
        assertTrue("first page of Popular Series", StandIn.await(() -> shown() == 6, 10000));
        assertTrue(StandIn.texts(a.content).contains("Test Addon · Popular Series"));
        View page = a.content;
        scrollToEnd();
        // Three more titles arrive, taking the count from 6 to 9, while the same content view is
        // kept, so results are appended rather than the page being rebuilt.
        assertTrue("next page", StandIn.await(() -> shown() == 9, 10000));
        assertSame("appended in place", page, a.content);
        assertFalse(StandIn.find(a.content, "Tin Crown").isEmpty());
        scrollToEnd();
        // A third page with no titles sets exploreAtEnd and leaves no load in flight.
        assertTrue("an empty page ends paging", StandIn.await(() -> a.exploreAtEnd && !a.exploreMoreLoading, 10000));
        tap("Moonlit Blade");
        assertEquals("details", a.page);
        // This flag makes Back return to Explore with all 9 loaded results kept, as asserted
        // below.
        assertTrue(a.detailsFromExplore);
        tap("+  Library");
        a.onBackPressed();
        assertEquals("explore", a.page);
        assertEquals(9, shown());
        // A title opened from the Library afterwards goes back to the Library.
        tap("Library");
        LibraryScheduleTest.tap(StandIn.first(a.content, "Moonlit Blade"));
        assertEquals("details", a.page);
        a.onBackPressed();
        assertEquals("Library|", a.tab + "|" + a.page);
    }

    @Test public void aChosenSourceThatFailsOffersRetry() {
        install(StandIn.ADDON);
        tap("Movies");
        assertTrue(StandIn.await(() -> shown() == 4, 10000));
        // Stopping makes the next catalog load fail.
        StandIn.stop();
        tap("Explore filters");
        // Item 0 of the chooser opens the filter dialog; its first Spinner set to selection 4 is
        // asserted below to give genre=Drama.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        Spinner genre = first(filters.getWindow().getDecorView(), Spinner.class);
        genre.setSelection(4);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("genre=Drama", a.exploreExtra);
        assertTrue("the footer shows the error", StandIn.await(() -> !StandIn.find(a.content, "Could not load titles").isEmpty(), 10000));
        // A failed first page leaves no result list at all, not an empty one.
        assertNull(a.exploreResults);
        // The test method declares no checked exceptions, so a failed restart is rethrown as an
        // AssertionError.
        try { StandIn.start(); } catch (Exception e) { throw new AssertionError(e); }
        tap("Retry");
        assertTrue(StandIn.await(() -> shown() == 3, 10000));
        assertTrue(StandIn.texts(a.content).contains("The Last Lantern"));
    }

    @Test public void searchMergesDuplicatesRanksAndKeepsRecents() {
        install(StandIn.ADDON, StandIn.ADDON2);
        EditText q = first(a.content, EditText.class);
        // A one-letter query is refused before any catalog is asked, so total stays 0.
        q.setText("a");
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(StandIn.texts(a.getWindow().getDecorView()).contains("Type 2 to 100 characters of a title."));
        assertEquals(0, ExplorePage.state(a).total);
        q.setText("lantern");
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // pending counts the catalog requests still outstanding; 0 means every answer is in.
        assertTrue(StandIn.await(() -> ExplorePage.state(a).pending == 0, 10000));
        assertEquals("best match first", Arrays.asList("Lantern Street", "The Last Lantern"), names());
        q = first(a.content, EditText.class);
        q.setText("moonlit");
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(StandIn.await(() -> ExplorePage.state(a).pending == 0, 10000));
        // The two addons give five catalogs that accept a search.
        assertEquals("five searchable catalogs", 5, ExplorePage.state(a).total);
        assertEquals("three answers, merged per addon", Arrays.asList("Moonlit Blade", "Moonlit Blade"), names());
        // The two hits stay separate because they come from different addon URLs.
        assertNotEquals(a.searchHits.get(0)[0].optString("url"), a.searchHits.get(1)[0].optString("url"));
        assertTrue(StandIn.texts(a.content).contains("2 titles for “moonlit”"));
        // A recent chip re-runs its query; a newer run drops the older one's answers.
        tap("lantern");
        // Tapping moonlit right after lantern starts a newer run, so any late lantern answers are
        // dropped and only the moonlit pair remains.
        tap("moonlit");
        assertTrue(StandIn.await(() -> ExplorePage.state(a).pending == 0, 10000));
        assertEquals(Arrays.asList("Moonlit Blade", "Moonlit Blade"), names());
        tap("Moonlit Blade");
        assertEquals("details", a.page);
        a.onBackPressed();
        assertEquals("search", a.page);
        // Returning from details keeps the same two hits.
        assertEquals(2, a.searchHits.size());
        tap("Clear");
        assertTrue(StandIn.find(a.content, "Recent searches · this profile").isEmpty());
    }
    /**
     * Element 2 of each hit is the title's meta; element 0 is the addon, whose url is compared
     * above.
     */
    List<String> names() { List<String> out = new ArrayList<>(); for (JSONObject[] h : a.searchHits) out.add(h[2].optString("name")); return out; }

    @Test public void pagingAndRankingRules() throws Exception {
        // The paging code treats this manifest id as page-based: next adds 20 to the request
        // whatever page size is passed, so 40 gives 60.
        JSONObject addon = new JSONObject("{url:'https://x.test/manifest.json',manifest:{id:'com.cncverse.stremiobridge.tv'}}");
        a.exploreSelected = new JSONObject().put("addon", addon).put("catalog", new JSONObject("{type:'movie',id:'cnc_1'}"));
        assertEquals("page-based addon steps by 20", 60, ExplorePaging.next(a, 40, 7));
        // With listed skip options, next returns the smallest numeric option above the request.
        // From 50 that is 100, and the non-numeric x does not stop it.
        a.exploreSelected.put("catalog", new JSONObject("{type:'movie',id:'p',extra:[{name:'skip',options:['0','x','50','100']}]}"));
        assertEquals(100, ExplorePaging.next(a, 50, 7));
        assertEquals("no option above the request ends", -1, ExplorePaging.next(a, 100, 7));
        // With skip only declared as supported, the step is the page size passed in: 40 + 20 = 60.
        a.exploreSelected.put("catalog", new JSONObject("{type:'movie',id:'p',extraSupported:['skip']}"));
        assertEquals(60, ExplorePaging.next(a, 40, 20));
        // MAX_VALUE - 5 + 10 would wrap to a negative number, so next returns -1 instead.
        assertEquals("overflow ends", -1, ExplorePaging.next(a, Integer.MAX_VALUE - 5, 10));
        assertTrue(ExplorePaging.supports(a.exploreSelected.getJSONObject("catalog")));
        // A catalog whose extras offer no skip cannot page.
        assertFalse(ExplorePaging.supports(new JSONObject("{extra:[{name:'genre'}]}")));
        // Results: dedup by id, blocked items hidden, a page of known titles pauses paging.
        ExplorePaging.State s = ExplorePaging.sync(a);
        // The first page has three metas. The isPorn one is hidden, leaving 2 results, but the
        // cursor still advances by all 3 received.
        ExplorePaging.complete(a, s, true, 0, new JSONObject("{metas:[{id:'1'},{id:'2',isPorn:true},{id:'3'}]}"), null);
        assertEquals(2, a.exploreResults.length());
        assertEquals(3, s.cursor);
        // A page whose ids are all already shown adds nothing and sets this message.
        ExplorePaging.complete(a, s, false, 3, new JSONObject("{metas:[{id:'1'},{id:'3'}]}"), null);
        assertEquals("No new titles on this page", s.message);
        ExplorePaging.complete(a, s, false, 5, new JSONObject("{metas:[]}"), null);
        assertTrue(a.exploreAtEnd);
        // A null response with no error object counts as a failure, and exploreRetryAt is set to
        // Long.MAX_VALUE.
        ExplorePaging.complete(a, s, false, 5, null, null);
        assertTrue(s.error);
        assertEquals(Long.MAX_VALUE, a.exploreRetryAt);

        String[] names = {"Quiet Orchard", "Blade of the Moonlit", "The Moonlit Blade", "Moonlit Harbor", "Moonlit Blade Season 2",
                "Paper Harbor", "Moonlit Blade", "Moonlit Blade Zero"};
        JSONObject[] res = {addon, new JSONObject("{type:'series'}")};
        for (int i = 0; i < names.length; i++) a.searchHits.add(new JSONObject[]{addon, res[1], new JSONObject().put("id", "t" + i).put("name", names[i])});
        // The double space and the capitals do not change the order. The exact name comes first,
        // then names that start with the query, shorter first. Then comes the phrase inside a
        // longer name, then both words out of order, then one word. Names with neither word stay
        // in input order.
        a.searchPageQuery = "Moonlit  BLADE";
        SearchRelevance.order(a);
        assertEquals(Arrays.asList("Moonlit Blade", "Moonlit Blade Zero", "Moonlit Blade Season 2", "The Moonlit Blade", "Blade of the Moonlit",
                "Moonlit Harbor", "Quiet Orchard", "Paper Harbor"), names());
        String q = SearchRelevance.norm("Moonlit Blade: 2");
        // The query keeps its number 2. A name with another number, 3, falls to group 5, below
        // group 4 for a name that has only the 2.
        assertEquals("a missing number sinks below a partial match", 5, SearchRelevance.rank(q, new JSONObject("{name:'Moonlit Blade Season 3'}")).group);
        assertEquals(4, SearchRelevance.rank(q, new JSONObject("{name:'Harbor 2'}")).group);
        JSONObject meta = new JSONObject("{id:'tt1',name:'Moonlit Blade',releaseInfo:'2024'}");
        // The first sight of this addon, id and year is accepted, and an identical copy is then
        // refused.
        assertTrue(SearchRelevance.accept(a, res, meta));
        assertFalse("same addon, same title", SearchRelevance.accept(a, res, new JSONObject(meta.toString())));
        assertTrue("another year is another title", SearchRelevance.accept(a, res, new JSONObject(meta.toString()).put("releaseInfo", "1999")));
        assertTrue("another addon", SearchRelevance.accept(a, new JSONObject[]{new JSONObject("{url:'https://y.test/manifest.json'}"), res[1]}, meta));
        // Metas without an id are accepted every time.
        assertTrue("no id is never merged", SearchRelevance.accept(a, res, new JSONObject("{name:'x'}")) && SearchRelevance.accept(a, res, new JSONObject("{name:'x'}")));
    }
}
