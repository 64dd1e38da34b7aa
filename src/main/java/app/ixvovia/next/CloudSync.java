package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-way merge between this device and the signed-in account: one document
 * per profile and data class (library, history, watched, settings), plus one
 * document listing the profiles. Every item carries a timestamp and a deletion
 * marker.
 */
final class CloudSync {
    private CloudSync() {}

    static final String[] PARTS = {"library", "history", "watched", "settings"};

    /** Preference file holding the sync switches and status. */
    static final String STATE = "yoru_sync_v1";
    /** Preference file holding the last-synced ledger of each part. */
    static final String LEDGER = "yoru_sync_ledger_v1";
    /**
     * 921600 is 900 × 1024, compared against the character length of a part's entries string.
     */
    static final int MAX_DOC = 921600;

    // ---------- preferences ----------

    static SharedPreferences state(Context c) {
        return c.getApplicationContext().getSharedPreferences(STATE, Context.MODE_PRIVATE);
    }

    static SharedPreferences ledgers(Context c) {
        return c.getApplicationContext().getSharedPreferences(LEDGER, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return state(c).getBoolean("enabled", true);
    }

    static void setEnabled(Context c, boolean on) {
        state(c).edit().putBoolean("enabled", on).apply();
        if (on) request(c, 500);
    }

    /** Off by default. */
    static boolean wifiOnly(Context c) {
        return state(c).getBoolean("wifiOnly", false);
    }

    static void setWifiOnly(Context c, boolean on) {
        state(c).edit().putBoolean("wifiOnly", on).apply();
    }

    static long lastSync(Context c) {
        return state(c).getLong("last", 0L);
    }

    static String lastError(Context c) {
        return state(c).getString("error", "");
    }

    /**
     * Forgets what was last synced WITHOUT touching local data, and clears the
     * last sync time and error. Never deletes anything locally.
     */
    static void forgetLedgers(Context c) {
        // commit, not apply, so the ledgers are gone before this returns.
        ledgers(c).edit().clear().commit();
        state(c).edit().remove("last").remove("error").commit();
    }

    static boolean onWifi(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            // An unmetered network counts as Wi-Fi; any failure counts as not on Wi-Fi, so
            // Wi-Fi-only syncs wait.
            return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        } catch (Exception ignored) {
            return false;
        }
    }

    // ---------- scheduling ----------

    static final ExecutorService EX = Executors.newSingleThreadExecutor();
    static final Handler UI = new Handler(Looper.getMainLooper());

    static volatile boolean scheduled;
    static volatile boolean running;
    static volatile boolean dirty;
    static long dueAt;
    static volatile Runnable onApplied;
    static volatile YoruExtrasActivity onAppliedExtra;

    static volatile boolean applying;

    // ---------- change detection ----------

    static final java.util.Map<String, android.content.SharedPreferences.OnSharedPreferenceChangeListener>
        LISTENERS = new java.util.HashMap<>();

    /**
     * This set both decides which keys schedule a sync and which keys are uploaded and applied; a
     * key added here does all three.
     */
    static final Set<String> SETTINGS = new HashSet<>(java.util.Arrays.asList(
        "accent", "panelAlpha", "motion", "spoilerFree", "preferredAudio", "subtitleSize",
        "subtitleColour", "subtitleOverride", "autoNextEpisode", "dockLabels", "theme088",
        "glassPreset", "glassBlur", "glassClear", "glassTone", "glassTintColor",
        "glassEdge", "surfaceStyle", "homePosterShape", "homePosterSize", "homePosterCorners",
        "uiTextPercent", "catalogTextFont", "featuredAutoSlide"));

    /** Whether a change to this preference key should schedule a sync. */
    static boolean relevant(String key) {
        return key.equals("library") || key.equals("history")
            || key.startsWith("resume:") || key.startsWith("duration:")
            || Watched.valid(key) || SETTINGS.contains(key);
    }

