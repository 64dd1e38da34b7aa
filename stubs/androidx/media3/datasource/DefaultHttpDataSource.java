// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    public static final class Factory implements DataSource.Factory {
        private final Map<String, String> headers = new HashMap<>();
        private int connectTimeoutMs = 8000, readTimeoutMs = 8000;
        private boolean allowCrossProtocolRedirects;

        public Factory() {}
        public Factory setDefaultRequestProperties(Map<String, String> properties) { headers.clear(); headers.putAll(properties); return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { allowCrossProtocolRedirects = allow; return this; }

        /** Sends the GET the library opens media with (same headers, timeouts and redirect rule), reads only the
         *  response head and hangs up. Errors map to the library's codes: a non-2xx answer is BAD_HTTP_STATUS,
         *  a timeout is CONNECTION_TIMEOUT, an unresolved host, refused connection, TLS failure or refused
         *  cross-protocol redirect is CONNECTION_FAILED. */
        @Override public Map<String, String> open(Uri uri) throws PlaybackException {
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                throw new PlaybackException("Unsupported scheme: " + scheme, null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            try {
                URL url = new URL(uri.toString());
                for (int hop = 0; hop <= 20; hop++) {
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    try {
                        c.setInstanceFollowRedirects(false);
                        c.setConnectTimeout(connectTimeoutMs);
                        c.setReadTimeout(readTimeoutMs);
                        // The library also sends its own Accept-Encoding header (identity unless
                        // gzip is allowed). This stub sends only these default properties.
                        for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
                        int code = c.getResponseCode();
                        String location = c.getHeaderField("Location");
                        // The library follows only codes 300, 301, 302, 303, 307 and 308, and
                        // fails a redirect that has no Location. This stub follows any 3xx that
                        // has a Location.
                        if (code >= 300 && code < 400 && location != null) {
                            URL next = new URL(url, location);
                            if (!allowCrossProtocolRedirects && !next.getProtocol().equalsIgnoreCase(url.getProtocol()))
                                throw new PlaybackException("Disallowed cross-protocol redirect to " + next, null,
                                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
                            url = next;
                            continue;
                        }
                        if (code < 200 || code > 299)
                            throw new PlaybackException("Response code: " + code, null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
                        Map<String, String> head = new HashMap<>();
                        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
                            if (e.getKey() != null && !e.getValue().isEmpty()) head.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
                        return head;
                    } finally {
                        c.disconnect();
                    }
                }
                throw new PlaybackException("Too many redirects", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            } catch (SocketTimeoutException e) {
                throw new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
            } catch (IOException e) {
                // The library reports a cleartext-not-permitted IOException as
                // ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED. This stub maps every IOException that is
                // not a timeout to CONNECTION_FAILED.
                throw new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            }
        }
    }
}
