// Part of the stand-in HTTPS server (see StubServer): the sign-in service and document store that
// FirebaseRest/CloudSync talk to (accounts:signUp/signInWithPassword/sendOobCode, token refresh,
// document GET and documents:commit), kept in memory. Any API key is accepted.
package server;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps every account, token and document in in-memory maps behind synchronized handlers, so
 * nothing survives a restart. Access is decided by the fixed allowed check rather than by security
 * rules deployed per project, as the hosted services do.
 */
final class Cloud {
    static final long LIFE = 3600;
    final Map<String, String[]> accounts = new HashMap<>();          // email -> {uid, password}
    final Map<String, String[]> idTokens = new HashMap<>();          // idToken -> {uid, expiry seconds}
    final Map<String, String> refreshTokens = new HashMap<>();       // refreshToken -> uid
    final Map<String, Map<String, Object>> docs = new HashMap<>();   // full document name -> document
    final SecureRandom random = new SecureRandom();

    String token(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(abc.charAt(random.nextInt(abc.length())));
        return s.toString();
    }
    static void error(StubServer.Call c, int code, String message, String status) throws Exception {
        c.json(code, Json.map("error", Json.map("code", (long) code, "message", message, "status", status)));
    }
    String email(String uid) {
        for (Map.Entry<String, String[]> e : accounts.entrySet()) if (e.getValue()[0].equals(uid)) return e.getKey();
        return "";
    }
    /** Issues a fresh id token (and a refresh token unless one is given) for uid. */
    Map<String, Object> session(String uid, String refresh) {
        String id = "stub." + token(40);
        idTokens.put(id, new String[]{uid, String.valueOf(Instant.now().getEpochSecond() + LIFE)});
        if (refresh == null) refreshTokens.put(refresh = token(48), uid);
        return Json.map("idToken", id, "refreshToken", refresh, "expiresIn", String.valueOf(LIFE), "localId", uid, "email", email(uid));
    }

