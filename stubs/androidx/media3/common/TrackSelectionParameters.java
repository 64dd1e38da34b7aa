// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.common;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Immutable track choices: disabled types, per-type overrides, preferred audio language, video size cap. */
public class TrackSelectionParameters {
    public final ImmutableSet<Integer> disabledTrackTypes;
    public final ImmutableMap<TrackGroup, TrackSelectionOverride> overrides;
    /**
     * The library keeps a list, preferredAudioLanguages, with normalized codes. This stub keeps
     * one string exactly as given.
     */
    public final String preferredAudioLanguage;
    public final int maxVideoWidth, maxVideoHeight;

    protected TrackSelectionParameters(Builder b) {
        disabledTrackTypes = ImmutableSet.copyOf(b.disabled); overrides = ImmutableMap.copyOf(b.overrides);
        preferredAudioLanguage = b.audioLanguage; maxVideoWidth = b.maxWidth; maxVideoHeight = b.maxHeight;
    }

    public Builder buildUpon() { return new Builder(this); }

    public static class Builder {
        final Set<Integer> disabled = new HashSet<>();
        final Map<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();
        String audioLanguage;
        int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;

        /** From the given parameters, or the defaults when null. */
        protected Builder(TrackSelectionParameters p) {
            // A null start gives defaults here. This stub has no counterpart to the library's
            // public Builder(Context).
            if (p == null) return;
            disabled.addAll(p.disabledTrackTypes); overrides.putAll(p.overrides);
            audioLanguage = p.preferredAudioLanguage; maxWidth = p.maxVideoWidth; maxHeight = p.maxVideoHeight;
        }
        public Builder clearOverridesOfType(int type) { overrides.keySet().removeIf(g -> g.type == type); return this; }
        public Builder setOverrideForType(TrackSelectionOverride o) {
            clearOverridesOfType(o.mediaTrackGroup.type); overrides.put(o.mediaTrackGroup, o); return this;
        }
        public Builder setTrackTypeDisabled(int type, boolean disabled) {
            if (disabled) this.disabled.add(type); else this.disabled.remove(type); return this;
        }
        public Builder setPreferredAudioLanguage(String language) { audioLanguage = language; return this; }
        public Builder setMaxVideoSize(int width, int height) { maxWidth = width; maxHeight = height; return this; }
        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
