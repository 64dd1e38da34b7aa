/*
 * Builds Firebase Auth, token-refresh and Firestore REST requests as plain Req values and parses
 * their JSON replies, doing no I/O itself. A caller sends each Req, then passes the reply to
 * parseAuth or parseRefresh to get a Session, or to errorCode and then friendly to get text for
 * the user. The Firestore builders take a bearer token and a document path of the shape partPath
 * and metaPath produce. encodeFields and decodeFields translate field maps between plain JSON and
 * Firestore's typed value wrappers.
 */
package app.ixvovia.next;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Pure Firebase wire logic: Auth (email/password), securetoken refresh, and Firestore
// REST document fetch/commit — no Android classes.
final class FirebaseRest {
    static final String AUTH      = "https://identitytoolkit.googleapis.com/v1/";
    static final String TOKEN     = "https://securetoken.googleapis.com/v1/token";
    static final String FIRESTORE = "https://firestore.googleapis.com/v1/";

    private FirebaseRest() {}

    // Signed-in account state: uid, email, tokens and when the id token expires.
    static final class Session {
        /**
         * Fields start as empty strings, so a fresh Session is non-null but fails valid().
         */
        String uid = "", email = "", idToken = "", refreshToken = "";
        /**
         * Absolute time in milliseconds: the nowMs given to the parser plus the reply's expiry
         * seconds, never less than 60 seconds ahead.
         */
        long expiresAt;
        /**
         * A session counts as usable only with a well-formed uid and a non-empty refresh token;
         * the id token is not checked here.
         */
        boolean valid() { return validUid(uid) && !refreshToken.isEmpty(); }
    }

    // One HTTP request, described without doing any I/O.
    static final class Req {
        /**
         * bearer is null for Auth and token requests and holds the token for Firestore ones;
         * contentType and body are null for a GET.
         */
        final String method, url, contentType, body; final String bearer;
        Req(String m, String u, String ct, String b, String bearer) {
            method = m; url = u; contentType = ct; body = b; this.bearer = bearer; }
    }