    synchronized void auth(StubServer.Call c) throws Exception {
        if (!c.method.equals("POST") || !c.path.startsWith("/v1/accounts:")) { c.notFound(); return; }
        if (c.param("key") == null || c.param("key").isEmpty()) { error(c, 400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"); return; }
        Map<String, Object> body = Json.obj(Json.parse(c.body()));
        String op = c.path.substring(13), email = Json.str(body, "email").trim().toLowerCase(Locale.ROOT), pw = Json.str(body, "password");
        String[] account = accounts.get(email);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { error(c, 400, "INVALID_EMAIL", "INVALID_ARGUMENT"); return; }
        switch (op) {
            case "signUp":
                if (pw.isEmpty()) { error(c, 400, "MISSING_PASSWORD", "INVALID_ARGUMENT"); return; }
                if (pw.length() < 6) { error(c, 400, "WEAK_PASSWORD : Password should be at least 6 characters", "INVALID_ARGUMENT"); return; }
                if (account != null) { error(c, 400, "EMAIL_EXISTS", "INVALID_ARGUMENT"); return; }
                accounts.put(email, new String[]{token(28), pw});
                Map<String, Object> up = session(accounts.get(email)[0], null);
                up.put("kind", "identitytoolkit#SignupNewUserResponse");
                c.json(200, up); return;
            case "signInWithPassword":
                if (pw.isEmpty()) { error(c, 400, "MISSING_PASSWORD", "INVALID_ARGUMENT"); return; }
                if (account == null) { error(c, 400, "EMAIL_NOT_FOUND", "INVALID_ARGUMENT"); return; }
                if (!account[1].equals(pw)) { error(c, 400, "INVALID_PASSWORD", "INVALID_ARGUMENT"); return; }
                Map<String, Object> in = session(account[0], null);
                in.put("kind", "identitytoolkit#VerifyPasswordResponse"); in.put("registered", true);
                c.json(200, in); return;
            case "sendOobCode":
                if (!"PASSWORD_RESET".equals(Json.str(body, "requestType"))) { error(c, 400, "INVALID_REQ_TYPE", "INVALID_ARGUMENT"); return; }
                if (account == null) { error(c, 400, "EMAIL_NOT_FOUND", "INVALID_ARGUMENT"); return; }
                System.out.println("  (password reset requested for " + email + "; no mail is sent)");
                c.json(200, Json.map("kind", "identitytoolkit#GetOobConfirmationCodeResponse", "email", email)); return;
            default: c.notFound();
        }
    }

    /** POST /v1/token, form body grant_type=refresh_token&refresh_token=…; answers in snake_case. */
    synchronized void token(StubServer.Call c) throws Exception {
        if (!c.method.equals("POST") || !c.path.equals("/v1/token")) { c.notFound(); return; }
        Map<String, String> form = new HashMap<>();
        for (String kv : c.body().split("&")) { int e = kv.indexOf('='); if (e > 0) form.put(kv.substring(0, e), StubServer.decode(kv.substring(e + 1))); }
        if (!"refresh_token".equals(form.get("grant_type"))) { error(c, 400, "INVALID_GRANT_TYPE", "INVALID_ARGUMENT"); return; }
        String refresh = form.get("refresh_token"), uid = refresh == null ? null : refreshTokens.get(refresh);
        if (uid == null) { error(c, 400, "INVALID_REFRESH_TOKEN", "INVALID_ARGUMENT"); return; }
        Map<String, Object> s = session(uid, refresh);
        c.json(200, Json.map("access_token", s.get("idToken"), "expires_in", s.get("expiresIn"), "token_type", "Bearer",
            "refresh_token", refresh, "id_token", s.get("idToken"), "user_id", uid, "project_id", "stub"));
    }

    /** GET …/documents/<path> and POST …/documents:commit, both needing a live Bearer id token for users/<uid>/…. */
    synchronized void firestore(StubServer.Call c) throws Exception {
        String path = StubServer.decode(c.path), prefix = "/v1/projects/";
        int docs0 = path.indexOf("/databases/(default)/documents");
        if (!path.startsWith(prefix) || docs0 < 0) { c.notFound(); return; }
        String project = path.substring(prefix.length(), docs0), root = "projects/" + project + "/databases/(default)/documents";
        String rest = path.substring(docs0 + "/databases/(default)/documents".length());
        String auth = c.header("Authorization");
        // Hosted Firestore only honours ID tokens minted for its own project, but here any live
        // token issued by this class is accepted, whatever project name appears in the path.
        String[] t = auth == null || !auth.startsWith("Bearer ") ? null : idTokens.get(auth.substring(7).trim());
        if (t == null || Long.parseLong(t[1]) < Instant.now().getEpochSecond()) {
            error(c, 401, "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or other valid authentication credential.", "UNAUTHENTICATED");
            return;
        }
        String now = Instant.now().toString();
        if (c.method.equals("GET") && rest.startsWith("/")) {
            String name = root + rest;
            // A GET on a collection path has an odd segment count, so it ends in 403 here, whereas
            // Firestore would list that collection's documents.
            if (!allowed(rest.substring(1), t[0])) { error(c, 403, "Missing or insufficient permissions.", "PERMISSION_DENIED"); return; }
            Map<String, Object> doc = docs.get(name);
            if (doc == null) error(c, 404, "Document \"" + name + "\" not found.", "NOT_FOUND");
            else c.json(200, doc);
        } else if (c.method.equals("POST") && rest.equals(":commit")) {
            List<Object> writes = Json.arr(Json.obj(Json.parse(c.body())).get("writes"));
            List<Object[]> apply = new ArrayList<>();
            for (Object w : writes) {
                Map<String, Object> write = Json.obj(w), update = write == null ? null : Json.obj(write.get("update"));
                String name = update != null ? Json.str(update, "name") : write == null ? "" : Json.str(write, "delete");
                if (!name.startsWith(root + "/")) { error(c, 400, "Invalid document name \"" + name + "\".", "INVALID_ARGUMENT"); return; }
                if (!allowed(name.substring(root.length() + 1), t[0])) { error(c, 403, "Missing or insufficient permissions.", "PERMISSION_DENIED"); return; }
                Map<String, Object> fields = update == null ? null : Json.obj(update.get("fields"));
                // Only update and delete writes are understood, and updateMask, currentDocument
                // preconditions and field transforms are ignored. Every update therefore replaces
                // the whole field map, whereas Firestore merges masked fields and rejects writes
                // whose precondition fails.
                apply.add(new Object[]{name, update == null ? null : Json.map("name", name, "fields", fields == null ? new LinkedHashMap<>() : fields,
                    "createTime", docs.containsKey(name) ? docs.get(name).get("createTime") : now, "updateTime", now)});
            }
            List<Object> results = new ArrayList<>();
            for (Object[] e : apply) {
                if (e[1] == null) { docs.remove((String) e[0]); results.add(new LinkedHashMap<>()); }
                else { docs.put((String) e[0], Json.obj(e[1])); results.add(Json.map("updateTime", now)); }
            }
            c.json(200, Json.map("writeResults", results, "commitTime", now));
        } else c.notFound();
    }

    /** A signed-in user may touch only documents under users/<own uid>/, with collection/document pairs. */
    static boolean allowed(String docPath, String uid) {
        String[] seg = docPath.split("/");
        return seg.length >= 2 && seg.length % 2 == 0 && seg[0].equals("users") && seg[1].equals(uid) && !docPath.contains("//");
    }
}
