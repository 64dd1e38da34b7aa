// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.common.util;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

public final class Util {
    private Util() {}
    /** Physical size of the default display's current mode. */
    public static Point getCurrentDisplayModeSize(Context context) {
        Display.Mode m = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getMode();
        return new Point(m.getPhysicalWidth(), m.getPhysicalHeight());
    }
}
