/*
 * Drives the first launch, the tab dock, Home feeds and addon install, enable and disable through
 * MainActivity under Robolectric. Addons go in through Settings, Sources, the manifest URL field
 * and Install. Home is then checked by counting loaded rails and finding the carousel, with
 * StandIn.await bounding each wait for background loads.
 */
package app.ixvovia.next;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, the shell, Home and addon management, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    MainActivity a;

    @Before public void start() throws Exception {
        StandIn.start();
        a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /**
     * Clicks the first view with that label even if it is not itself clickable, then drains the
     * main looper.
     */
    void tap(String s) { StandIn.first(a.appFrame, s).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    void install(String url) {
        tap("Settings");
        tap("Sources, Addons that supply catalogs and streams");
        // findField only searches the content view, so the Sources page must already be open.
        findField().setText(url);
        tap("Install addon");
    }
    EditText findField() {
        for (View v : StandIn.find(a.content, "Addon manifest URL")) if (v instanceof EditText) return (EditText) v;
        throw new AssertionError("no URL field");
    }
    int rails() {
        int n = 0;
        // A feed box counts only when it is visible and its first child is a RecyclerView, so
        // hidden boxes and boxes showing anything else are left out.
        for (View box : a.feedViews.values()) if (box.getVisibility() == View.VISIBLE && ((android.view.ViewGroup) box).getChildAt(0) instanceof RecyclerView) n++;
        return n;
    }

    @Test public void opensOnAnEmptyHomeWithTheDock() {
        assertEquals("Home", a.tab);
        for (String tab : new String[]{"Home", "Search", "Schedule", "Library", "Settings"}) assertFalse(StandIn.find(a.appFrame, tab).isEmpty());
        assertTrue(StandIn.texts(a.content).contains("Nothing to show yet"));
        tap("Library");
        assertEquals("Library", a.tab);
        a.onBackPressed();
        assertEquals("Home", a.tab);
    }

    @Test public void installedAddonFillsHomeAndDisablingEmptiesIt() {
        install(StandIn.ADDON);
        assertTrue(StandIn.await(() -> a.addons().length() == 1, 10000));
        a.onBackPressed();
        tap("Home");
        // The installed addon yields two rails.
        assertTrue("rows load with posters", StandIn.await(() -> rails() == 2, 15000));
        assertTrue("the featured carousel", StandIn.await(() -> a.hero instanceof android.view.ViewGroup && ((android.view.ViewGroup) a.hero).getChildAt(0) instanceof HeroCarousel, 5000));
        tap("Settings");
        tap("Sources, Addons that supply catalogs and streams");
        ((Switch) StandIn.first(a.content, "Enable Test Addon")).setChecked(false);
        // With the switch unchecked, Home shows the empty message; checking it again brings both
        // rails back.
        tap("Home");
        assertTrue(StandIn.texts(a.content).contains("Nothing to show yet"));
        tap("Settings");
        tap("Sources, Addons that supply catalogs and streams");
        ((Switch) StandIn.first(a.content, "Enable Test Addon")).setChecked(true);
        tap("Home");
        assertTrue(StandIn.await(() -> rails() == 2, 15000));
    }

    @Test public void refusedAddonsShowTheAddonError() {
        // Plain http fails the URL check and an unreachable host fails when fetched; in both cases
        // nothing is installed.
        String[][] cases = {{"http://addon.test/manifest.json", "Invalid HTTPS URL"}, {"https://nowhere.test/manifest.json", "Server name could not be reached"}};
        for (String[] c : cases) {
            install(c[0]);
            View screen = a.getWindow().getDecorView();
            assertTrue(c[0], StandIn.await(() -> StandIn.texts(screen).contains("Manifest\n" + c[1]), 10000));
            assertEquals(0, a.addons().length());
            // Back leaves the Sources page, so the next case's install() can reach it from
            // Settings again.
            a.onBackPressed();
        }
    }

    @Test public void aFailedCatalogRetriesAndPullToRefreshReloads() throws Exception {
        install(StandIn.ADDON);
        assertTrue(StandIn.await(() -> a.addons().length() == 1, 10000));
        StandIn.stop();
        tap("Home");
        // With loads failing, each of the two catalogs records an error.
        assertTrue(StandIn.await(() -> a.feedErrors.size() == 2, 15000));
        assertTrue(StandIn.texts(a.content).contains("Could not load this catalog. Check connection or try again."));
        StandIn.start();
        StandIn.first(a.content, "Retry").performClick();
        assertTrue(StandIn.await(() -> rails() >= 1, 15000));
        // Clearing the feed first makes the wait below show that the refresh fetched again rather
        // than finding old rows.
        a.feed.clear();
        ((HomePullScrollView) a.homeScroll).performAccessibilityAction(16909313, null);
        assertTrue("pull to refresh fetches again", StandIn.await(() -> a.feed.size() >= 1 && rails() >= 1, 15000));
    }
}
