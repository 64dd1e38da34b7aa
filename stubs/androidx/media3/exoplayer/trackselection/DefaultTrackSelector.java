// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

import androidx.media3.common.TrackSelectionParameters;

/** Holds the player's track selection parameters; ExoPlayer applies them to its track groups. */
public final class DefaultTrackSelector {
    private TrackSelectionParameters parameters = new Parameters.Builder(null).build();

    public DefaultTrackSelector(Context context) {}
    public Parameters.Builder buildUponParameters() { return new Parameters.Builder(parameters); }
    public void setParameters(TrackSelectionParameters parameters) { this.parameters = parameters; }
    public TrackSelectionParameters getParameters() { return parameters; }

    public static final class Parameters extends TrackSelectionParameters {
        Parameters(Builder b) { super(b); }
        @Override public Builder buildUpon() { return new Builder(this); }

        public static final class Builder extends TrackSelectionParameters.Builder {
            Builder(TrackSelectionParameters from) { super(from); }
            // No renderers and no known video sizes in the stand-in: every track counts as supported, and a
            // video track that does not fit the size cap is still chosen when nothing fits, so these flags and
            // the viewport change nothing here.
            public Builder setExceedRendererCapabilitiesIfNecessary(boolean b) { return this; }
            public Builder setExceedVideoConstraintsIfNecessary(boolean b) { return this; }
            public Builder setExceedAudioConstraintsIfNecessary(boolean b) { return this; }
            public Builder setViewportSizeToPhysicalDisplaySize(Context context, boolean orientationMayChange) { return this; }
            @Override public Parameters build() { return new Parameters(this); }
        }
    }
}