    /** Registers a change listener on every profile that does not have one yet. */
    static synchronized void install(Context c) {
        final Context app = c.getApplicationContext();
        try {
            org.json.JSONArray list = Profiles.list(app);
            for (int i = 0; i < list.length(); i++) {
                final String id = list.getJSONObject(i).getString("id");
                // SharedPreferences keeps its change listeners only weakly, so this map holds the
                // strong reference that keeps each listener alive.
                if (LISTENERS.containsKey(id)) continue;
                android.content.SharedPreferences.OnSharedPreferenceChangeListener l =
                    (sp, key) -> {
                        // A null key arrives when the preferences are cleared; there is no single
                        // key to judge, so it is ignored.
                        if (key == null) return;
                        WatchClock.onChange(sp, key);
                        // WatchClock sees every change, including ones written by apply; only
                        // scheduling is skipped while applying is set.
                        if (applying || !relevant(key)) return;
                        // Resume positions are written often while watching, so
                        // they schedule a much later sync than other changes.
                        boolean heavy = key.startsWith("resume:") || key.startsWith("duration:");
                        request(app, heavy ? 300_000L : DEBOUNCE);
                    };
                LISTENERS.put(id, l);
                Profiles.data(app, id).registerOnSharedPreferenceChangeListener(l);
            }
        } catch (Throwable ignored) {
        }
    }

    static final long DEBOUNCE = 20_000L;

    /** Schedules a sync after the delay; an already scheduled earlier run is kept. */
    static void request(Context c, long delayMs) {
        final Context app = c.getApplicationContext();
        if (!CloudAccount.signedIn(app) || !enabled(app)) return;
        // A change during a run only sets dirty; the run's finally block sees it and schedules one
        // follow-up sync.
        if (running) { dirty = true; return; }

        // A negative delay is treated as zero.
        final long due = System.currentTimeMillis() + Math.max(0, delayMs);
        UI.post(() -> {
            // dueAt, pendingRun and the scheduling are only touched on the main thread. A
            // later-due request is dropped, so a 5-minute resume request never postpones a pending
            // 20-second run.
            if (scheduled && dueAt <= due) return; // already waiting to run sooner
            if (pendingRun != null) UI.removeCallbacks(pendingRun);
            scheduled = true;
            dueAt = due;
            pendingRun = () -> {
                scheduled = false;
                pendingRun = null;
                run(app, false, null);
            };
            // The delay is recomputed because this post may run later than the request.
            UI.postDelayed(pendingRun, Math.max(0, due - System.currentTimeMillis()));
        });
    }

    static Runnable pendingRun;

    /** On app open, sync soon unless the last sync was within the past minute. */
    static void onAppOpen(Context c) {
        install(c);
        // lastSync is 0 before the first sync, so a fresh install always schedules one; 60_000 ms
        // is one minute.
        if (System.currentTimeMillis() - lastSync(c) > 60_000) request(c, 1500);
    }

    /** Manual "Sync now". Reports the outcome. */
    static void syncNow(Context c, Done done) {
        // Manual sync skips the enabled and Wi-Fi checks but still needs sign-in.
        run(c.getApplicationContext(), true, done);
    }

    static interface Done { void done(String error); }

    static void run(Context app, boolean manual, Done done) {
        EX.execute(() -> {
            running = true;
            // Cleared at the start, so only changes made during this run cause the follow-up
            // request.
            dirty = false;
            boolean applied = false;
            String error = null;
            try {
                if (!CloudAccount.configured()) {
                    throw new IllegalStateException("Cloud sync isn't set up in this build yet.");
                }
                if (!CloudAccount.signedIn(app)) {
                    throw new IllegalStateException("Sign in to sync.");
                }
                // Returning here still runs the finally block: listeners are notified and any done
                // callback gets a null error.
                if (!manual && !enabled(app)) return;
                if (!manual && wifiOnly(app) && !onWifi(app)) {
                    state(app).edit().putString("error", "Waiting for Wi-Fi").apply();
                    return;
                }
                applied = syncAll(app);
                state(app).edit().putLong("last", System.currentTimeMillis()).putString("error", "").apply();
            } catch (Throwable t) {
                error = CloudAccount.userMessage(t);
                state(app).edit().putString("error", error).apply();
            } finally {
                running = false;
                final boolean refresh = applied;
                final String errorText = error;
                UI.post(() -> {
                    if (refresh && onApplied != null) {
                        try { onApplied.run(); } catch (Throwable ignored) {}
                    }
                    // Only automatic runs (done is null) notify this screen, and it is notified
                    // even when nothing was applied.
                    if (onAppliedExtra != null && done == null) {
                        try { onAppliedExtra.onSynced(); } catch (Throwable ignored) {}
                    }
                    if (done != null) done.done(errorText);
                });
                // If something changed while we were running, sync again soon.
                if (dirty) request(app, DEBOUNCE);
            }
        });
    }

