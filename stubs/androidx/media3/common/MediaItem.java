// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public static final class LocalConfiguration {
        public final Uri uri;
        LocalConfiguration(Uri uri) { this.uri = uri; }
    }
    public final LocalConfiguration localConfiguration;
    private MediaItem(Uri uri) { localConfiguration = new LocalConfiguration(uri); }
    public static MediaItem fromUri(Uri uri) { return new MediaItem(uri); }
}
