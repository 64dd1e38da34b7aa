// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.common;

/** Only a listener parameter type: the stand-in decodes no video, so it never learns a size. */
public final class VideoSize {
    public final int width, height;
    public VideoSize(int width, int height) { this.width = width; this.height = height; }
}
