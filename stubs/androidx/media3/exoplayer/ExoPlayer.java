// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public interface ExoPlayer extends Player {
    void setMediaSource(MediaSource source);
    /** Null until a video track is selected. */
    Format getVideoFormat();
    Format getAudioFormat();
    void addAnalyticsListener(AnalyticsListener listener);

    final class Builder {
        private final Context context;
        private DefaultTrackSelector trackSelector;
        public Builder(Context context, DefaultRenderersFactory renderersFactory) { this.context = context; }
        public Builder setTrackSelector(DefaultTrackSelector selector) { trackSelector = selector; return this; }
        /** The player calls back on the looper of the thread that builds it (the main looper if it has none). */
        public ExoPlayer build() { return new ExoPlayerImpl(trackSelector != null ? trackSelector : new DefaultTrackSelector(context)); }
    }
}
