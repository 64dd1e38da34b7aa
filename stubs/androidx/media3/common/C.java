// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.common;

public final class C {
    private C() {}
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_AUDIO = 1, TRACK_TYPE_VIDEO = 2, TRACK_TYPE_TEXT = 3;
}