    /**
     * The API key must be over ten characters after trimming. The project id must be 4 to 63
     * lowercase letters, digits or hyphens and must not start with a hyphen. Example: "my-app"
     * passes, and "My-App" fails on case.
     */
    static boolean configured(String apiKey, String projectId) {
        return apiKey != null && projectId != null
                && apiKey.trim().length() > 10
                && projectId.trim().matches("[a-z0-9][a-z0-9-]{3,62}");
    }
    static boolean validUid(String uid) { return uid != null && uid.matches("[A-Za-z0-9_-]{1,128}"); }
    static String normalizeEmail(String value) {
        if (value == null) return "";
        String s = Normalizer.normalize(value, Normalizer.Form.NFKC);
        StringBuilder out = new StringBuilder(s.length());
        // Steps by code point rather than char, so surrogate pairs stay together.
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i); i += Character.charCount(cp);
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) continue;
            // Remove zero-width, word-joiner, BOM and soft-hyphen characters.
            if ((cp >= 0x200B && cp <= 0x200D) || cp == 0x2060 || cp == 0xFEFF || cp == 0x00AD) continue;
            out.appendCodePoint(cp);
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }
    static String cleanEmail(String value) { return normalizeEmail(value); }
    static boolean validEmail(String value) {
        if (value == null) return false; String e = cleanEmail(value);
        return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") && e.length() <= 254;
    }

    /**
     * Form-encodes as UTF-8, so a space becomes '+'.
     */
    static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    static Req signUp(String key, String email, String password) throws Exception {
        return credentials("accounts:signUp", key, email, password);
    }
    static Req signIn(String key, String email, String password) throws Exception {
        return credentials("accounts:signInWithPassword", key, email, password);
    }
    /**
     * Shared by signUp and signIn. The email is cleaned the same way validEmail checks it, the
     * password is sent unchanged, and returnSecureToken asks for the tokens that parseAuth reads.
     */
    private static Req credentials(String method, String key, String email, String password)
            throws Exception {
        JSONObject o = new JSONObject()
                .put("email", cleanEmail(email))
                .put("password", password)
                .put("returnSecureToken", true);
        return new Req("POST", AUTH + method + "?key=" + enc(key), "application/json; charset=utf-8", o.toString(), null);
    }
    static Req resetPassword(String key, String email) throws Exception {
        JSONObject o = new JSONObject()
                .put("requestType", "PASSWORD_RESET")
                .put("email", cleanEmail(email));
        return new Req("POST", AUTH + "accounts:sendOobCode?key=" + enc(key), "application/json; charset=utf-8", o.toString(), null);
    }
    /**
     * The token endpoint takes a form-encoded body, not JSON, so the refresh token is URL-encoded
     * into that body.
     */
    static Req refresh(String key, String refreshToken) {
        String body = "grant_type=refresh_token&refresh_token=" + enc(refreshToken);
        return new Req("POST", TOKEN + "?key=" + enc(key), "application/x-www-form-urlencoded", body, null);
    }

    /**
     * Reads the camelCase sign-in reply. A missing localId, idToken or refreshToken makes
     * getString throw, and a bad uid or empty refresh token throws IllegalStateException.
     */
    static Session parseAuth(JSONObject response, long nowMs) throws Exception {
        Session s = new Session();
        s.uid = response.getString("localId");
        s.email = response.optString("email", "");
        s.idToken = response.getString("idToken");
        s.refreshToken = response.getString("refreshToken");
        // Expiry seconds default to 3600 when absent or unparsable, and are raised to at least 60.
        // Example: expiresIn "3600" with nowMs 1000 gives 3601000, and "30" is treated as 60.
        long secs = Math.max(60, parseLong(response.optString("expiresIn", "3600"), 3600));
        s.expiresAt = nowMs + (secs * 1000L);
        if (!s.valid()) throw new IllegalStateException("Bad auth response");
        return s;
    }
    /**
     * The refresh reply uses snake_case and has no email, so the email is copied from previous.
     * The uid and refresh token fall back to previous when the reply omits them, and a returned
     * refresh token replaces the old one.
     */
    static Session parseRefresh(JSONObject response, Session previous, long nowMs) throws Exception {
        Session s = new Session();
        s.uid = response.optString("user_id", previous == null ? "" : previous.uid);
        s.email = previous == null ? "" : previous.email;
        s.idToken = response.getString("id_token");
        s.refreshToken = response.optString("refresh_token", previous != null ? previous.refreshToken : "");
        long secs = Math.max(60, parseLong(response.optString("expires_in", "3600"), 3600));
        s.expiresAt = nowMs + (secs * 1000L);
        // Rejects a reply whose user_id differs from the session being refreshed. With no previous
        // session, the uid must come from the reply, or valid() fails.
        if (previous != null && !previous.uid.equals(s.uid)) throw new IllegalStateException("Account changed");
        if (!s.valid()) throw new IllegalStateException("Bad token response");
        return s;
    }
    /**
     * Any failure, including null or non-numeric text, returns the fallback.
     */
    static long parseLong(String value, long fallback) {
        try { return Long.parseLong(value.trim()); } catch (Exception e) { return fallback; }
    }

    // Error bodies look like {"error":{"status":"...","message":"..."}}; the code is taken
    // from the first word of message (or status when message is empty).
    static String errorCode(String response) {
        try {
            // Example: the message "WEAK_PASSWORD : Password should be at least 6 characters"
            // yields "WEAK_PASSWORD". "Quota exceeded." cuts to "Quota", which fails the pattern,
            // so a non-empty status wins. A body that is not JSON or lacks "error" gives "".
            JSONObject error = new JSONObject(response).getJSONObject("error");
            String raw = error.optString("message", "");
            if (raw.isEmpty()) raw = error.optString("status", "");
            // A leading space (cut 0) is not taken as the end of the code; trim removes it below.
            int cut = raw.indexOf(' ');
            if (cut > 0) raw = raw.substring(0, cut);
            raw = raw.trim();
            // A message that isn't an upper-case code falls back to a non-empty status.
            if (raw.matches("[A-Z][A-Z0-9_]*")) return raw;
            String status = error.optString("status", "").trim();
            return status.isEmpty() ? raw : status;
        } catch (Exception e) { return ""; }
    }

    /**
     * Maps errorCode results to text for the user. Null and "" (an unreadable or absent error
     * body) get the connectivity message, and unknown codes are shown in parentheses.
     */
    static String friendly(String code) {
        if (code == null) code = "";
        switch (code) {
            case "EMAIL_EXISTS": return "This email already has a Yoru account. Sign in instead.";
            case "EMAIL_EXISTS_WRONG_PASSWORD":
                return "This email already has a Yoru account, but that password is wrong. "
                        + "Tap Sign in, or Forgot password?";
            case "EMAIL_NOT_FOUND":
            case "INVALID_LOGIN_CREDENTIALS":
            case "INVALID_PASSWORD": return "Email or password is wrong.";
            case "USER_DISABLED": return "This account is disabled.";
            case "INVALID_EMAIL": return "That email has an extra space or symbol — retype it.";
            case "MISSING_PASSWORD": return "Enter your password.";
            case "WEAK_PASSWORD": return "Use a password with at least 6 characters.";
            case "TOO_MANY_ATTEMPTS_TRY_LATER": return "Too many tries. Wait a few minutes and try again.";
            case "OPERATION_NOT_ALLOWED": return "Email sign-in isn't enabled for this app yet.";
            // Refresh-token and account-lookup failures all ask for a fresh sign-in.
            case "INVALID_REFRESH_TOKEN":
            case "TOKEN_EXPIRED":
            case "USER_NOT_FOUND": return "Please sign in again.";
            case "PERMISSION_DENIED": return "Cloud access was refused. Please sign in again.";
            default: return code.isEmpty() ? "Couldn't reach the server. Check your internet."
                    : "Something went wrong (" + code + ").";
        }
    }

    // users/{uid}/profiles/{profile}/sync/{part}
    // users/{uid}/meta/{part}
    static String docUrl(String projectId, String docPath) {
        // Only the project id is encoded here; docPath is appended as is, so its segments must
        // already be checked, as partPath and metaPath do.
        return FIRESTORE + "projects/" + enc(projectId) + "/databases/(default)/documents/" + docPath;
    }
    static String partPath(String uid, String profile, String part) {
        // Checks each segment before joining: uid by validUid, profile by ProfilePolicy.valid, and
        // part as 1 to 20 lowercase letters, so neither uid nor part can hold a slash. Example:
        // uid "u1" and part "notes" give users/u1/profiles/{profile}/sync/notes.
        if (!validUid(uid) || !ProfilePolicy.valid(profile) || !part.matches("[a-z]{1,20}"))
            throw new IllegalArgumentException("path");
        return "users/" + uid + "/profiles/" + profile + "/sync/" + part;
    }
    static String metaPath(String uid, String part) {
        if (!validUid(uid) || !part.matches("[a-z]{1,20}"))
            throw new IllegalArgumentException("path");
        return "users/" + uid + "/meta/" + part;
    }

    /**
     * A GET carries only the bearer token, with no content type or body.
     */
    static Req getDoc(String projectId, String docPath, String token) {
        return new Req("GET", docUrl(projectId, docPath), null, null, token);
    }
    static Req patchDoc(String projectId, String docPath, String token, JSONObject values)
            throws Exception {
        // The document body holds only the typed field map.
        JSONObject body = new JSONObject().put("fields", encodeFields(values));
        return new Req("PATCH", docUrl(projectId, docPath),
                "application/json; charset=utf-8", body.toString(), token);
    }

    /**
     * The resource name used inside a commit body. Unlike docUrl, it has no host and does not
     * URL-encode the project id.
     */
    static String docName(String projectId, String docPath) {
        return "projects/" + projectId + "/databases/(default)/documents/" + docPath;
    }
    // One Firestore commit request updates every document in the map.
    static Req commit(String projectId, String token, Map<String, JSONObject> documents)
            throws Exception {
        // Each map entry becomes one update write in the map's iteration order, and an empty map
        // sends an empty writes array.
        JSONArray writes = new JSONArray();
        for (Map.Entry<String, JSONObject> document : documents.entrySet()) {
            writes.put(new JSONObject().put("update",
                    new JSONObject()
                            .put("name", docName(projectId, document.getKey()))
                            .put("fields", encodeFields(document.getValue()))));
        }
        return new Req("POST", FIRESTORE + "projects/" + enc(projectId)
                + "/databases/(default)/documents:commit",
                "application/json; charset=utf-8",
                new JSONObject().put("writes", writes).toString(), token);
    }

    // Firestore REST encodes every value as a typed wrapper. Strings are retained verbatim.
    static JSONObject encodeFields(JSONObject plain) throws Exception {
        // Integers and longs are sent as decimal strings under integerValue, and floats are
        // widened to double. Nested objects and arrays become stringValue text, so decodeFields
        // returns them as strings. Example: {"n":5,"on":true} becomes
        // {"n":{"integerValue":"5"},"on":{"booleanValue":true}}.
        JSONObject fields = new JSONObject();
        Iterator<String> it = plain.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object v = plain.get(key);
            JSONObject typed = new JSONObject();
            if (v instanceof Boolean) typed.put("booleanValue", v);
            else if (v instanceof Integer || v instanceof Long) typed.put("integerValue", String.valueOf(v));
            else if (v instanceof Double || v instanceof Float) typed.put("doubleValue", ((Number) v).doubleValue());
            else if (v instanceof JSONObject || v instanceof JSONArray) {
                // Nested JSON is stored as its text.
                typed.put("stringValue", v.toString());
            } else if (v == JSONObject.NULL) typed.put("nullValue", JSONObject.NULL);
            else typed.put("stringValue", String.valueOf(v));
            fields.put(key, typed);
        }
        return fields;
    }

    // Reverse of encodeFields; missing/unsupported fields are skipped.
    static JSONObject decodeFields(JSONObject document) throws Exception {
        // A null document or missing fields map gives an empty object. Wrappers that are not
        // objects, nullValue and other types are left out, so a key encoded from JSONObject.NULL
        // is absent after decoding. An integerValue that fails to parse becomes 0.
        JSONObject plain = new JSONObject();
        JSONObject fields = document == null ? null : document.optJSONObject("fields");
        if (fields == null) return plain;
        Iterator<String> it = fields.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONObject typed = fields.optJSONObject(key);
            if (typed == null) continue;
            if (typed.has("stringValue")) plain.put(key, typed.getString("stringValue"));
            else if (typed.has("integerValue"))
                plain.put(key, parseLong(typed.getString("integerValue"), 0));
            else if (typed.has("booleanValue")) plain.put(key, typed.getBoolean("booleanValue"));
            else if (typed.has("doubleValue")) plain.put(key, typed.getDouble("doubleValue"));
        }
        return plain;
    }
}
