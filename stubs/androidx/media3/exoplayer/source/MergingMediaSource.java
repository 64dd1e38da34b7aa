// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Plays its sources side by side; the player sees the tracks of all of them. With no media timing in the
 *  stand-in, adjustPeriodTimeOffsets has nothing to adjust. */
public final class MergingMediaSource implements MediaSource {
    private final MediaSource[] sources;
    public MergingMediaSource(boolean adjustPeriodTimeOffsets, MediaSource... sources) {
        if (sources.length == 0) throw new IllegalArgumentException();
        this.sources = sources.clone();
    }
    @Override public MediaItem getMediaItem() { return sources[0].getMediaItem(); }
    @Override public List<Map<String, String>> open() throws PlaybackException {
        List<Map<String, String>> heads = new ArrayList<>();
        for (MediaSource s : sources) heads.addAll(s.open());
        return heads;
    }
}
