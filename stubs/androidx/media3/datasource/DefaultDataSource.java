// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.datasource;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import androidx.media3.common.PlaybackException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public final class DefaultDataSource {
    private DefaultDataSource() {}

    /** file: and content: URIs are opened locally; every other URI goes to the wrapped (http) factory. */
    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory base;
        public Factory(Context context, DataSource.Factory base) { this.context = context.getApplicationContext(); this.base = base; }

        @Override public Map<String, String> open(Uri uri) throws PlaybackException {
            String scheme = uri.getScheme();
            Map<String, String> head = new HashMap<>();
            if (scheme == null || "file".equalsIgnoreCase(scheme)) {
                File f = new File(uri.getPath());
                if (!f.isFile()) throw new PlaybackException("File not found: " + f, null, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
                if (!f.canRead()) throw new PlaybackException("Cannot read " + f, null, PlaybackException.ERROR_CODE_IO_NO_PERMISSION);
                head.put("content-length", String.valueOf(f.length()));
                return head;
            }
            if ("content".equalsIgnoreCase(scheme)) {
                try (AssetFileDescriptor d = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                    if (d == null) throw new FileNotFoundException(uri.toString());
                } catch (FileNotFoundException e) {
                    throw new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
                } catch (SecurityException e) {
                    throw new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NO_PERMISSION);
                } catch (Exception e) {
                    throw new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
                }
                String type = context.getContentResolver().getType(uri);
                if (type != null) head.put("content-type", type);
                return head;
            }
            // The library reads asset:, android.resource: and data: URIs itself. This stub sends
            // those URIs, like any other non-file, non-content URI, to the base factory.
            return base.open(uri);
        }
    }
}
