// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultMediaSourceFactory {
    private final DataSource.Factory dataSourceFactory;
    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

    public MediaSource createMediaSource(MediaItem item) {
        return new MediaSource() {
            @Override public MediaItem getMediaItem() { return item; }
            @Override public List<Map<String, String>> open() throws PlaybackException {
                Map<String, String> head = dataSourceFactory.open(item.localConfiguration.uri);
                // An HTML page is not media: the library's extractors would reject it with this code.
                String type = head.get("content-type");
                if (type != null && type.toLowerCase(java.util.Locale.ROOT).startsWith("text/html"))
                    throw new PlaybackException("None of the available extractors could read the stream ("
                            + type + ")", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
                return Collections.singletonList(head);
            }
        };
    }
}
