/*
 * Exercises the cloud account screen and profile sync through Robolectric. openAccount goes from
 * MainActivity's Settings to the Account row and builds YoruExtrasActivity from the intent that
 * row starts. account and syncNow type into that screen, tap it and wait for its message, while
 * remote reads back what the server holds for one part of the default profile. The three sync
 * tests skip themselves unless CloudAccount.configured() is true, and the screen test runs either
 * way and checks the not-set-up path when it is false. syncMergeRules checks the merge and
 * stamping rules on plain JSON, with no account involved.
 */
package app.ixvovia.next;

import static org.junit.Assert.*;
import static org.junit.Assume.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Account and sync against the stand-in. The sync tests need a build with the stand-in's Firebase values
 * (mvn -Dfirebase.apiKey=… -Dfirebase.projectId=…, see README); a default build runs the not-set-up test instead.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Numbers the sign-up addresses, so successive sign-ups made while the counter holds its count
     * use different emails.
     */
    static int accounts;
    MainActivity a;
    YoruExtrasActivity x;

    /**
     * Idling the main looper after the click lets posted work, such as a re-render or an activity
     * start, run before the caller checks any state.
     */
    void tap(android.view.View root, String s) { StandIn.first(root, s).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** Settings → Account, as the row opens it. */
    void openAccount() throws Exception {
        StandIn.start();
        a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        tap(a.appFrame, "Settings");
        tap(a.content, "Account, Cloud account and sync");
        // Robolectric only records a started activity and does not launch it, so the test builds
        // YoruExtrasActivity itself from the recorded intent.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(YoruExtrasActivity.class.getName(), i.getComponent().getClassName());
        x = Robolectric.buildActivity(YoruExtrasActivity.class, i).setup().visible().get();
    }

    /** Types the fields, taps the button and waits for the screen's message. */
    void account(String email, String password, String button, String expect) {
        x.emailField.setText(email);
        x.passwordField.setText(password);
        tap(x.body, button);
        // The screen's current message is the failure text, so a timeout shows what was said
        // instead of the expected text; sign-in finishes asynchronously, hence the 10 s poll.
        assertTrue(x.message, StandIn.await(() -> expect.equals(x.message), 10000));
    }

    /**
     * A sync gets 15 s because it is waited on until the screen reports "Synced.".
     */
    void syncNow() { tap(x.body, "Sync now"); assertTrue(x.message, StandIn.await(() -> "Synced.".equals(x.message), 15000)); }

    /** The stand-in's entries of a part of the default profile, read as CloudSync reads them. */
    JSONObject remote(String part) throws Exception {
        // The session supplies the uid that builds the part's path and the idToken for the read.
        FirebaseRest.Session s = CloudAccount.fresh(a);
        return CloudSync.getEntries(CloudAccount.projectId(), FirebaseRest.partPath(s.uid, "default", part), s.idToken, "entries");
    }

    @Test public void signUpSyncsLibraryAndHistoryBackIntoAFreshProfile() throws Exception {
        assumeTrue("needs the stand-in's Firebase values", CloudAccount.configured());
        openAccount();
        String email = "viewer" + (++accounts) + "@example.com";
        account(email, "secret1", "Create account", "Signed in. Syncing soon.");
        assertTrue(StandIn.texts(x.body).contains("Signed in as " + email));
        // Seeds the profile straight into prefs: one library item with meta id tt9200001, one
        // history row keyed series:tt9200001:1:1, and that key's resume and duration positions
        // (600000 of 1440000 ms).
        a.prefs().edit().putString("library", new JSONArray().put(new JSONObject().put("title", "Moonlit Blade").put("type", "Series")
                .put("status", "Watching").put("meta", new JSONObject().put("id", "tt9200001"))).toString())
                .putString("history", new JSONArray().put(ProfilesTest.row("series:tt9200001:1:1", "Moonlit Blade")).toString())
                .putInt("resume:series:tt9200001:1:1", 600000).putInt("duration:series:tt9200001:1:1", 1440000).commit();
        syncNow();
        assertTrue(StandIn.texts(x.body).contains("Default: 1 in library · 1 in history · 0 watched"));
        // The resume position travels inside the history entry's v object, so the server row
        // carries the 600000 stored locally.
        assertEquals(600000, remote("history").getJSONObject("series:tt9200001:1:1").getJSONObject("v").getInt("resume"));
        // Library entries on the server are keyed by "id:" plus the item's meta id.
        assertTrue(remote("library").has("id:tt9200001"));

        tap(x.body, "Sign out");
        // Emptying prefs after sign-out means anything present after the next sign-in and sync
        // came from the server.
        a.prefs().edit().clear().commit();
        account(email, "secret1", "Sign in", "Signed in. Syncing soon.");
        // An expiresAt one minute ahead marks the token as near expiry; the check after the sync
        // expects a different idToken than the one read here.
        CloudAccount.store(a).edit().putLong("expiresAt", System.currentTimeMillis() + 60_000).commit();
        String token = CloudAccount.session(a).idToken;
        syncNow();
        assertNotEquals("a token near expiry is refreshed", token, CloudAccount.session(a).idToken);
        assertEquals("Moonlit Blade", a.readLibrary().getJSONObject(0).getString("title"));
        assertTrue(a.history().getJSONObject(0).getBoolean("detached"));
        assertEquals(600000, a.prefs().getInt("resume:series:tt9200001:1:1", 0));
    }

    @Test public void wrongPasswordShowsTheFriendlyMessage() throws Exception {
        assumeTrue("needs the stand-in's Firebase values", CloudAccount.configured());
        openAccount();
        String email = "viewer" + (++accounts) + "@example.com";
        account(email, "secret1", "Create account", "Signed in. Syncing soon.");
        tap(x.body, "Sign out");
        assertTrue("the password is masked", x.passwordField.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        // The Firebase error texts come from FirebaseRest.friendly, so these checks follow its
        // wording; only the wrong-password sign-in text is spelled out.
        account(email, "wrong-one", "Sign in", "Email or password is wrong.");
        account(email, "wrong-one", "Create account", FirebaseRest.friendly("EMAIL_EXISTS_WRONG_PASSWORD"));
        account("not an email", "secret1", "Sign in", FirebaseRest.friendly("INVALID_EMAIL"));
        // None of the failed attempts may leave a session behind.
        assertFalse(CloudAccount.signedIn(a));
    }

    @Test public void historyClearReachesTheRemoteSide() throws Exception {
        assumeTrue("needs the stand-in's Firebase values", CloudAccount.configured());
        openAccount();
        account("viewer" + (++accounts) + "@example.com", "secret1", "Create account", "Signed in. Syncing soon.");
        // Two history rows, one episode key with season and episode and one key with only an id,
        // plus a resume position for the second.
        a.prefs().edit().putString("history", new JSONArray().put(ProfilesTest.row("series:tt9200001:1:2", "Moonlit Blade")).put(ProfilesTest.row("series:tt9100001", "Paper Harbor")).toString())
                .putInt("resume:series:tt9100001", 90000).commit();
        syncNow();
        // SyncMerge.live keeps only entries that are not deletions, so 2 here means both rows
        // reached the server as live values.
        assertEquals(2, SyncMerge.live(remote("history")).length());

        tap(a.content, "Privacy, Watch history and portable backup");
        tap(a.content, "Clear watch history");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work of the dialog's confirm button before the history is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.history().length());
        // The clear is recorded as a nonzero time for the profile until a sync sends it.
        assertTrue(HistoryClear.clearedAt(a, "default") > 0);
        tap(x.body, "Forget sync state"); // without the clear, a fresh comparison would bring the rows back
        syncNow();
        JSONObject h = remote("history");
        // After the sync the server still has both keys, but as deletions, so none is live.
        assertEquals(2, h.length());
        assertEquals(0, SyncMerge.live(h).length());
        // Once sent, the pending clear time is back to 0 and the rows do not return locally.
        assertEquals(0, HistoryClear.clearedAt(a, "default"));
        assertEquals(0, a.history().length());
    }

    /** The screen follows the build: without the Firebase values it says so and sync refuses. */
    @Test public void theAccountScreenFollowsTheBuildsFirebaseValues() throws Exception {
        openAccount();
        // Exactly one of the two shows: the NOT_SET_UP text when unconfigured, the Sign in button
        // when configured.
        assertEquals(!CloudAccount.configured(), StandIn.texts(x.body).contains(CloudAccount.NOT_SET_UP));
        assertEquals(CloudAccount.configured(), !StandIn.find(x.body, "Sign in").isEmpty());
        // configured rejects these two literal values as a key and project.
        assertFalse(FirebaseRest.configured("YOUR_FIREBASE_API_KEY", "YOUR_FIREBASE_PROJECT_ID"));
        if (CloudAccount.configured()) return;
        // A one-element array lets the callback lambda record the error it receives.
        String[] error = {null};
        CloudSync.syncNow(a, e -> error[0] = e);
        assertTrue(StandIn.await(() -> error[0] != null, 5000));
        assertEquals(CloudAccount.NOT_SET_UP, error[0]);
    }

    /** The merge and stamping rules the syncs rest on; a pending history clear leaves the other parts alone. */
    @Test public void syncMergeRules() throws Exception {
        // 100 days in milliseconds (8,640,000,000), so entry times of 1 to 10 ms lie about 100
        // days before now.
        long now = 100L * 24 * 3600_000;
        // Entries hold either a value v or a deletion d:true, each with a time t; old, a deletion
        // at t 1, is about 100 days old when merged.
        JSONObject local = new JSONObject("{a:{v:1,t:5},b:{v:1,t:9},c:{d:true,t:5},old:{d:true,t:1}}");
        JSONObject remote = new JSONObject("{a:{v:2,t:5},b:{v:2,t:7},c:{v:3,t:6},r:{v:4,t:2}}");
        JSONObject m = SyncMerge.merge(local, remote, now);
        assertEquals("equal times: remote wins", 2, m.getJSONObject("a").getInt("v"));
        assertEquals("newer local wins", 1, m.getJSONObject("b").getInt("v"));
        assertEquals("a newer value beats an older deletion", 3, m.getJSONObject("c").getInt("v"));
        assertEquals(4, m.getJSONObject("r").getInt("v"));
        assertFalse("deletions older than 60 days are purged", m.has("old"));

        // The ledger is built from the last synced entries; stamp then compares the plain current
        // values against it: same keeps t 3, changed gets now, gone becomes a deletion at now, and
        // dead, already a deletion and absent, is dropped.
        JSONObject ledger = SyncMerge.ledger(new JSONObject("{same:{v:1,t:3},changed:{v:1,t:3},gone:{v:1,t:3},dead:{d:true,t:4}}"));
        JSONObject s = SyncMerge.stamp(new JSONObject("{same:1,changed:2}"), ledger, now);
        assertEquals(3, s.getJSONObject("same").getLong("t"));
        assertEquals(now, s.getJSONObject("changed").getLong("t"));
        assertTrue(s.getJSONObject("gone").getBoolean("d"));
        assertEquals(now, s.getJSONObject("gone").getLong("t"));
        assertFalse(s.has("dead"));

        // The library part is merged with an empty remote side and now for both time arguments,
        // and is expected back unchanged.
        JSONObject lib = new JSONObject("{'id:x':{v:{title:'X'},t:10}}");
        assertEquals("a clear touches only the history part", lib.toString(),
                CloudSync.mergePart(Profiles.data(RuntimeEnvironment.getApplication(), "default"), "library", lib, new JSONObject(), now, now).toString());
    }
}
