package app.ixvovia.next;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    static void dump(View v, String ind, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        sb.append(ind).append(v.getClass().getSimpleName());
        if (v instanceof TextView) sb.append(" '").append(((TextView) v).getText()).append("'");
        if (v.getContentDescription() != null) sb.append(" cd=").append(v.getContentDescription());
        sb.append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ", sb);
    }
    @Test public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder sb = new StringBuilder(); dump(a.appFrame, "", sb); System.out.println(sb);
        assertEquals("app.ixvovia.next.publicpreview", a.getPackageName());
    }
}
