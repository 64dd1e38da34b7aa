package app.ixvovia.next;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: starts the stand-in server (stubs/server) once per JVM on 127.0.0.1:443 with the sample data, trusts
 * its certificate, and finds views. Surefire's -Djdk.net.hosts.file maps the served names to this machine.
 */
final class StandIn {
    static final String HOSTS = "addon.test,addon2.test,graphql.anilist.co,dub-feed.example,downloads.example,"
            + "identitytoolkit.googleapis.com,securetoken.googleapis.com,firestore.googleapis.com";
    static final String ADDON = "https://addon.test/manifest.json", ADDON2 = "https://addon2.test/manifest.json";
    /** Stops the server; the next start() brings it back with fresh in-memory state. */
    static synchronized void stop() { server.StubServer.stop(); }

    static synchronized void start() throws Exception {
        // The Home carousel's endless frame loop would keep idle() busy, so its auto slide is off in tests.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("yoru_local", 0).edit().putBoolean("featuredAutoSlide", false).commit();
        if (System.getProperties().get("stub.server") != null) return;
        File dir = new File("target/test-stub");
        File ks = new File(dir, "stub.p12");
        if (!ks.isFile()) {
            dir.mkdirs();
            StringBuilder san = new StringBuilder();
            for (String h : HOSTS.split(",")) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(h);
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-alias", "stub", "-dname", "CN=stub", "-ext", san.toString(), "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        System.setProperty("stub.port", "443");
        server.StubServer.main(new String[]{"stubs/server/data", ks.getPath(), "changeit"});
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { trust.load(in, "changeit".toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** Runs the main looper and lets background work progress until the condition holds or the time is up. */
    static boolean await(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** Visible views under root whose text or content description equals s, depth first. */
    static List<View> find(View root, String s) {
        List<View> out = new ArrayList<>();
        collect(root, s, out);
        return out;
    }
    static void collect(View v, String s, List<View> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if ((v instanceof TextView && s.contentEquals(((TextView) v).getText())) || (v.getContentDescription() != null && s.contentEquals(v.getContentDescription()))) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s, out);
    }
    static View first(View root, String s) {
        List<View> all = find(root, s);
        if (all.isEmpty()) throw new AssertionError("no view '" + s + "'");
        return all.get(0);
    }
    /** Every visible text under root, one a line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }
    static void texts(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