    // ---------- the merge ----------

    /** Returns true when the profile list or the active profile's local data changed. */
    static boolean syncAll(Context app) throws Exception {
        FirebaseRest.Session s = CloudAccount.fresh(app);
        String project = CloudAccount.projectId();
        boolean changed = false;

        // Profiles themselves are part of the account and must follow it.
        changed |= syncProfiles(app, s, project);
        // Pick up any newly created profile before its data is merged.
        install(app);

        org.json.JSONArray list = Profiles.list(app);
        String active = Profiles.active(app);
        for (int i = 0; i < list.length(); i++) {
            String id = list.getJSONObject(i).getString("id");
            // A session is fetched again for each profile rather than reusing s.
            FirebaseRest.Session live = CloudAccount.fresh(app);
            if (syncProfile(app, live, project, id) && id.equals(active)) changed = true;
        }
        return changed;
    }

    static JSONObject getEntries(String project, String path, String token, String key) throws Exception {
        CloudAccount.HttpResult r = CloudAccount.exec(FirebaseRest.getDoc(project, path, token));
        // A missing document is read as no entries, so a first sync simply uploads the local
        // state.
        if (r.code == 404) return new JSONObject();
        if (r.code < 200 || r.code >= 300) throw new CloudAccount.CloudException(FirebaseRest.errorCode(r.body), r.code);
        JSONObject doc = FirebaseRest.decodeFields(new JSONObject(r.body));
        String raw = doc.optString(key, "");
        return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    }

