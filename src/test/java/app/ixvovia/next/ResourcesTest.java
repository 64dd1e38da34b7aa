/*
 * Checks under Robolectric that the packaged manifest and resource table load. It asserts the
 * application's package name and class, the view ids of the widget layout, a few drawables
 * including the first built-in theme's, and one font. It also checks that every int field of R's
 * nested classes maps back to a resource entry with the same name.
 */
package app.ixvovia.next;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manifest and the resource table that aapt packages are what the app runs on. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void manifestAndResourcesLoad() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(BuildConfig.APPLICATION_ID, c.getPackageName());
        assertTrue(c instanceof YoruApplication);
        View widget = LayoutInflater.from(c).inflate(R.layout.yoru_widget, null);
        for (int id : new int[]{R.id.w_root, R.id.w_title, R.id.w_episode, R.id.w_label, R.id.w_progress, R.id.w_poster, R.id.w_strip})
            assertNotNull(widget.findViewById(id));
        // getIdentifier yields 0 when no drawable of that name exists, so the name serves as the
        // failure message. The third name is whatever BuiltinThemes.resource gives for the first
        // theme id.
        for (String name : new String[]{"ic_yoru_search", "ic_pl_play", BuiltinThemes.resource(ThemeSet.IDS[0])})
            assertNotEquals(name, 0, c.getResources().getIdentifier(name, "drawable", c.getPackageName()));
        // Each nested R class is reflected over; a field whose value resolves to a different entry
        // name fails with the class and field name, e.g. "id w_title", as the message.
        for (Class<?> type : R.class.getDeclaredClasses())
            for (java.lang.reflect.Field f : type.getDeclaredFields())
                if (f.getType() == int.class) try {
                    assertEquals(type.getSimpleName() + " " + f.getName(), f.getName(), c.getResources().getResourceEntryName(f.getInt(null)));
                } catch (IllegalAccessException e) { throw new AssertionError(e); }
        assertNotNull(c.getResources().getFont(R.font.roboto_medium_numbers));
    }
}
