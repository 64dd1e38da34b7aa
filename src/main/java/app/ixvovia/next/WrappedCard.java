/*
 * Gathers a year-in-review summary for one profile and paints it as a fixed-size share image.
 * compute walks the profile's history and preferences to fill a Stats object, and render then
 * draws those values over the profile's card background. glass, fit and ellipsize are the drawing
 * helpers render uses for panels and text, while longestStreak and hoursText turn raw data into
 * display values.
 */
package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class WrappedCard {
    static final int H = 1920;
    static final int W = 1080;

    /**
     * Result of compute and render's only input besides the context; top holds up to three {series
     * name, detail line} pairs in ranked order.
     */
    static final class Stats {
        int year;
        String profile = "";
        String profileId;
        double hours;
        String topGenre = "";
        int episodes;
        int titles;
        int streak;
        final List<String[]> top = new ArrayList<>();
    }

    private WrappedCard() {}

    /** Parses a persisted JSON array and returns an empty array for corrupt data. */
    static JSONArray arr(String raw) {
        try { return new JSONArray(raw); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Hours and series time use each history entry's resume position, clamped to its stored
     * duration when there is one. Entries with no name or the placeholder name "Title" still add
     * watch time, but they are left out of titles, series and genres.
     */
    static Stats compute(Context context, String profileId) {
        Stats stats = new Stats();
        stats.year = LocalDate.now().getYear();
        stats.profileId = profileId;
        // A failing name lookup leaves the profile empty, which render shows as "My year".
        try { stats.profile = Profiles.name(context, profileId); } catch (Exception ignored) {}
        SharedPreferences data = Profiles.data(context, profileId);
        JSONArray history = arr(data.getString("history", "[]"));
        Map<String, Integer> genres = new HashMap<>();
        // Insertion order is kept so the stable sort below leaves equally ranked series in history
        // order; each value is {episode count, watch ms}.
        Map<String, long[]> seriesEpisodes = new LinkedHashMap<>();
        Set<String> titleKeys = new HashSet<>();
        long measuredWatchMs = 0;
        for (int index = 0; index < history.length(); index++) {
            JSONObject item = history.optJSONObject(index);
            if (item == null) continue;
            String key = item.optString("key");
            long resume = Math.max(0, data.getInt("resume:" + key, 0));
            long duration = data.getInt("duration:" + key, 0);
            if (duration > 0) resume = Math.min(resume, duration);
            measuredWatchMs += resume;
            String name = item.optString("name", "").trim();
            if (name.isEmpty() || "Title".equals(name)) continue;
            // Distinct titles ignore case, but series grouping uses the exact trimmed name, so
            // differently cased names count as one title and two series.
            titleKeys.add(name.toLowerCase(Locale.ROOT));
            long[] series = seriesEpisodes.get(name);
            if (series == null) { series = new long[]{0, 0}; seriesEpisodes.put(name, series); }
            series[0]++;
            series[1] += resume;
            JSONObject meta = item.optJSONObject("meta");
            JSONArray tags = meta == null ? null : meta.optJSONArray("genres");
            for (int tag = 0; tags != null && tag < tags.length(); tag++) {
                String genre = tags.optString(tag).trim();
                if (!genre.isEmpty() && genre.length() < 24) genres.merge(genre, 1, Integer::sum);
            }
        }
        // Use the higher of the stored watch total and the sum of resume positions.
        stats.hours = Math.max(data.getLong("watchMs", 0), measuredWatchMs) / 3_600_000.0;
        int best = 0;
        // Strict > keeps the first genre met at the top count, and HashMap order is not defined,
        // so ties have no fixed winner.
        for (Map.Entry<String, Integer> genre : genres.entrySet())
            if (genre.getValue() > best) { best = genre.getValue(); stats.topGenre = genre.getKey(); }
        // Finished episodes are the preference entries whose key Watched.valid accepts and whose
        // value is the boolean true.
        for (Map.Entry<String, ?> row : data.getAll().entrySet())
            if (Watched.valid(row.getKey()) && Boolean.TRUE.equals(row.getValue())) stats.episodes++;
        stats.titles = titleKeys.size();
        stats.streak = longestStreak(arr(data.getString("activityDays", "[]")));
        List<Map.Entry<String, long[]>> ranked = new ArrayList<>(seriesEpisodes.entrySet());
        // Most episodes first, then most watch time.
        Collections.sort(ranked, (a, b) -> a.getValue()[0] != b.getValue()[0]
                ? Long.compare(b.getValue()[0], a.getValue()[0])
                : Long.compare(b.getValue()[1], a.getValue()[1]));
        for (int index = 0; index < Math.min(3, ranked.size()); index++) {
            long count = seriesEpisodes.get(ranked.get(index).getKey())[0];
            long elapsed = seriesEpisodes.get(ranked.get(index).getKey())[1];
            String detail = count + (count == 1 ? " episode" : " episodes");
            // Time is shown only from one minute up; 5,400,000 ms reads "1.5 h". Below 3 minutes,
            // which would round to "0 h", it reads in whole minutes.
            if (elapsed >= 60_000) detail += " · " + (elapsed < 180_000 ? elapsed / 60_000 + " min" : hoursText(elapsed / 3_600_000.0) + " h");
            stats.top.add(new String[]{ranked.get(index).getKey(), detail});
        }
        return stats;
    }

    /**
     * Dates are ISO strings read by LocalDate.parse; duplicates collapse in the set and entries
     * that fail to parse are skipped. Each run is walked forward only from its first day, so with
     * days d, d+1, d+2 and d+4 the result is 3. An empty array gives 0, and one run stops counting
     * at 4000 days.
     */
    static int longestStreak(JSONArray dates) {
        Set<LocalDate> days = new HashSet<>();
        for (int index = 0; index < dates.length(); index++) try { days.add(LocalDate.parse(dates.optString(index))); } catch (Exception ignored) {}
        int best = 0;
        for (LocalDate day : days) {
            // Only count runs from their first day.
            if (days.contains(day.minusDays(1))) continue;
            int length = 0;
            LocalDate current = day;
            while (days.contains(current) && length < 4000) { length++; current = current.plusDays(1); }
            best = Math.max(best, length);
        }
        return best;
    }

    /**
     * Under ten hours one decimal is kept and a trailing ".0" is removed, so 4.0 reads "4" and 1.5
     * reads "1.5". From ten up the value is rounded, so 12.6 reads "13", and zero or less reads
     * "0".
     */
    static String hoursText(double hours) {
        if (hours <= 0) return "0";
        if (hours < 10) return String.format(Locale.ENGLISH, "%.1f", hours).replace(".0", "");
        return String.valueOf(Math.round(hours));
    }

    /**
     * Layers are painted back to front: background, a darkening gradient, a glow near the top
     * right, the header, the hours panel, the metric cards, the Top 3 list and the footer. All
     * coordinates are pixels of the fixed W × H bitmap.
     */
    static Bitmap render(Context context, Stats stats) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable glass = YoruGlass.cardBackground(context, stats.profileId, 70);
        glass.setBounds(0, 0, W, H);
        glass.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 0, H, new int[]{0x55120A24, 0x10000000, 0x66140818, 0xCC07040C}, new float[]{0f, .35f, .7f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, H, paint);
        paint.setShader(new RadialGradient(918, 230.4f, 756, 0x40FF7AA8, 0x00FF7AA8, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, H, paint);
        paint.setShader(null);

        Typeface bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE); text.setTypeface(bold); text.setTextSize(64); text.setLetterSpacing(.02f);
        canvas.drawText("Yoru", 84, 170, text);
        text.setTextSize(28); text.setColor(0xCCF0E4FF); text.setLetterSpacing(.25f); text.setTypeface(Typeface.DEFAULT);
        canvas.drawText("WRAPPED " + stats.year, 84, 222, text);
        text.setLetterSpacing(0); text.setColor(Color.WHITE); text.setTypeface(bold); text.setTextSize(92);
        canvas.drawText("My Yoru", 84, 370, text);
        text.setShader(new LinearGradient(84, 300, 700, 470, 0xFFCFB4FF, 0xFFFF8FB4, Shader.TileMode.CLAMP));
        canvas.drawText("Wrapped", 84, 470, text);
        text.setShader(null); text.setTypeface(Typeface.DEFAULT); text.setTextSize(32); text.setColor(0xB8F0E4FF);
        // A blank profile name or "Default", in any case, gives the generic "My year" line.
        boolean namedProfile = !stats.profile.isEmpty() && !"Default".equalsIgnoreCase(stats.profile);
        canvas.drawText(ellipsize(text, (namedProfile ? stats.profile + "'s" : "My") + " year in anime & shows", 912), 84, 530, text);

        glass(canvas, new RectF(72, 590, 1008, 860), 44, false);
        text.setColor(Color.WHITE); text.setTypeface(bold); text.setTextSize(150);
        String hours = hoursText(stats.hours);
        canvas.drawText(hours, 120, 790, text);
        // The hours figure is measured at its 150 px size so that "hours" and "watched" start 22
        // px after it, whatever its width.
        float hoursWidth = text.measureText(hours);
        text.setTextSize(48); text.setColor(0xFFCFB4FF); canvas.drawText("hours", 120 + hoursWidth + 22, 790, text);
        text.setTypeface(Typeface.DEFAULT); text.setTextSize(30); text.setColor(0xB8F0E4FF);
        canvas.drawText("watched", 120 + hoursWidth + 22, 742, text);

        // Without any genre tags, the first card falls back to the distinct title count.
        String[][] metrics = {
                {stats.topGenre.isEmpty() ? String.valueOf(stats.titles) : stats.topGenre, stats.topGenre.isEmpty() ? "titles watched" : "top genre"},
                {String.valueOf(stats.episodes), "episodes finished"},
                {stats.streak + (stats.streak == 1 ? " day" : " days"), "longest streak"}};
        for (int index = 0; index < 3; index++) {
            // Cards are 296 px wide at a 320 px pitch, so they sit at x = 72, 392 and 712 and the
            // last one ends at 1008.
            float left = 72 + index * 320;
            RectF card = new RectF(left, 890, left + 296, 1100);
            glass(canvas, card, 36, false);
            // Values shrink from 52 px in 2 px steps to fit 240 px; a value still too wide at 30
            // px is ellipsized.
            text.setTypeface(bold); text.setColor(Color.WHITE); text.setTextSize(fit(text, metrics[index][0], 240, 52, 30));
            canvas.drawText(ellipsize(text, metrics[index][0], 240), card.left + 28, card.top + 104, text);
            text.setTypeface(Typeface.DEFAULT); text.setTextSize(26); text.setColor(0xB8F0E4FF);
            canvas.drawText(ellipsize(text, metrics[index][1], 240), card.left + 28, card.top + 160, text);
        }

        text.setTypeface(bold); text.setColor(Color.WHITE); text.setTextSize(40);
        canvas.drawText("Top 3", 84, 1190, text);
        int[][] medals = {{0xFFB88CFF, 0xFFFF7AA8}, {0xFFFF9A6B, 0xFFE8436E}, {0xFF6B8CFF, 0xFFB86BFF}};
        for (int index = 0; index < 3; index++) {
            // Each row is 144 px tall at a 168 px pitch, and only the first row gets the
            // highlighted glass.
            RectF card = new RectF(72, 1230 + index * 168, 1008, 1374 + index * 168);
            glass(canvas, card, 34, index == 0);
            RectF badge = new RectF(card.left + 24, card.top + 24, card.left + 120, card.top + 120);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setShader(new LinearGradient(badge.left, badge.top, badge.right, badge.bottom, medals[index][0], medals[index][1], Shader.TileMode.CLAMP));
            canvas.drawRoundRect(badge, 26, 26, fill);
            text.setTypeface(bold); text.setColor(Color.WHITE); text.setTextSize(52);
            String label = String.valueOf(index + 1);
            // The digit is centred horizontally by its measured width, with its baseline 19 px
            // below the badge centre.
            canvas.drawText(label, badge.centerX() - text.measureText(label) / 2f, badge.centerY() + 19, text);
            String[] show = index < stats.top.size() ? stats.top.get(index) : new String[]{"—", "Watch more to fill this spot"};
            text.setTextSize(40);
            // Text starts 150 px into the card, right of the 96 px badge, and is cut to the card
            // width less 190 px; ranks with no series show a placeholder.
            canvas.drawText(ellipsize(text, show[0], card.width() - 190), card.left + 150, card.top + 66, text);
            text.setTypeface(Typeface.DEFAULT); text.setTextSize(28); text.setColor(0xB8F0E4FF);
            canvas.drawText(ellipsize(text, show[1], card.width() - 190), card.left + 150, card.top + 110, text);
        }
        text.setTypeface(bold); text.setColor(0xE6FFFFFF); text.setTextSize(34);
        String mark = "Made with Yoru";
        canvas.drawText(mark, (W - text.measureText(mark)) / 2f, 1820, text);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG); line.setColor(0x55FFFFFF);
        canvas.drawRoundRect(new RectF(480, 1846, 600, 1852), 3, 3, line);
        return bitmap;
    }

    /**
     * Paints a rounded panel in three passes: a blurred shadow shifted 14 px down, a diagonal
     * gradient body and an outline inset by 1 px. highlighted only brightens the body's first stop
     * and the outline.
     */
    static void glass(Canvas canvas, RectF rect, float radius, boolean highlighted) {
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(0x40000000); shadow.setMaskFilter(new BlurMaskFilter(28, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRoundRect(new RectF(rect.left, rect.top + 14, rect.right, rect.bottom + 14), radius, radius, shadow);
        Paint body = new Paint(Paint.ANTI_ALIAS_FLAG);
        body.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                new int[]{highlighted ? 0x40FFFFFF : 0x2EFFFFFF, 0x52281428, 0x700E0814},
                new float[]{0f, .45f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, body);
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE); outline.setStrokeWidth(2.5f); outline.setColor(highlighted ? 0x80FFFFFF : 0x4DFFFFFF);
        canvas.drawRoundRect(new RectF(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1), radius, radius, outline);
    }

    /**
     * Sets the paint's text size as a side effect and returns the size it stopped at. It drops 2
     * px at a time from start until the text fits width or the size reaches floor, so the text can
     * still be too wide at floor.
     */
    static float fit(TextPaint paint, String value, float width, float start, float floor) {
        paint.setTextSize(start);
        while (start > floor && paint.measureText(value) > width) paint.setTextSize(start -= 2);
        return start;
    }

    /**
     * Cuts the end with an ellipsis so the text fits width at the paint's current size; text that
     * already fits comes back whole.
     */
    static String ellipsize(TextPaint paint, String value, float width) {
        return TextUtils.ellipsize(value, paint, width, TextUtils.TruncateAt.END).toString();
    }
}
