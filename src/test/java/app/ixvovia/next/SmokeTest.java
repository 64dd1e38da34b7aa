package app.ixvovia.next;

import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void homeShowsRows() throws Exception {
        StandIn.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        a.tab = "Addons"; a.page = ""; a.render();
        AddonsPage.install(a, StandIn.ADDON);
        assertTrue(StandIn.await(() -> a.addons().length() == 1, 10000));
        a.tab = "Home"; a.render();
        assertTrue(StandIn.await(() -> !a.feed.isEmpty(), 10000));
        System.out.println(StandIn.texts(a.appFrame));
    }
}
