package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The signed-in cloud account: the stored session, token refresh and the HTTP transport for
 * FirebaseRest's requests. Everything here but signedIn/configured does network I/O and must run
 * off the main thread.
 */
final class CloudAccount {
    private CloudAccount() {}

    /** Preference file holding the session (tokens). */
    static final String STORE = "yoru_account_v1";
    static final String NOT_SET_UP = "Cloud sync isn't set up in this build yet.";
    /** The id token is refreshed when it expires within this window. */
    static final long EARLY = 5 * 60_000L;

    /** One HTTP reply: status and body text, whatever the status. */
    static final class HttpResult {
        final int code; final String body;
        HttpResult(int code, String body) { this.code = code; this.body = body; }
    }

    /** A non-2xx reply; code is the Firebase error code (may be empty). */
    static final class CloudException extends Exception {
        final String code; final int status;
        CloudException(String code, int status) {
            super(code == null || code.isEmpty() ? "HTTP " + status : code);
            this.code = code == null ? "" : code; this.status = status;
        }
    }

    static SharedPreferences store(Context c) {
        return c.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    // ---------- configuration ----------

    /** False while BuildConfig still carries the placeholders. */
    static boolean configured() {
        String key = BuildConfig.FIREBASE_API_KEY, project = BuildConfig.FIREBASE_PROJECT_ID;
        return !key.startsWith("YOUR_FIREBASE_") && !project.startsWith("YOUR_FIREBASE_")
            && FirebaseRest.configured(key, project);
    }
    static String projectId() { return BuildConfig.FIREBASE_PROJECT_ID.trim(); }
    static String apiKey() { return BuildConfig.FIREBASE_API_KEY.trim(); }

    // ---------- session ----------

    /** The stored session, or null when none is stored or it is unusable. Cheap: prefs only. */
    static FirebaseRest.Session session(Context c) {
        SharedPreferences p = store(c);
        FirebaseRest.Session s = new FirebaseRest.Session();
        s.uid = p.getString("uid", ""); s.email = p.getString("email", "");
        s.idToken = p.getString("idToken", ""); s.refreshToken = p.getString("refreshToken", "");
        s.expiresAt = p.getLong("expiresAt", 0L);
        return s.valid() ? s : null;
    }

    static boolean signedIn(Context c) { return session(c) != null; }

    static String email(Context c) { return store(c).getString("email", ""); }

    static void save(Context c, FirebaseRest.Session s) {
        store(c).edit().putString("uid", s.uid).putString("email", s.email).putString("idToken", s.idToken)
            .putString("refreshToken", s.refreshToken).putLong("expiresAt", s.expiresAt).commit();
    }

    /** The stored session with a usable id token; refreshes it only near expiry. */
    static synchronized FirebaseRest.Session fresh(Context c) throws Exception {
        if (!configured()) throw new IllegalStateException(NOT_SET_UP);
        FirebaseRest.Session s = session(c);
        if (s == null) throw new IllegalStateException("Sign in to sync.");
        long now = System.currentTimeMillis();
        if (!s.idToken.isEmpty() && s.expiresAt - now > EARLY) return s;
        HttpResult r = call(FirebaseRest.refresh(apiKey(), s.refreshToken));
        FirebaseRest.Session next = FirebaseRest.parseRefresh(new JSONObject(r.body), s, now);
        // A sign-out or another sign-in during the refresh wins over this result.
        if (!s.uid.equals(store(c).getString("uid", ""))) throw new IllegalStateException("Sign in to sync.");
        save(c, next);
        return next;
    }

    // ---------- account calls (off the main thread) ----------

    static FirebaseRest.Session signIn(Context c, String email, String password) throws Exception {
        check(email, password);
        return signedIn(c, call(FirebaseRest.signIn(apiKey(), email, password)));
    }

    /** An existing account with the same password is simply signed in. */
    static FirebaseRest.Session signUp(Context c, String email, String password) throws Exception {
        check(email, password);
        try {
            return signedIn(c, call(FirebaseRest.signUp(apiKey(), email, password)));
        } catch (CloudException e) {
            if (!e.code.equals("EMAIL_EXISTS")) throw e;
            try {
                return signIn(c, email, password);
            } catch (CloudException wrong) {
                if (wrong.code.equals("INVALID_LOGIN_CREDENTIALS") || wrong.code.equals("INVALID_PASSWORD"))
                    throw new CloudException("EMAIL_EXISTS_WRONG_PASSWORD", wrong.status);
                throw e;
            }
        }
    }

    static void resetPassword(String email) throws Exception {
        check(email, "-");
        call(FirebaseRest.resetPassword(apiKey(), email));
    }

    /** Forgets the session and the ledgers (they belong to the account); local data stays. */
    static void signOut(Context c) {
        store(c).edit().clear().commit();
        CloudSync.forgetLedgers(c);
    }

    static void check(String email, String password) throws Exception {
        if (!configured()) throw new IllegalStateException(NOT_SET_UP);
        if (!FirebaseRest.validEmail(email)) throw new CloudException("INVALID_EMAIL", 0);
        if (password == null || password.isEmpty()) throw new CloudException("MISSING_PASSWORD", 0);
    }

    static FirebaseRest.Session signedIn(Context c, HttpResult r) throws Exception {
        FirebaseRest.Session s = FirebaseRest.parseAuth(new JSONObject(r.body), System.currentTimeMillis());
        FirebaseRest.Session old = session(c);
        // Ledgers of another account would turn its history into deletions here.
        if (old == null || !old.uid.equals(s.uid)) CloudSync.forgetLedgers(c);
        save(c, s);
        CloudSync.request(c, 500);
        return s;
    }

    // ---------- transport ----------

    /** Performs the request; any status is returned with its body. */
    static HttpResult exec(FirebaseRest.Req req) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(req.url).openConnection();
        try {
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setUseCaches(false);
            conn.setRequestMethod(req.method);
            conn.setRequestProperty("Accept", "application/json");
            if (req.contentType != null) conn.setRequestProperty("Content-Type", req.contentType);
            if (req.bearer != null) conn.setRequestProperty("Authorization", "Bearer " + req.bearer);
            if (req.body != null) {
                byte[] bytes = req.body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) { out.write(bytes); }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) return new HttpResult(code, "");
            try (InputStream body = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = body.read(chunk)) > 0;) buf.write(chunk, 0, n);
                return new HttpResult(code, new String(buf.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            conn.disconnect();
        }
    }

    /** exec, throwing CloudException unless the status is 2xx. */
    static HttpResult call(FirebaseRest.Req req) throws Exception {
        HttpResult r = exec(req);
        if (r.code < 200 || r.code >= 300) throw new CloudException(FirebaseRest.errorCode(r.body), r.code);
        return r;
    }

    /** Text for the person: Firebase codes through FirebaseRest.friendly, no reply as offline. */
    static String userMessage(Throwable t) {
        if (t instanceof CloudException) {
            CloudException e = (CloudException) t;
            return FirebaseRest.friendly(e.code.isEmpty() && e.status > 0 ? "HTTP_" + e.status : e.code);
        }
        if (t instanceof IOException) return FirebaseRest.friendly("");
        if (t instanceof IllegalStateException && t.getMessage() != null) return t.getMessage();
        return FirebaseRest.friendly(t.getClass().getSimpleName());
    }
}
