/*
 * Exercises the pure rule classes without any UI: addon endpoint building and resource matching,
 * portable backup export, validation and merging, catalog row planning with Home layout ordering,
 * and Explore filter extras. Each test builds small JSON inputs with the lenient org.json syntax
 * (unquoted keys, single quotes) and asserts the exact strings, counts or exceptions the rules
 * produce.
 */
package app.ixvovia.next;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the compiled classes hold: addon protocol, backup, catalog planning, explore extras (sync merge: CloudTest; streams: DetailsTest; licence: SettingsTest). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Parses lenient JSON so the fixtures can skip quoting keys.
     */
    static JSONObject o(String json) throws Exception { return new JSONObject(json); }

    @Test public void addonEndpointsAndResourceSupport() throws Exception {
        // The manifest path's "manifest.json" is replaced by resource/type/id/extra plus ".json",
        // the query "?k=1" is kept, and the space in "top rated" becomes %20.
        assertEquals("https://h.test/base/catalog/movie/top%20rated/genre=Action.json?k=1",
                AddonProtocol.endpoint("https://h.test/base/manifest.json?k=1", "catalog", "movie", "top rated", "genre=Action"));
        // A plain http scheme, a URL not ending in manifest.json, and one carrying user info must
        // each throw IllegalArgumentException.
        for (String bad : new String[]{"http://h.test/manifest.json", "https://h.test/addon.json", "https://u:p@h.test/manifest.json"})
            try { AddonProtocol.endpoint(bad, "meta", "movie", "x", ""); fail(bad); } catch (IllegalArgumentException expected) {}
        // The manifest declares "catalog" as a bare string and "stream" as an object limited to
        // type series and id prefix "tt".
        JSONObject m = o("{resources:['catalog',{name:'stream',types:['series'],idPrefixes:['tt']}],types:['movie','series']}");
        assertTrue(AddonProtocol.supports(m, "stream", "series", "tt1:1:2"));
        // Rejected because the stream resource lists only series; the next case is rejected
        // because "kitsu:1" lacks the "tt" prefix.
        assertFalse(AddonProtocol.supports(m, "stream", "movie", "tt1"));
        assertFalse(AddonProtocol.supports(m, "stream", "series", "kitsu:1"));
    }

    @Test public void portableBackupValidatesAndMergesWithoutClobbering() throws Exception {
        // A watched mark is "watched:" followed by two 64-character parts; it is put in the map as
        // a boolean entry.
        String mark = "watched:" + "a".repeat(64) + ":" + "b".repeat(64);
        Map<String, Object> mine = new HashMap<>();
        mine.put("library", "[{\"title\":\"Dune\",\"type\":\"Movies\",\"status\":\"Watching\",\"meta\":{\"id\":\"tt1\"}}]");
        mine.put(mark, true);
        mine.put("panelAlpha", 999);
        mine.put("motion", false);
        JSONObject exported = PortableBackup.export(mine);
        // panelAlpha 999 is outside the accepted range, so export drops it rather than failing.
        assertFalse("out-of-range setting left out", exported.getJSONObject("settings").has("panelAlpha"));
        // Only title, type and status survive export; the "meta" object is stripped.
        assertEquals(o("{title:'Dune',type:'Movies',status:'Watching'}").toString(), exported.getJSONArray("library").getJSONObject(0).toString());
        // Edits the exported text to insert a second title, Arrival, before Dune, then runs it
        // through validation.
        JSONObject back = PortableBackup.validate(exported.toString().replace("[{\"title\":\"Dune\"", "[{\"title\":\"Arrival\",\"type\":\"Movies\",\"status\":\"Plan to watch\"},{\"title\":\"Dune\""));
        Map<String, Object> fresh = new HashMap<>(mine);
        // The device's library holds " dune " with different case and padding; the merge is
        // expected to treat it as Dune, so only Arrival counts as added.
        fresh.put("library", "[{\"title\":\" dune \",\"type\":\"Movies\"}]");
        fresh.remove(mark);
        JSONObject merged = PortableBackup.merge(back, fresh);
        assertEquals(1, merged.getInt("addedTitles"));
        // The mark was removed from fresh, so the merge reports it as the single new mark.
        assertEquals(Arrays.asList(mark).toString(), merged.getJSONArray("newMarks").toString().replace("\"", ""));
        // fresh already holds motion, and the merge result must leave it out rather than overwrite
        // it.
        assertFalse("local motion kept", merged.getJSONObject("settings").has("motion"));
        // Too-deep nesting, version 2, an unknown top-level key, a duplicated mark and panelAlpha
        // 205 must each be refused with JSONException.
        for (String bad : new String[]{"[[[[[[[[[[]]]]]]]]]]", "{format:'yoru-portable',version:2,library:[],watched:[],settings:{}}",
                "{format:'yoru-portable',version:1,library:[],watched:[],settings:{},extra:1}",
                "{format:'yoru-portable',version:1,library:[],watched:['" + mark + "','" + mark + "'],settings:{}}",
                "{format:'yoru-portable',version:1,library:[],watched:[],settings:{panelAlpha:205}}"})
            try { PortableBackup.validate(bad); fail(bad); } catch (org.json.JSONException expected) {}
    }

    @Test public void catalogPlanningAndHomeLayoutOrder() throws Exception {
        // The fixture mixes usable and unusable catalogs: one plain, one with a required genre,
        // one needing search, one with an empty type, and a second addon over http.
        JSONArray addons = new JSONArray()
                .put(o("{url:'https://a.test/manifest.json',manifest:{catalogs:[{type:'movie',id:'top',name:'Top'},"
                        + "{type:'movie',id:'g',name:'By genre',extra:[{name:'genre',isRequired:true,options:['Sci Fi','Drama']}]},"
                        + "{type:'movie',id:'s',extra:[{name:'search',isRequired:true}]},{type:'',id:'x'}]}}"))
                .put(o("{url:'http://b.test/manifest.json',manifest:{catalogs:[{type:'movie',id:'top'}]}}"));
        List<CatalogPlan.Row> rows = CatalogPlan.rows(addons);
        // Only a's "top" and "g" rows remain; the search-only catalog, the empty type and the http
        // addon are dropped.
        assertEquals(2, rows.size());
        // A required option extra takes its first option, so the label joins the catalog name and
        // "Sci Fi" with a middle dot.
        assertEquals("By genre · Sci Fi", rows.get(1).label);
        assertEquals("https://a.test/catalog/movie/g/genre=Sci%20Fi.json", rows.get(1).key);
        JSONObject layout = new JSONObject();
        // state returns the layout entry for that row, so setting pinned on it marks the row in
        // place.
        HomeLayout.state(layout, rows.get(1)).put("pinned", true);
        assertEquals(rows.get(1), HomeLayout.ordered(rows, layout, false).get(0));
        // Moving the unpinned top row up by one must still leave the pinned row first.
        HomeLayout.move(layout, rows, rows.get(0), -1);
        assertEquals("a move never crosses the pinned boundary", rows.get(1), HomeLayout.ordered(rows, layout, false).get(0));
        HomeLayout.state(layout, rows.get(0)).put("hidden", true);
        assertEquals(1, HomeLayout.ordered(rows, layout, false).size());
        // Passing true includes hidden rows, so both come back.
        assertEquals(2, HomeLayout.ordered(rows, layout, true).size());
    }

    @Test public void exploreExtrasFollowTheCatalog() throws Exception {
        // genre is required with two options, year is optional, and skip has no options and is not
        // picked.
        JSONObject catalog = o("{extra:[{name:'genre',isRequired:true,options:['Sci Fi','Drama']},{name:'year',options:['2024']},{name:'skip'}]}");
        Map<String, String> pick = new HashMap<>();
        pick.put("year", "2024");
        try { ExplorePlan.extra(catalog, pick); fail("required genre missing"); } catch (IllegalArgumentException expected) {}
        pick.put("genre", "Sci Fi");
        // Values are URL-encoded and joined with & in the catalog's extra order; unpicked skip is
        // omitted.
        assertEquals("genre=Sci%20Fi&year=2024", ExplorePlan.extra(catalog, pick));
        pick.put("genre", "Horror");
        try { ExplorePlan.extra(catalog, pick); fail("value outside the options"); } catch (IllegalArgumentException expected) {}
        // The label capitalises the extra's name, "year" becoming "Year".
        assertEquals("Year", ExplorePlan.filterLabel(catalog.getJSONArray("extra").getJSONObject(1)));
        assertTrue(ExplorePlan.canBrowse(catalog));
        // A catalog that needs a search term cannot be browsed.
        assertFalse(ExplorePlan.canBrowse(o("{extra:[{name:'search',isRequired:true}]}")));
    }
}
