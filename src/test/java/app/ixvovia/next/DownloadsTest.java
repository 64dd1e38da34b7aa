/*
 * Tests the download queue, the download service and the Downloads settings page against media
 * fetched from MEDIA. moonlit() starts StandIn, builds MainActivity and sets a series meta as
 * though its details were open, so a download can be started from it. serve() takes the service
 * the app asked to start, runs it through Robolectric and waits until it stops itself. The tests
 * then read status, error and file from the first listed task and compare the file with the bytes
 * fetched from the same URL. The queue lives in memory for the whole process, so clear() deletes
 * every task after each test.
 */
package app.ixvovia.next;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Base HTTPS URL of the media files; broken and plain-HTTP variants are built from the same
     * host.
     */
    static final String MEDIA = "https://addon.test/media/";
    /**
     * The application context that receives service starts and posts notifications.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Downloads keeps its queue in memory for the process; each test starts from an empty one. */
    @After public void clear() { for (JSONObject t : Downloads.list(app)) Downloads.delete(app, t.optString("id")); }

    MainActivity moonlit(ActivityController<MainActivity> c) throws Exception {
        StandIn.start();
        MainActivity a = c.setup().visible().get();
        // Only episodes 1 and 3 carry season and episode numbers here.
        a.activeMeta = new JSONObject("{\"id\":\"tt9200001\",\"type\":\"series\",\"name\":\"Moonlit Blade\",\"videos\":["
                + "{\"id\":\"tt9200001:1:1\",\"season\":1,\"episode\":1},{\"id\":\"tt9200001:1:3\",\"season\":1,\"episode\":3}]}");
        a.activeType = "series";
        return a;
    }
    /**
     * A minimal stream, just url and title.
     */
    static JSONObject stream(String file) throws Exception { return new JSONObject().put("url", MEDIA + file).put("title", file); }
    static JSONObject addon() throws Exception { return new JSONObject().put("url", StandIn.ADDON); }

    /** Runs the service the app started, as the system would, until the queue is drained. */
    void serve() {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), i.getComponent().getClassName());
        // Robolectric does not run started services, so the test creates this one itself and sends
        // it one start command (flags 0, start id 1).
        DownloadService s = Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 1).get();
        // The service stopping itself is taken as the queue having drained.
        assertTrue(StandIn.await(() -> shadowOf(s).isStoppedBySelf(), 20000));
    }
    /**
     * Searches the whole window, allowing up to 3 s for the message to appear.
     */
    static boolean noticed(MainActivity a, String s) { return StandIn.await(() -> !StandIn.find(a.getWindow().getDecorView(), s).isEmpty(), 3000); }
    /**
     * Each test queues a single task, so the first listed entry is that task.
     */
    static JSONObject task(Application c) { return Downloads.list(c).get(0); }
    /**
     * Fetches the reference bytes from the same URL for comparison.
     */
    static byte[] served(String file) throws Exception { try (InputStream in = new URL(MEDIA + file).openStream()) { return in.readAllBytes(); } }

    @Test public void downloadRunsToDoneListedAndPlaysOffline() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        MainActivity a = moonlit(c);
        a.activeEpisode = "tt9200001:1:3";
        // A bare row for streamAction to add its download button to.
        LinearLayout row = new LinearLayout(a);
        DownloadsPage.streamAction(a, addon(), stream("moonlit-1-3.mp4"), row);
        row.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the Premium sheet
        // Tapping the button only shows the sheet; nothing is queued.
        assertTrue(Downloads.list(a).isEmpty());
        DownloadsPage.download(a, addon(), stream("moonlit-1-3.mp4")); // behind the gate
        assertTrue(noticed(a, "Downloading. Follow it in Settings → Downloads."));
        serve();
        JSONObject t = task(app);
        assertEquals("done", t.optString("status"));
        assertEquals("S1 E3", t.optString("episode"));
        // The finished file must match the served file byte for byte.
        assertArrayEquals(served("moonlit-1-3.mp4"), Files.readAllBytes(new File(t.optString("file")).toPath()));
        // A finished download is expected to post a notification whose text starts with
        // "Downloaded · 1.0 MB".
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras.getCharSequence("android.text")).startsWith("Downloaded · 1.0 MB")));
        c.newIntent(new Intent(a, MainActivity.class).putExtra("openDownloads", true));
        assertNotEquals(DownloadsPage.PAGE, a.page); // the notification's page asks for Premium too
        a.openSettingsGroup("downloads"); // behind the gate
        String page = StandIn.texts(a.content);
        assertTrue(page, page.contains("Moonlit Blade\nS1 E3\nDownloaded · 1.0 MB") && page.contains("Downloaded episodes & movies: 1 · 1.0 MB · "));
        StandIn.first(a.content, "Play offline").performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        PlatformPlayerActivity player = Robolectric.buildActivity(PlatformPlayerActivity.class, play).setup().get();
        assertTrue(StandIn.await(() -> player.prepared, 5000) && !player.failed && !player.isFinishing());
        // Two files outside the downloads folder, one in the cache and one reached by "../" from
        // Downloads.dir, plus a content URI.
        File foreign = new File(a.getCacheDir(), "foreign.mp4"), escape = new File(Downloads.dir(a), "../escape.mp4");
        Files.write(foreign.toPath(), new byte[1024]);
        Files.write(escape.toPath(), new byte[1024]);
        // Each of these URLs must leave the player failed.
        for (String url : new String[]{Uri.fromFile(foreign).toString(), "file://" + escape.getPath(),
                "content://com.android.externalstorage.documents/document/primary%3Ax.mp4"})
            assertTrue(url, Robolectric.buildActivity(PlatformPlayerActivity.class, new Intent(play).putExtra("url", url)).setup().get().failed);
    }

    @Test public void pauseResumeContinuesAndDeleteRemovesFile() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        MainActivity a = moonlit(c);
        a.activeEpisode = "tt9200001:1:1";
        // Pause as soon as the transfer starts; the wait lets the next progress check come after the first chunk.
        Downloads.Listener pauser = () -> {
            JSONObject t = task(app);
            // A total above 0 shows the transfer has begun, so the pause keeps a partial file.
            if ("running".equals(t.optString("status")) && t.optLong("total") > 0) {
                Downloads.pause(app, t.optString("id"));
                try { Thread.sleep(800); } catch (InterruptedException ignored) { }
            }
        };
        Downloads.addListener(pauser);
        DownloadsPage.download(a, addon(), stream("moonlit-1-1.mp4"));
        serve();
        assertEquals("paused", task(app).optString("status"));
        // Removing the listener lets the resumed run finish.
        Downloads.removeListener(pauser);
        long kept = new File(task(app).optString("file")).length();
        assertTrue(kept > 0 && kept < 5242880);
        a.openSettingsGroup("downloads");
        assertTrue(StandIn.texts(a.content).contains("Paused · "));
        // The resumed run must complete with the same bytes as the served file.
        StandIn.first(a.content, "Resume").performClick();
        serve();
        assertEquals("done", task(app).optString("status"));
        File file = new File(task(app).optString("file"));
        assertArrayEquals(served("moonlit-1-1.mp4"), Files.readAllBytes(file.toPath()));
        // Waits for the page to show the finished task before deleting it; the result is not
        // checked.
        StandIn.await(() -> StandIn.find(a.content, "Play offline").size() == 1, 5000);
        StandIn.first(a.content, "Delete").performClick();
        // Delete asks first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> false, 0);
        assertFalse(file.exists());
        assertTrue(Downloads.list(a).isEmpty());
        assertTrue(StandIn.await(() -> StandIn.find(a.content, "No downloads yet").size() == 1, 5000));
    }

    @Test public void folderChosenLabelledLostAndReset() throws Exception {
        MainActivity a = moonlit(Robolectric.buildActivity(MainActivity.class));
        a.openSettingsGroup("downloads");
        // With no folder chosen the page labels app storage.
        assertTrue(StandIn.texts(a.content).contains("Download folder\nApp storage / Movies / Yoru\n"));
        StandIn.first(a.content, "Choose folder").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A tree URI on primary storage, which the page labels "Internal storage / Movies / Yoru".
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies%2FYoru");
        // The picker's result is fed back by hand, as Robolectric does not deliver it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(StandIn.texts(a.content).contains("Download folder\nInternal storage / Movies / Yoru\n"));
        // The folder cannot be written here: the download is kept in app storage and says so.
        a.activeEpisode = "tt9200001:1:3";
        DownloadsPage.download(a, addon(), stream("moonlit-1-3.mp4"));
        serve();
        assertEquals("Kept in app storage: the chosen folder could not be written.", task(app).optString("error"));
        // The file is still written, in app storage.
        assertTrue(new File(task(app).optString("file")).isFile());
        // Releasing the tree leaves the folder chosen but without access, which the page reports
        // after a render.
        DownloadFolder.release(a, tree);
        a.render();
        assertTrue(StandIn.texts(a.content).contains("App storage / Movies / Yoru\nAccess to the chosen folder was lost."));
        StandIn.first(a.content, "Use app storage").performClick();
        // "Use app storage" drops the lost choice, and its button goes away.
        assertFalse(DownloadFolder.chosenButLost(a));
        assertTrue(StandIn.find(a.content, "Use app storage").isEmpty());
    }

    @Test public void refusalsFailuresAndRecovery() throws Exception {
        MainActivity a = moonlit(Robolectric.buildActivity(MainActivity.class));
        a.activeEpisode = "tt9200001:1:2";
        DownloadsPage.download(a, addon(), new JSONObject().put("url", "http://addon.test/media/moonlit-1-2.mp4"));
        // A plain-HTTP stream is refused before anything is queued.
        assertTrue(noticed(a, "Only direct HTTPS streams are supported."));
        assertTrue(Downloads.list(a).isEmpty());
        // The broken file answers 404, so the task ends failed with that HTTP code.
        DownloadsPage.download(a, addon(), stream("moonlit-1-2-broken.mp4"));
        serve();
        assertEquals("failed", task(app).optString("status"));
        assertEquals("The server refused the download (HTTP 404).", task(app).optString("error"));
        // A task left running by a killed process is queued again at start, and the service is started for it.
        String id = task(app).optString("id");
        Downloads.resume(a, id);
        // resume and next leave the task live without a service running, as after a killed
        // process.
        Downloads.next(a);
        assertTrue(Downloads.live(a, id));
        // Clearing the recorded starts makes the final check see only the start that recover
        // makes.
        shadowOf(app).clearStartedServices();
        Downloads.recover(a);
        assertEquals("queued", task(app).optString("status"));
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
