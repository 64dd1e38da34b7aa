/*
 * Builds what a home-screen widget shows from a profile's stored watch history and resume
 * positions, and finds a poster thumbnail that is already cached. build reads the "history" JSON
 * array and the per-key "resume:" and "duration:" integers from the same SharedPreferences.
 * cachedPoster derives the cache file name from the normalised poster URL.
 */
package app.ixvovia.next;

import android.content.SharedPreferences;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetData {
    /**
     * Values of Model.state: locked hides all content, empty means no history entry qualified, and
     * item means the other fields are filled.
     */
    static final int LOCKED = 0;
    static final int EMPTY = 1;
    static final int ITEM = 2;
    private WidgetData() {}

    static final class Model {
        int state;
        String key = "";
        String title = "";
        String episode = "";
        String posterUrl = "";
        String backgroundUrl = "";
        boolean detached;
        /**
         * -1 when the stored duration is zero, otherwise 0 to 100.
         */
        int percent = -1;
        String position = "";
        int accent;
    }

    static Model build(SharedPreferences preferences, boolean unlocked, int accent) {
        Model model = new Model();
        model.accent = accent;
        if (!unlocked) { model.state = LOCKED; return model; }
        model.state = EMPTY;
        // The first history entry that still qualifies for resuming becomes the widget item.
        try {
            JSONArray history = new JSONArray(preferences.getString("history", "[]"));
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i);
                if (item == null) continue;
                String key = item.optString("key");
                if (key.isEmpty()) continue;
                int resume = preferences.getInt("resume:" + key, 0);
                int duration = preferences.getInt("duration:" + key, 0);
                if (!ResumePolicy.shouldResume(resume, duration)) continue;
                model.state = ITEM;
                model.key = key;
                model.title = item.optString("name", "Title");
                model.episode = item.optString("episode");
                model.detached = item.optBoolean("detached");
                JSONObject meta = item.optJSONObject("meta");
                if (meta != null) {
                    model.posterUrl = meta.optString("poster");
                    model.backgroundUrl = meta.optString("background");
                }
                // Long arithmetic keeps resume * 100 from overflowing; 30,000 of 120,000 ms gives
                // 25, and a resume past the duration is capped at 100.
                model.percent = duration > 0 ? (int) Math.min(100, resume * 100L / duration) : -1;
                // Minutes are not wrapped into hours, so 3,725,000 ms reads "62:05 watched".
                model.position = (resume / 60000) + ":" + String.format(Locale.ROOT, "%02d", resume / 1000 % 60) + " watched";
                return model;
            }
        } catch (Exception ignored) {}
        return model;
    }

    static File cachedPoster(File cacheDir, String url) {
        try {
            if (url == null || url.trim().isEmpty() || !PosterLoader.usable(url)) return null;
            // The file is named by the 64-character lowercase hex SHA-256 of the normalised URL,
            // so URLs that normalise alike share one thumbnail.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(PosterLoader.normalize(url).getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) name.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            File file = new File(new File(cacheDir, "poster-thumbs-v1"), name + ".jpg");
            // Only a non-empty file under 8 MiB counts as a cached poster; anything else, like a
            // blank or unusable URL or any failure, gives null.
            return file.isFile() && file.length() > 0 && file.length() < 8 * 1024 * 1024 ? file : null;
        } catch (Exception ignored) { return null; }
    }
}
