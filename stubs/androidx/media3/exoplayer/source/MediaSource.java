// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;

import java.util.List;
import java.util.Map;

public interface MediaSource {
    MediaItem getMediaItem();

    /** Stand-in hook: opens every media URI of this source (blocking, off the main thread) and returns the
     *  response head of each, in order (see DataSource.Factory.open). Throws the first failure. */
    List<Map<String, String>> open() throws PlaybackException;
}