    static JSONObject ledger(Context c, String key) {
        try {
            // An unreadable ledger is treated like an empty one, as if this key had never been
            // synced.
            return new JSONObject(ledgers(c).getString(key, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static boolean syncProfiles(Context app, FirebaseRest.Session s, String project) throws Exception {
        long now = System.currentTimeMillis();
        String path = FirebaseRest.metaPath(s.uid, "profiles");
        JSONObject remote = getEntries(project, path, s.idToken, "entries");

        org.json.JSONArray local = Profiles.list(app);
        JSONObject localMap = new JSONObject();
        for (int i = 0; i < local.length(); i++) {
            JSONObject p = local.getJSONObject(i);
            // Only name and avatar travel; other profile fields stay on this device.
            localMap.put(p.getString("id"), new JSONObject()
                .put("avatar", p.optInt("avatar", 0)).put("name", p.optString("name")));
        }
        // A separate copy, so edits below do not reach the local list until saveList.
        org.json.JSONArray next = new org.json.JSONArray(local.toString());
        JSONObject merged = SyncMerge.merge(SyncMerge.stamp(localMap, ledger(app, "profiles"), now), remote, now);

        // Apply remote changes locally, through the SAME rules used for creating
        // or renaming a profile. A synced value is untrusted server data: the id
        // must be valid, the name is sanitised, the avatar is kept within range,
        // and at most 12 profiles exist.
        boolean changed = false;
        java.util.Iterator<String> it = merged.keys();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject item = merged.getJSONObject(id);
            // The deletion marker still stays in merged and is uploaded; only the local removal is
            // skipped.
            if (item.optBoolean("d")) continue;                 // remote deletion ignored
            if (!ProfilePolicy.valid(id)) continue;             // untrusted id would not open
            JSONObject v = item.getJSONObject("v");

            String name;
            try { name = ProfilePolicy.name(v.optString("name")); }
            catch (Exception bad) { continue; }                 // unusable name: skip this item, don't stall

            // Add an unknown profile while below the limit, or update a known one.
            int existing = -1;
            for (int i = 0; i < next.length(); i++) {
                if (id.equals(next.getJSONObject(i).optString("id"))) existing = i;
            }
            if (existing < 0) {
                // The limit counts local profiles too, so remote additions fill only the slots
                // left below 12.
                if (next.length() >= 12) continue;              // profile limit
                next.put(new JSONObject().put("id", id).put("name", name)
                    .put("avatar", ProfileVisuals.choice(v.optInt("avatar", 0))));
            } else {
                JSONObject cur = next.getJSONObject(existing);
                // Compares the raw synced avatar; the stored value is the one
                // ProfileVisuals.choice returns.
                if (name.equals(cur.optString("name"))
                    && v.optInt("avatar", 0) == cur.optInt("avatar", 0)) continue; // genuinely unchanged
                cur.put("name", name).put("avatar", ProfileVisuals.choice(v.optInt("avatar", 0)));
            }
            changed = true;
        }
        if (changed) Profiles.saveList(app, next);

        if (SyncMerge.differs(merged, remote)) {
            java.util.Map<String, JSONObject> w = new java.util.LinkedHashMap<>();
            w.put(path, new JSONObject().put("entries", merged.toString()).put("updatedAt", now));
            CloudAccount.call(FirebaseRest.commit(project, s.idToken, w));
        }
        // Written after the remote commit and local save, so it records what both sides now hold.
        ledgers(app).edit().putString("profiles", SyncMerge.ledger(merged).toString()).commit();
        return changed;
    }

    static boolean syncProfile(Context app, FirebaseRest.Session s, String project, String profileId) throws Exception {
        long now = System.currentTimeMillis();
        android.content.SharedPreferences sp = Profiles.data(app, profileId);
        java.util.Map<String, JSONObject> writes = new java.util.LinkedHashMap<>();

        // Merge every part against its remote document and collect the changed
        // parts for one commit, before anything local changes.
        java.util.Map<String, JSONObject> merges = new java.util.HashMap<>();
        // Read once before the loop, so the same clear time is merged into every part and then
        // marked synced.
        long cleared = HistoryClear.clearedAt(app, profileId);
        for (String kind : PARTS) {
            String path = FirebaseRest.partPath(s.uid, profileId, kind);
            JSONObject remote = getEntries(project, path, s.idToken, "entries");
            // A pending "Clear watch history" is applied as deletions inside this merge.
            JSONObject input = mergePart(sp, kind, remote, ledger(app, profileId + ":" + kind), now, cleared);
            merges.put(kind, input);
            String raw = input.toString();
            // A part whose serialised entries reach MAX_DOC characters is not uploaded, though it
            // is still applied locally and recorded in the ledger.
            if (SyncMerge.differs(input, remote) && raw.length() < MAX_DOC) {
                writes.put(path, new JSONObject().put("entries", raw)
                    .put("updatedAt", now).put("count", SyncMerge.live(input).length()));
            }
        }

        // Apply under a marker so applying remote rows does not itself
        // schedule another sync.
        boolean changed;
        applying = true;
        try {
            // Local data changes before the upload; if the commit below throws, the ledgers and
            // the clear are not recorded and the next run merges again.
            changed = apply(sp, merges);
        } finally {
            applying = false;
        }

        // All changed parts of this profile go up in one commit.
        if (!writes.isEmpty()) CloudAccount.call(FirebaseRest.commit(project, s.idToken, writes));

        android.content.SharedPreferences.Editor eLedger = ledgers(app).edit();
        for (java.util.Map.Entry<String, JSONObject> e : merges.entrySet()) {
            eLedger.putString(profileId + ":" + e.getKey(), SyncMerge.ledger(e.getValue()).toString());
        }
        eLedger.commit();
        // The clear has been merged and recorded.
        HistoryClear.synced(app, profileId, cleared);
        return changed;
    }

    /**
     * Prepares one part for a sync WITHOUT writing local storage: stamps the
     * local values, optionally applies a history clear to the remote as a
     * deletion, then merges.
     */
    static JSONObject mergePart(SharedPreferences sp, String kind, JSONObject remote,
                         JSONObject ledger, long now, long clearedAt) throws Exception {
        // The clear is applied as deletions on the remote side only, and only for parts
        // HistoryClear.part accepts; 0 means no clear is pending.
        JSONObject input = SyncMerge.merge(SyncMerge.stamp(localItems(sp, kind), ledger, now), clearedAt > 0
            && HistoryClear.part(kind) ? HistoryClear.tombstone(remote, clearedAt) : remote, now);
        return input;
    }

    /** Snapshot of the local values for one data class, as a keyed object. */
    static JSONObject localItems(android.content.SharedPreferences sp, String kind) throws Exception {
        JSONObject out = new JSONObject();
        if (kind.equals("library")) {
            JSONArray arr = array(sp.getString("library", "[]"));
            // Keyed by libraryKey so copies of the same title share one row.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String key = libraryKey(item);
                // Items with neither a meta id nor a title are not uploaded.
                if (key.isEmpty()) continue;
                // The local-only `addon` field is not synced.
                out.put(key, slim(item, "addon"));
            }
        } else if (kind.equals("history")) {
            JSONArray arr = array(sp.getString("history", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null || item.optString("key").isEmpty()) continue;
                String key = item.optString("key");
                JSONObject value = slim(item, "addon", "detached");
                // Resume positions ride along so continue-watching is portable.
                value.put("resume", sp.getInt("resume:" + key, 0));
                value.put("duration", sp.getInt("duration:" + key, 0));
                out.put(key, value);
            }
        } else if (kind.equals("watched")) {
            for (java.util.Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                // Only true values count; a key stored as false is left out, as if unwatched.
                if (Watched.valid(entry.getKey()) && Boolean.TRUE.equals(entry.getValue())) {
                    out.put(entry.getKey(), 1);
                }
            }
        } else if (kind.equals("settings")) {
            for (java.util.Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                if (!SETTINGS.contains(entry.getKey())) continue;
                Object v = entry.getValue();
                // Types other than these five tags, such as string sets, are not synced.
                String t = v instanceof Boolean ? "b" : v instanceof Integer ? "i" : v instanceof Long
                    ? "l" : v instanceof Float ? "f" : v instanceof String ? "s" : "";
                if (t.isEmpty()) continue;
                // The float is widened to double so it serialises as a plain double; reading it
                // back with optDouble and casting to float gives the same float, e.g. 0.35f
                // becomes 0.3499999940395355 and returns as 0.35f.
                out.put(entry.getKey(), new JSONArray().put(t).put(v instanceof Float ? (double) (float) v : v));
            }
        }
        return out;
    }

    static JSONArray array(String raw) {
        try { return new JSONArray(raw); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * The cross-device identity for a library item: the meta id when present,
     * otherwise the lowercased title; empty when it has neither.
     */
    static String libraryKey(JSONObject item) {
        JSONObject meta = item.optJSONObject("meta");
        String id = meta == null ? "" : meta.optString("id", "").trim();
        // Different prefixes keep an id from colliding with a title, e.g. "Inception" with no meta
        // id gives "t:inception".
        if (!id.isEmpty()) return "id:" + id;
        // Locale.ROOT keeps the key the same on every device, whatever its language.
        String title = item.optString("title", "").trim().toLowerCase(java.util.Locale.ROOT);
        return title.isEmpty() ? "" : "t:" + title;
    }

    /** Catalog fields kept from an item's meta, in fixed order. */
    static final String[] META_KEYS = {"id", "type", "name", "poster", "background",
        "logo", "genres", "releaseInfo", "year", "imdbRating"};

    /** Copy without the excluded fields. Keys are copied in sorted order and meta
     * is trimmed to META_KEYS, so equal content gives an equal result. */
    static JSONObject slim(JSONObject item, String... strip) throws Exception {
        java.util.Set<String> skip = new HashSet<>(java.util.Arrays.asList(strip));
        // Sorted keys and trimmed meta make the same content hash the same in apply.
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        java.util.Iterator<String> ks = item.keys();
        while (ks.hasNext()) names.add(ks.next());
        JSONObject out = new JSONObject();
        for (String k : names) {
            if (skip.contains(k)) continue;
            Object v = item.get(k);
            if (k.equals("meta") && v instanceof JSONObject) {
                JSONObject meta = (JSONObject) v, fixed = new JSONObject();
                // Null meta fields are dropped, so null and missing compare equal.
                for (String m : META_KEYS) if (meta.has(m) && !meta.isNull(m)) fixed.put(m, meta.get(m));
                v = fixed;
            }
            out.put(k, v);
        }
        return out;
    }

    /** Writes merged live items back into local storage. Returns whether anything changed. */
    static boolean apply(android.content.SharedPreferences sp, java.util.Map<String, JSONObject> m) throws Exception {
        android.content.SharedPreferences.Editor e = sp.edit();
        boolean changed = false;

        // Library: keep this device's item when its synced fields match,
        // otherwise take the synced value with the local addon.
        JSONObject live = SyncMerge.live(m.get("library"));
        JSONArray cur = array(sp.getString("library", "[]"));
        JSONArray next = new JSONArray();
        java.util.Set<String> seen = new HashSet<>();
        for (int i = 0; i < cur.length(); i++) {
            JSONObject item = cur.optJSONObject(i);
            if (item == null) continue;
            String key = libraryKey(item); // stays safe for id-less items and stored duplicates
            // Items no longer live are removed locally, and a repeated key keeps only its first
            // copy.
            if (!live.has(key) || !seen.add(key)) continue;
            Object synced = live.get(key);
            // An unchanged item is kept as stored, so its addon and field layout stay untouched.
            if (SyncMerge.hash(slim(item, "addon")).equals(SyncMerge.hash(synced))) next.put(item);
            else next.put(withLocal(synced, item));
        }
        java.util.Iterator<String> ks = live.keys();
        // The 500 cap counts kept items too, so it limits only items new to this device.
        while (ks.hasNext() && next.length() < 500) {
            String k = ks.next();
            if (seen.add(k) && live.get(k) instanceof JSONObject) next.put(new JSONObject(live.get(k).toString()));
        }
        // Compared as text, so reordering or any field change counts as a change.
        if (!next.toString().equals(cur.toString())) { e.putString("library", next.toString()); changed = true; }

        // History: newest first, at most 20 rows; resume and duration are
        // stored in their own keys.
        JSONObject hIn = m.get("history");
        JSONArray hCur = array(sp.getString("history", "[]"));
        java.util.Map<String, JSONObject> local = new java.util.HashMap<>();
        for (int i = 0; i < hCur.length(); i++) {
            JSONObject o = hCur.optJSONObject(i);
            if (o != null) local.put(o.optString("key"), o);
        }
        JSONArray hNext = new JSONArray();
        // Rows beyond the newest 20 are dropped from local history.
        for (String k : SyncMerge.newestFirst(hIn)) {
            if (hNext.length() >= 20) break;
            Object v = hIn.getJSONObject(k).get("v");
            if (!(v instanceof JSONObject)) continue;

            JSONObject data = (JSONObject) v;
            JSONObject old = local.get(k);
            // Resume lives in its own flat key, so it is always set explicitly.
            int resume = data.optInt("resume", 0);
            int duration = data.optInt("duration", 0);
            // Strip resume from the row: it is stored flat.
            JSONObject rest = new JSONObject(data.toString());
            rest.remove("resume");
            rest.remove("duration");
            JSONObject row;
            if (old == null) {
                // Rows that first arrive through sync are stored as detached.
                rest.put("detached", true);
                row = rest;
            } else {
                // Keep the local row when its synced fields are unchanged.
                JSONObject localSync = slim(old, "addon", "detached");
                localSync.put("resume", sp.getInt("resume:" + k, 0));
                localSync.put("duration", sp.getInt("duration:" + k, 0));
                // Resume and duration are part of the comparison, so a moved resume position
                // replaces the row.
                if (SyncMerge.hash(localSync).equals(SyncMerge.hash(data))) {
                    hNext.put(old);
                    continue;
                }
                if (old.has("addon")) rest.put("addon", old.get("addon"));
                // Keep the device-local detached flag.
                if (old.optBoolean("detached")) rest.put("detached", true);
                row = rest;
            }

            hNext.put(row);
            // Only values that differ are written, keeping unchanged keys out of the commit.
            if (sp.getInt("resume:" + k, 0) != resume) e.putInt("resume:" + k, resume);
            if (sp.getInt("duration:" + k, 0) != duration) e.putInt("duration:" + k, duration);
            changed = true;
        }
        if (!hNext.toString().equals(hCur.toString())) { e.putString("history", hNext.toString()); changed = true; }

        // Watched: presence-only, so applying a deletion means removing the key.
        JSONObject watched = m.get("watched");
        // Snapshot before any edits; editor changes are not visible in it, so watched and settings
        // compare against stored values.
        java.util.Map<String, ?> wLocal = sp.getAll();
        java.util.Iterator<String> wks = watched.keys();
        while (wks.hasNext()) {
            String k = wks.next();
            if (!Watched.valid(k)) continue;
            boolean deleted = watched.getJSONObject(k).optBoolean("d");
            boolean has = Boolean.TRUE.equals(wLocal.get(k));
            // A locally stored false is overwritten with true.
            if (!deleted && !has) { e.putBoolean(k, true); changed = true; }
            if (deleted && wLocal.containsKey(k)) { e.remove(k); changed = true; }
        }

        // Settings: each value carries its type tag. A deletion removes a locally
        // present value, and a value identical to the current one is skipped, so
        // it does not mark settings changed.
        JSONObject settings = m.get("settings");
        java.util.Iterator<String> sks = settings.keys();
        while (sks.hasNext()) {
            String k = sks.next();
            if (!SETTINGS.contains(k)) continue;

            JSONObject item = settings.getJSONObject(k);
            // A remotely deleted setting must not survive locally.
            if (item.optBoolean("d")) {
                if (wLocal.containsKey(k)) { e.remove(k); changed = true; }
                continue;
            }

            JSONArray wire = item.optJSONArray("v");
            if (wire == null || wire.length() != 2) continue;

            String type = wire.optString(0);
            Object current = wLocal.get(k);
            if (type.equals("b")) {
                boolean value = wire.optBoolean(1);
                // A local value of another type is replaced with the synced type.
                if (current instanceof Boolean && (Boolean) current == value) continue;
                e.putBoolean(k, value);
            } else if (type.equals("i")) {
                int value = wire.optInt(1);
                if (current instanceof Integer && (Integer) current == value) continue;
                e.putInt(k, value);
            } else if (type.equals("l")) {
                long value = wire.optLong(1);
                if (current instanceof Long && (Long) current == value) continue;
                e.putLong(k, value);
            } else if (type.equals("f")) {
                float value = (float) wire.optDouble(1);
                if (current instanceof Float && (Float) current == value) continue;
                e.putFloat(k, value);
            } else if (type.equals("s")) {
                String value = wire.optString(1);
                if (value.equals(current)) continue;
                e.putString(k, value);
            } else {
                continue;
            }
            changed = true;
        }

        // One synchronous commit for all four classes, only when something changed.
        if (changed) e.commit();
        return changed;
    }

    /** The winning synced value, carrying over the device-local addon field. */
    static JSONObject withLocal(Object synced, JSONObject local) throws Exception {
        // Copied through its text so the stored row does not share the merged object.
        JSONObject out = new JSONObject(synced.toString());
        if (local.has("addon")) out.put("addon", local.get("addon"));
        return out;
    }

    /** Counts for the profile UI: [library, history, watched]. */
    static int[] counts(Context c, String profileId) {
        int[] out = new int[3];
        try {
            android.content.SharedPreferences sp = Profiles.data(c, profileId);
            out[0] = array(sp.getString("library", "[]")).length();
            out[1] = array(sp.getString("history", "[]")).length();
            for (java.util.Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                if (Watched.valid(e.getKey()) && Boolean.TRUE.equals(e.getValue())) out[2]++;
            }
        } catch (Exception ignored) {
        }
        return out;
    }
}
