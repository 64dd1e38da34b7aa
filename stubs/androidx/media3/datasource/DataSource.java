// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.PlaybackException;

import java.util.Map;

public interface DataSource {
    interface Factory {
        /** Stand-in hook: opens the URI the way the library would before reading media (blocking, so off the
         *  main thread) and returns what the source learnt, as lower-case response header names
         *  (e.g. content-type). Throws the error the library would report when the open fails. */
        Map<String, String> open(Uri uri) throws PlaybackException;
    }
}
