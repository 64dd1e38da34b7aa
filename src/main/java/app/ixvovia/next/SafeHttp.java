/*
 * Opens an HTTP GET that follows redirects by hand, checking each address before connecting: it
 * must be https, name a host and carry no user info. At most six requests are made; a non-redirect
 * response, including 304, is returned still open for the caller to read and close.
 */
package app.ixvovia.next;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/** Manually validated HTTPS redirects. */
final class SafeHttp {

    /** An address that fails the check below, at the start or on a redirect. */
    static final class InsecureException extends Exception { InsecureException() { super("Insecure or invalid address"); } }

    /** Opens a GET only after the initial and every redirect target are validated. */
    static HttpURLConnection open(String url, int connectTimeout, int readTimeout, String accept, String userAgent) throws Exception {
        return open(url, connectTimeout, readTimeout, accept, userAgent, Collections.emptyMap());
    }

    /** As above, also sending headers on every request. */
    static HttpURLConnection open(String url, int connectTimeout, int readTimeout, String accept, String userAgent, Map<String, String> headers) throws Exception {
        for (int hop = 0; hop < 6; hop++) {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
                throw new InsecureException();
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            if (accept != null) c.setRequestProperty("Accept", accept);
            if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
            for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            int code = c.getResponseCode();
            // 304 falls inside 3xx but is not a redirect, so it is returned instead of being
            // followed.
            if (code < 300 || code >= 400 || code == HttpURLConnection.HTTP_NOT_MODIFIED) return c;
            String next = c.getHeaderField("Location");
            // Each redirect response is closed before its target is opened.
            c.disconnect();
            if (next == null || next.trim().isEmpty()) throw new Exception("Redirect without location");
            // A relative Location resolves against the current address; spaces become %20 because
            // URI parsing rejects raw spaces.
            url = uri.resolve(next.trim().replace(" ", "%20")).toString();
        }
        throw new Exception("Too many redirects");
    }
}
