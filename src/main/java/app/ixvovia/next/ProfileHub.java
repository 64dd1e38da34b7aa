/*
 * Builds the profile page and computes the numbers it shows. build appends, in order, a hero
 * banner with a blurred backdrop and a gradient ring around the avatar, the name and a summary
 * line, three stat tiles, a horizontal profile switcher, and a Continue row that only appears when
 * there are cards for it. The stats come from preferences: markActivity records each local day the
 * app is used in the "activityDays" JSON array, newest first. streak merges those days with manga
 * update times, while episodesWatched and chaptersRead count keys in the video and manga
 * preference stores. All views, stores and image loaders are reached through the host
 * MainActivity.
 */
package app.ixvovia.next;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileHub {

    /**
     * Host activity that supplies preferences, history, the library, text and surface helpers,
     * image loading and navigation to every method here.
     */
    final MainActivity activity;

    ProfileHub(MainActivity activity) {
        this.activity = activity;
    }

    int dp(float value) {
        return activity.dp(value);
    }

    /**
     * Puts today's local date at the front of "activityDays" unless it is already stored, so
     * repeated calls on one day write nothing. The new array holds today and then the old entries
     * in their order until it reaches 120, so with 120 stored the last (oldest) one is dropped.
     * Malformed JSON or any other exception is swallowed and leaves the stored value unchanged.
     */
    static void markActivity(SharedPreferences preferences) {
        try {
            String day = LocalDate.now(ZoneId.systemDefault()).toString();
            JSONArray days = new JSONArray(preferences.getString("activityDays", "[]"));
            for (int i = 0; i < days.length(); i++) {
                if (day.equals(days.optString(i))) return;
            }
            JSONArray next = new JSONArray();
            next.put(day);
            for (int i = 0; i < days.length() && next.length() < 120; i++) {
                next.put(days.optString(i));
            }
            preferences.edit().putString("activityDays", next.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts episodes two ways: preference keys accepted by Watched.valid, and history entries
     * whose "resume:" position is above zero. It returns the larger count rather than the sum,
     * e.g. 5 explicit and 8 resumed gives 8.
     */
    int episodesWatched() {
        int explicit = 0;
        try {
            // If the key scan throws partway, the count reached so far is kept.
            for (String key : activity.prefs().getAll().keySet()) {
                if (Watched.valid(key)) explicit++;
            }
        } catch (Exception ignored) {
        }
        JSONArray history = activity.history();
        int resumed = 0;
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item == null) continue;
            String key = item.optString("key");
            // A missing resume key reads as 0, so that entry is not counted.
            if (activity.prefs().getInt("resume:" + key, 0) > 0) resumed++;
        }
        return Math.max(explicit, resumed);
    }

    /**
     * Counts keys in the manga store that start with "read:" and whose value is exactly Boolean
     * TRUE; false values and values of other types are skipped.
     */
    int chaptersRead() {
        int count = 0;
        try {
            Map<String, ?> all = MangaStore.prefs(activity).getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getKey().startsWith("read:") && Boolean.TRUE.equals(entry.getValue())) count++;
            }
        } catch (Exception ignored) {
        }
        return count;
    }

    /**
     * Builds one set of local dates from "activityDays" and from the updatedAt millis of the manga
     * continue list. Counting starts today, or yesterday if today is missing, so an unbroken run
     * is not reset before the user acts today. It then walks back while each day is present.
     * Example: days {today-1, today-2, today-4} with today absent gives 2, stopping at today-3.
     */
    int streak() {
        Set<LocalDate> days = new HashSet<>();
        ZoneId zone = ZoneId.systemDefault();
        try {
            JSONArray stored = new JSONArray(activity.prefs().getString("activityDays", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                // The inner try skips one unparseable date without losing the rest of the array.
                try { days.add(LocalDate.parse(stored.optString(i))); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
        }
        try {
            for (JSONObject item : MangaStore.continueList(activity)) {
                long touched = item.optLong("updatedAt");
                // A zero or missing updatedAt adds no day.
                if (touched > 0) days.add(Instant.ofEpochMilli(touched).atZone(zone).toLocalDate());
            }
        } catch (Exception ignored) {
        }
        LocalDate day = LocalDate.now(zone);
        if (!days.contains(day)) day = day.minusDays(1);
        int streak = 0;
        // The 3650 cap bounds the walk back.
        while (days.contains(day) && streak < 3650) {
            streak++;
            day = day.minusDays(1);
        }
        return streak;
    }

    /**
     * Reads history and the manga continue list once and reuses them for the backdrop choice and
     * the Continue row.
     */
    void build(LinearLayout page) {
        String profileId = activity.profileId;
        String profileName = Profiles.name(activity, profileId);
        JSONArray history = activity.history();
        List<JSONObject> saved = MangaStore.continueList(activity);

        FrameLayout hero = new FrameLayout(activity);
        hero.setClipChildren(false);
        final BlurBanner banner = new BlurBanner(activity);
        final float radius = dp(26);
        // Clips the banner to a rectangle with 26dp rounded corners.
        banner.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        banner.setClipToOutline(true);
        int heroHeight = dp(190);
        hero.addView(banner, new FrameLayout.LayoutParams(-1, heroHeight));
        String backdrop = "";
        // Takes the first history entry that has meta, using "background" and then "poster". An
        // entry with neither yields "", so the search goes on.
        for (int i = 0; i < history.length() && backdrop.isEmpty(); i++) {
            JSONObject item = history.optJSONObject(i);
            JSONObject meta = item == null ? null : item.optJSONObject("meta");
            if (meta != null) backdrop = meta.optString("background", meta.optString("poster", ""));
        }
        if (backdrop.isEmpty()) {
            JSONArray library = activity.readLibrary();
            // The library is searched from its last entry back to its first.
            for (int i = library.length() - 1; i >= 0 && backdrop.isEmpty(); i--) {
                JSONObject item = library.optJSONObject(i);
                JSONObject meta = item == null ? null : item.optJSONObject("meta");
                if (meta != null) backdrop = meta.optString("background", meta.optString("poster", ""));
            }
        }
        // Falls back to the cover of the first saved manga. With no image at all, BlurBanner draws
        // its own gradient.
        if (!backdrop.isEmpty()) {
            activity.loadPoster(backdrop, banner);
        } else if (!saved.isEmpty()) {
            MangaDex.Manga manga = MangaDex.Manga.fromJson(saved.get(0));
            MangaImages.get().cover(manga.cover(512), banner, 512);
        }

        int size = dp(124);
        Ring ring = new Ring(activity, profileId, profileName, size);
        // The ring box is 24dp larger than the avatar so the glow fits. Its top margin puts its
        // centre exactly on the banner's bottom edge. With size 124dp: top = 190 - 62 - 12 =
        // 116dp, centre = 116 + 148/2 = 190dp.
        FrameLayout.LayoutParams ringLayout = new FrameLayout.LayoutParams(size + dp(24), size + dp(24), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        ringLayout.topMargin = heroHeight - size / 2 - dp(12);
        hero.addView(ring, ringLayout);
        // The hero height is 190 + 62 + 14 = 266dp, so the ring box (bottom at 264dp) stays inside
        // it.
        page.addView(hero, new LinearLayout.LayoutParams(-1, heroHeight + size / 2 + dp(14)));

        TextView title = activity.text(profileName, 26, activity.INK, true);
        title.setGravity(Gravity.CENTER);
        page.addView(title, new LinearLayout.LayoutParams(-1, -2));
        JSONArray library = activity.readLibrary();
        // Says "Local profile" when more than one profile exists, and uses the singular "title"
        // only for exactly one library entry.
        TextView summary = activity.text((Profiles.list(activity).length() > 1 ? "Local profile" : "Your profile")
                + " \u00b7 " + library.length() + (library.length() == 1 ? " title" : " titles")
                + " in library \u00b7 " + MangaStore.saved(activity).length() + " manga saved", 13, activity.MUTED, false);
        summary.setGravity(Gravity.CENTER);
        page.addView(summary, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(page, 18);

        LinearLayout stats = new LinearLayout(activity);
        // The first two tiles get a right gap and the last does not, so the row has no trailing
        // margin.
        stats.addView(tile(String.valueOf(episodesWatched()), "episodes\nwatched", ""), tileLp(true));
        stats.addView(tile(String.valueOf(chaptersRead()), "chapters\nread", ""), tileLp(true));
        stats.addView(tile(String.valueOf(streak()), "day\nstreak", " \uD83D\uDD25"), tileLp(false));
        page.addView(stats, new LinearLayout.LayoutParams(-1, dp(104)));
        activity.gap(page, 22);

        page.addView(activity.text("Profiles", 18, activity.INK, true));
        activity.gap(page, 10);
        HorizontalScrollView switcher = new HorizontalScrollView(activity);
        switcher.setHorizontalScrollBarEnabled(false);
        switcher.setClipToPadding(false);
        LinearLayout avatars = new LinearLayout(activity);
        JSONArray profiles = Profiles.list(activity);
        // Null profile entries are skipped. The current profile is the one whose id equals
        // activity.profileId, and the add circle always comes last.
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject item = profiles.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            avatars.addView(switcher(id, item.optString("name"), id.equals(profileId)),
                    new LinearLayout.LayoutParams(dp(84), -2));
        }
        avatars.addView(addCircle(), new LinearLayout.LayoutParams(dp(84), -2));
        switcher.addView(avatars);
        page.addView(switcher);
        activity.gap(page, 22);

        LinearLayout continuing = new LinearLayout(activity);
        boolean any = false;
        // Checks at most the first 20 history entries, keeping only those
        // ResumePolicy.shouldResume accepts. Progress uses a 0..1000 scale computed in long
        // arithmetic, e.g. time 600 of 2400 gives 250. A zero duration gives 0.
        for (int i = 0; i < Math.min(20, history.length()); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item == null) continue;
            int time = activity.prefs().getInt("resume:" + item.optString("key"), 0);
            int total = activity.prefs().getInt("duration:" + item.optString("key"), 0);
            if (!ResumePolicy.shouldResume(time, total)) continue;
            JSONObject meta = item.optJSONObject("meta");
            String image = meta == null ? "" : meta.optString("background", meta.optString("poster", ""));
            continuing.addView(wide(image, null, item.optString("name", "Title"), item.optString("episode", "Resume"),
                    total > 0 ? (int) (time * 1000L / total) : 0, v -> activity.resumeContinueItem(item, v)),
                    wideLp());
            any = true;
        }
        // Shows at most 12 saved manga. The stored page is zero-based, so 1 is added for display.
        // Progress is clamped to 1000, e.g. stored page 3 of 16 shows page 4/16 with progress 250.
        // A click builds the manga continue card and clicks it.
        for (int i = 0; i < Math.min(12, saved.size()); i++) {
            JSONObject item = saved.get(i);
            MangaDex.Manga manga = MangaDex.Manga.fromJson(item);
            int page2 = item.optInt("page") + 1;
            int total = item.optInt("total");
            continuing.addView(wide(null, manga.cover(512), manga.title,
                    item.optString("chapter") + " \u00b7 page " + page2 + (total > 0 ? "/" + total : ""),
                    total > 0 ? Math.min(1000, page2 * 1000 / total) : 0,
                    v -> activity.manga().continueCard(item).performClick()), wideLp());
            any = true;
        }
        // The heading and scroller are added only when at least one card was built.
        if (any) {
            page.addView(activity.text("Continue", 18, activity.INK, true));
            activity.gap(page, 10);
            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(continuing);
            page.addView(scroll);
            activity.gap(page, 22);
        }

    }

    /**
     * Zero width with weight 1 splits the stats row equally among the tiles, each filling the
     * 104dp row height.
     */
    LinearLayout.LayoutParams tileLp(boolean gap) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -1, 1f);
        if (gap) layout.rightMargin = dp(10);
        return layout;
    }

    /**
     * Fixed 264x150dp continue card with 12dp spacing to the next card.
     */
    LinearLayout.LayoutParams wideLp() {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(264), dp(150));
        layout.rightMargin = dp(12);
        return layout;
    }

    /**
     * Uses the activity's frost pane when there is one, otherwise a translucent white surface. The
     * description joins value and label with the newline turned into a space, e.g. "12 episodes
     * watched", and leaves out the suffix.
     */
    View tile(String value, String label, String suffix) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackground(activity.frost == null ? activity.surface(0x33FFFFFF, 20) : activity.frost.pane(20, 0.26f));
        TextView number = activity.text(value + suffix, 26, 0xFFFFFFFF, true);
        number.setGravity(Gravity.CENTER);
        number.setSingleLine(true);
        box.addView(number);
        TextView text = activity.text(label, 12, activity.MUTED, false);
        text.setGravity(Gravity.CENTER);
        text.setLineSpacing(0, 1f);
        box.addView(text);
        box.setContentDescription(value + " " + label.replace('\n', ' '));
        return box;
    }

    /**
     * The current profile gets a 3dp LAV oval stroke, and the 5dp padding keeps the face inside
     * it. Clicking the current profile does nothing. Any other click activates that profile,
     * starts AppIcon's intent in a fresh task and finishes this activity. Any exception falls back
     * to the profile chooser.
     */
    View switcher(String id, String name, boolean active) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout circle = new FrameLayout(activity);
        int size = dp(64);
        if (active) {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(Color.TRANSPARENT);
            ring.setStroke(dp(3), activity.LAV);
            circle.setBackground(ring);
        }
        circle.setPadding(dp(5), dp(5), dp(5), dp(5));
        circle.addView(faceView(id, name), new FrameLayout.LayoutParams(-1, -1));
        column.addView(circle, new LinearLayout.LayoutParams(size + dp(10), size + dp(10)));
        TextView label = activity.text(name, 12, active ? activity.INK : activity.MUTED, active);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(6);
        column.addView(label, params);
        column.setContentDescription(active ? name + ", current profile" : "Switch to " + name);
        column.setOnClickListener(v -> {
            if (active) return;
            try {
                Profiles.activate(activity, id);
                Intent intent = AppIcon.intent(activity);
                // NEW_TASK with CLEAR_TASK replaces the existing task, so the old profile's
                // screens cannot be reached with Back.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            } catch (Exception e) {
                activity.chooseProfile();
            }
        });
        return column;
    }

    /**
     * A dashed circle (5dp dashes, 4dp gaps) that opens the profile chooser. Its 64dp size plus
     * 5dp top and bottom margins equals the 74dp switcher circle, so the labels line up.
     */
    View addCircle() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView plus = activity.text("+", 28, activity.LAV, false);
        plus.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(0x1AFFFFFF);
        shape.setStroke(dp(2), 0x66FFFFFF, dp(5), dp(4));
        plus.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(64), dp(64));
        params.topMargin = dp(5);
        params.bottomMargin = dp(5);
        column.addView(plus, params);
        TextView label = activity.text("Add", 12, activity.MUTED, false);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(-1, -2);
        labelLayout.topMargin = dp(6);
        column.addView(label, labelLayout);
        column.setContentDescription("Add or manage profiles");
        column.setOnClickListener(v -> activity.chooseProfile());
        return column;
    }

    /**
     * Uses the profile's stored portrait, clipped to an oval, when one can be read. A read
     * exception counts as no portrait. Otherwise it shows initials on a diagonal gradient from the
     * profile's avatar colour to a 35% blend with a fixed purple.
     */
    View faceView(String id, String name) {
        Bitmap portrait = null;
        try {
            portrait = ProfileImages.read(activity, id);
        } catch (Exception ignored) {
        }
        if (portrait != null) {
            ImageView image = new ImageView(activity);
            image.setImageBitmap(portrait);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            oval(image);
            return image;
        }
        int avatar = ProfileVisuals.COLORS[Profiles.avatar(activity, id)];
        TextView letter = activity.text(ProfileVisuals.initials(name), 22, 0xFF15131F, true);
        letter.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{avatar, blend(avatar, 0xFF6A4CFF, .35f)});
        shape.setShape(GradientDrawable.OVAL);
        letter.setBackground(shape);
        return letter;
    }

    /**
     * Mixes each RGB channel linearly: t = 0 gives a and t = 1 gives b. Alpha is dropped, so the
     * result is opaque. Example: red 200 and 100 at t = .35 gives 200*.65 + 100*.35 = 165.
     */
    static int blend(int a, int b, float t) {
        float inverse = 1f - t;
        return Color.rgb(Math.round(Color.red(a) * inverse + Color.red(b) * t),
                Math.round(Color.green(a) * inverse + Color.green(b) * t),
                Math.round(Color.blue(a) * inverse + Color.blue(b) * t));
    }

    /**
     * The oval is computed from the view's size each time the outline is requested, so it follows
     * later resizes.
     */
    static void oval(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View target, Outline outline) {
                outline.setOval(0, 0, target.getWidth(), target.getHeight());
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * A non-empty poster is loaded through the activity. The manga cover is used only when there
     * is no poster, and with neither the dark surface shows. The scrim darkens the lower part
     * behind the text. Progress is on a 0..1000 scale.
     */
    View wide(String poster, String cover, String title, String subtitle, int progress, View.OnClickListener click) {
        FrameLayout card = new FrameLayout(activity);
        final float radius = dp(18);
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        card.setClipToOutline(true);
        card.setBackground(activity.surface(0xFF201A31, 18));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(image, new FrameLayout.LayoutParams(-1, -1));
        if (poster != null && !poster.isEmpty()) {
            activity.loadPoster(poster, image);
        } else if (cover != null) {
            MangaImages.get().cover(cover, image, 512);
        }
        View scrim = new View(activity);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x10000000, 0x66000000, 0xEE05040A}));
        card.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(14), 0, dp(14), dp(12));
        TextView name = activity.text(title, 16, 0xFFFFFFFF, true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setShadowLayer(4f, 0f, 1f, 0xAA000000);
        text.addView(name);
        TextView detail = activity.text(subtitle, 12, 0xFFE0DCEB, false);
        detail.setSingleLine(true);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(detail);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        // Values below 20, including 0, are drawn as 20, so a sliver of bar is always visible.
        bar.setProgress(Math.max(20, progress));
        bar.setProgressTintList(ColorStateList.valueOf(activity.LAV));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x55FFFFFF));
        LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(-1, dp(4));
        barLayout.topMargin = dp(8);
        text.addView(bar, barLayout);
        card.addView(text, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        card.setOnClickListener(click);
        card.setContentDescription("Continue " + title + ", " + subtitle);
        return card;
    }

    /**
     * Keeps its own blurred copy of whatever bitmap it is given and draws that instead of the
     * normal image, so ImageView never receives the bitmap. It also hides itself from
     * accessibility.
     */
    static final class BlurBanner extends ImageView {
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        final Paint shade = new Paint();
        Bitmap blurred;

        BlurBanner(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Scales the source to 64px wide, keeping the aspect ratio with height clamped to 8..140,
         * e.g. 1280x720 gives 64x36. It then runs two FrostBlur passes (4, then 3). The small copy
         * is recycled only when it is a different object from the source. Any Throwable leaves
         * blurred null, so the gradient fallback is drawn. It always invalidates.
         */
        @Override
        public void setImageBitmap(Bitmap source) {
            blurred = null;
            if (source != null && !source.isRecycled()) {
                try {
                    int working = 64;
                    int height = Math.max(8, Math.min(140, Math.round(working * source.getHeight() / (float) source.getWidth())));
                    Bitmap small = Bitmap.createScaledBitmap(source, working, height, true);
                    int[] pixels = new int[working * height];
                    small.getPixels(pixels, 0, working, 0, 0, working, height);
                    if (small != source) small.recycle();
                    int[] result = FrostBlur.blur(pixels, working, height, 4);
                    result = FrostBlur.blur(result, working, height, 3);
                    blurred = Bitmap.createBitmap(result, working, height, Bitmap.Config.ARGB_8888);
                } catch (Throwable ignored) {
                }
            }
            invalidate();
        }

        /**
         * Null clears the blur. A BitmapDrawable goes through setImageBitmap. Any other drawable
         * type is ignored and the previous image is kept.
         */
        @Override
        public void setImageDrawable(Drawable drawable) {
            if (drawable == null) {
                blurred = null;
                invalidate();
            } else if (drawable instanceof BitmapDrawable) {
                setImageBitmap(((BitmapDrawable) drawable).getBitmap());
            }
        }

        /**
         * Returns until the view has a width. The blurred bitmap is scaled to cover the view, then
         * 10% more, and centred, so edges are cropped. Example: 64x36 in 360x190 gives scale
         * max(5.625, 5.28)*1.1 = 6.19, drawn 396x223 at offset -18, -16.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width == 0) return;
            if (blurred != null) {
                float scale = Math.max(width / (float) blurred.getWidth(), height / (float) blurred.getHeight()) * 1.1f;
                float drawnWidth = blurred.getWidth() * scale;
                float drawnHeight = blurred.getHeight() * scale;
                RectF target = new RectF((width - drawnWidth) / 2f, (height - drawnHeight) / 2f,
                        (width + drawnWidth) / 2f, (height + drawnHeight) / 2f);
                canvas.drawBitmap(blurred, null, target, paint);
            } else {
                shade.setShader(new LinearGradient(0, 0, width, height, new int[]{0xFF3B2A6B, 0xFF1C2350, 0xFF0F3B4A},
                        null, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, width, height, shade);
            }
            // In both cases a dark overlay goes on top. It is light near the top and fully opaque
            // at the bottom, so the banner fades into the page.
            shade.setShader(new LinearGradient(0, 0, 0, height, new int[]{0x40080910, 0x26080910, 0xCC080910, 0xFF080910},
                    new float[]{0f, .4f, .82f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, shade);
        }
    }

    /**
     * An inner class so it can use dp, faceView and the activity's colour. Below API 28 it uses a
     * software layer because BlurMaskFilter is not applied under hardware acceleration there.
     * setWillNotDraw(false) lets this FrameLayout run onDraw. The face is 14dp smaller than the
     * ring, and initials are enlarged to 40sp.
     */
    final class Ring extends FrameLayout {
        final int size;
        final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

        Ring(Context context, String id, String name, int diameter) {
            super(context);
            size = diameter;
            setWillNotDraw(false);
            if (Build.VERSION.SDK_INT < 28) setLayerType(LAYER_TYPE_SOFTWARE, null);
            dp(12); dp(7);
            View face = faceView(id, name);
            if (face instanceof TextView) ((TextView) face).setTextSize(40);
            addView(face, new FrameLayout.LayoutParams(size - dp(14), size - dp(14), Gravity.CENTER));
            setContentDescription("Profile " + name);
        }

        /**
         * Draws a blurred 9dp glow, then a sharp 4dp ring, both with a sweep gradient that starts
         * and ends on LAV so there is no seam. A dark disc 2dp smaller then covers the inner half
         * of the strokes. The face child is drawn after onDraw, so it sits on top. The radius is
         * half the avatar size, inside the 24dp larger box, which leaves room for the glow.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = size / 2f - dp(2);
            SweepGradient gradient = new SweepGradient(cx, cy, new int[]{activity.LAV, 0xFFFF6FB5, 0xFF5EE7FF, 0xFF8C6CFF, activity.LAV}, null);
            glow.setShader(gradient);
            glow.setStyle(Paint.Style.STROKE);
            glow.setStrokeWidth(dp(9));
            glow.setMaskFilter(new BlurMaskFilter(dp(10), BlurMaskFilter.Blur.NORMAL));
            glow.setAlpha(200);
            canvas.drawCircle(cx, cy, radius, glow);
            ring.setShader(gradient);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(dp(4));
            canvas.drawCircle(cx, cy, radius, ring);
            Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
            back.setColor(0xFF080910);
            canvas.drawCircle(cx, cy, radius - dp(2), back);
        }
    }

}
