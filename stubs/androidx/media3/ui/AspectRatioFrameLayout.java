// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.ui;

/** Only the resize-mode constants are used. */
public final class AspectRatioFrameLayout {
    private AspectRatioFrameLayout() {}
    public static final int RESIZE_MODE_FIT = 0, RESIZE_MODE_ZOOM = 4;
}
