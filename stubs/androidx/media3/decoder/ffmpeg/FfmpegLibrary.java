// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.decoder.ffmpeg;

/** The stand-in bundles no native FFmpeg library. */
public final class FfmpegLibrary {
    private FfmpegLibrary() {}
    public static boolean isAvailable() { return false; }
    /** Null when the library is not available, as in the library. */
    public static String getVersion() { return null; }
}
