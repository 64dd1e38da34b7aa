// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;

public final class ExoPlaybackException extends PlaybackException {
    public static final int TYPE_SOURCE = 0, TYPE_RENDERER = 1;
    public final int type;
    /** Set only for renderer errors. */
    public final Format rendererFormat;
    public ExoPlaybackException(String message, Throwable cause, int errorCode, int type, Format rendererFormat) {
        super(message, cause, errorCode); this.type = type; this.rendererFormat = rendererFormat;
    }
}
