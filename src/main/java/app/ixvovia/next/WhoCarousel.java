/*
 * Builds the profile picker screen in code and keeps its controls in step with a horizontal
 * RecyclerView of cards. show() loads the profile list and active id, turns each profile into an
 * Info through read(), builds the view tree and installs it on the activity; the adapter then
 * calls bindCard for each card it lays out. Scrolling drives transform(), which scales and fades
 * cards by their distance from the centre, and when scrolling settles nearest() picks the centred
 * card, updates selected and calls refreshSelection() to rewrite the CTA, backdrop and dots. The
 * infos, selected, posters, backdrop, dots and cta fields are shared by these steps, and all of
 * them except infos and selected are only assigned inside show().
 */
package app.ixvovia.next;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen "Who's watching?" profile picker. Swipeable cards (backdrop art
 * and profile bubble over it), a CTA that names the centred profile, and an
 * Add profile / Manage / Profile help row underneath.
 *
 * The carousel reads each stored namespace ({@code data(id)}) directly for a
 * backdrop / continue-watching preview, streak, watched-episode count and
 * preferred audio.
 */
final class WhoCarousel {
    final ProfileActivity activity;
    final List<Info> infos = new ArrayList<>();
    /**
     * Index into infos of the current card. show() sets it from the active profile and clamps it,
     * and the scroll listener changes it once scrolling stops.
     */
    int selected;
    /**
     * Created on the first show() and kept for later calls, while the views below are rebuilt on
     * every show().
     */
    PosterLoader posters;
    ProfileHub.BlurBanner backdrop;
    LinearLayout dots;
    TextView cta;

    WhoCarousel(ProfileActivity activity) {
        this.activity = activity;
    }

    /**
     * Converts density-independent units to pixels with rounding, e.g. at density 2.75 dp(30) is
     * 82.5, which rounds to 83.
     */
    int dp(float v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Snapshot of one profile as shown on its card. Empty art or cont means nothing was found, and
     * permille is resume progress in thousandths.
     */
    static final class Info {
        String id, name;
        int color;
        String art = "", cont = "", audio = "";
        int streak, eps, permille;
    }

    /**
     * Gathers a card's data from the profile's own namespace. The colour is read before the try
     * block, so it is set even when reading fails; any later exception stops the remaining steps
     * but keeps whatever fields were already filled.
     */
    static Info read(ProfileActivity activity, String id, String name) {
        Info info = new Info();
        info.id = id;
        info.name = name;
        info.color = Profiles.avatar(activity, id);
        try {
            SharedPreferences p = Profiles.data(activity, id);
            // History is scanned in stored order. The first entry with meta art supplies art, the
            // first entry with a title supplies cont, and the loop ends as soon as both are set.
            JSONArray history = new JSONArray(p.getString("history", "[]"));
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i);
                if (item == null) continue;
                JSONObject meta = item.optJSONObject("meta");
                if (info.art.isEmpty() && meta != null)
                    info.art = meta.optString("background", meta.optString("poster", ""));
                if (info.cont.isEmpty()) {
                    // Resume position and duration are stored under keys built from the item key,
                    // and a missing key reads as 0.
                    int pos = p.getInt("resume:" + item.optString("key"), 0);
                    int dur = p.getInt("duration:" + item.optString("key"), 0);
                    // The title comes from the item's own name and falls back to the meta name. An
                    // entry with neither is skipped for cont.
                    String title = item.optString("name", meta == null ? "" : meta.optString("name", ""));
                    if (!title.isEmpty()) {
                        String spot = item.optString("episode", "");
                        info.cont = title + (spot.isEmpty() ? "" : " · " + spot);
                        // The long product avoids int overflow. For example, pos 1500 and dur 2400
                        // give 1500*1000/2400 = 625; a position past the duration is capped at
                        // 1000, and a zero duration gives 0.
                        info.permille = dur > 0 ? (int) Math.min(1000L, (long) pos * 1000 / dur) : 0;
                    }
                }
                if (!info.art.isEmpty() && !info.cont.isEmpty()) break;
            }
            // When history yields no art, the library is scanned from its last entry backwards, so
            // the latest entry with art wins.
            if (info.art.isEmpty()) {
                JSONArray library = new JSONArray(p.getString("library", "[]"));
                for (int i = library.length() - 1; i >= 0 && info.art.isEmpty(); i--) {
                    JSONObject item = library.optJSONObject(i);
                    JSONObject meta = item == null ? null : item.optJSONObject("meta");
                    if (meta != null) info.art = meta.optString("background", meta.optString("poster", ""));
                }
            }
            // Each date is parsed in its own try, so one malformed entry is skipped without ending
            // the streak count.
            Set<LocalDate> days = new HashSet<>();
            JSONArray day = new JSONArray(p.getString("activityDays", "[]"));
            for (int i = 0; i < day.length(); i++) {
                try {
                    days.add(LocalDate.parse(day.optString(i)));
                } catch (Exception ignored) {
                }
            }
            LocalDate d = LocalDate.now(ZoneId.systemDefault());
            // Counting starts today, or yesterday if today has no activity, so a run ending
            // yesterday still counts. With days {yesterday, two days ago, four days ago}, the
            // count starts yesterday, reaches 2 and stops at the gap three days ago.
            if (!days.contains(d)) d = d.minusDays(1);
            // The streak stops at 3650 even if more consecutive days are recorded.
            while (days.contains(d) && info.streak < 3650) {
                info.streak++;
                d = d.minusDays(1);
            }
            // Every preference key that Watched.valid accepts counts as one watched episode.
            for (String key : p.getAll().keySet()) if (Watched.valid(key)) info.eps++;
            String lang = AudioPreference.language(p.getString("preferredAudio", ""));
            // The audio label gets a " dub" suffix for every language except "ja".
            if (!lang.isEmpty())
                info.audio = AudioPreference.label(lang) + (lang.equals("ja") ? "" : " dub");
        } catch (Exception ignored) {
        }
        return info;
    }

    /** Translucent white rounded fill with a thin light outline. */
    GradientDrawable glass(int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(radius));
        d.setColor(0x2EFFFFFF);
        d.setStroke(dp(1), 0x40FFFFFF);
        return d;
    }

    TextView label(String text, float sp, int color, boolean bold) {
        TextView v = new TextView(activity);
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return v;
    }

    /**
     * Single-line bold label on a glass background with radius 14, used for the stat pills on each
     * card.
     */
    TextView chip(String text) {
        TextView v = label(text, 12, Color.WHITE, true);
        v.setPadding(dp(10), dp(5), dp(10), dp(5));
        v.setBackground(glass(14));
        v.setSingleLine(true);
        return v;
    }

    /**
     * Rebuilds the whole screen on every call. The profile data is read again, so the cards
     * reflect current stored values.
     */
    void show() {
        JSONArray all;
        try {
            // A failure reading the list or the active id gives an empty list or an empty string
            // instead of aborting the screen.
            all = Profiles.list(activity);
        } catch (Exception e) {
            all = new JSONArray();
        }
        String active;
        try {
            active = Profiles.active(activity);
        } catch (Exception e) {
            active = "";
        }
        infos.clear();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (p == null) continue;
            infos.add(read(activity, p.optString("id"), p.optString("name")));
            // The active profile becomes the selection. If none matches, selected keeps its
            // previous value, which is clamped to the last profile below.
            if (infos.get(infos.size() - 1).id.equals(active)) selected = infos.size() - 1;
        }
        // Handles the case where no profile matched the active id. A stale selected of 4 with
        // three profiles becomes 2, and an empty list gives 0.
        if (selected >= infos.size()) selected = Math.max(0, infos.size() - 1);
        if (posters == null) posters = new PosterLoader(activity);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF07060D);
        backdrop = new ProfileHub.BlurBanner(activity);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        // Any Throwable while checking the wallpaper preference leaves frost false, so the dark
        // backdrop is used.
        boolean frost = false;
        try {
            SharedPreferences ap = Profiles.data(activity, Profiles.active(activity));
            frost = PhoneWall.wanted(activity, ap, ap.getBoolean("pureBlack", false));
        } catch (Throwable e) {
        }
        // With frost on, the blur banner is hidden. A frosted bitmap is inserted at index 0 behind
        // every other layer; without one, the root becomes transparent and PhoneWall.window is
        // asked to handle the background.
        if (frost) {
            Bitmap wall = PhoneWall.frosted(activity);
            backdrop.setVisibility(View.GONE);
            if (wall != null) {
                ImageView wallView = new ImageView(activity);
                wallView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                wallView.setImageBitmap(wall);
                root.addView(wallView, 0, new FrameLayout.LayoutParams(-1, -1));
            } else {
                root.setBackgroundColor(Color.TRANSPARENT);
                PhoneWall.window(activity, true);
            }
        }
        View scrim = new View(activity);
        // The scrim sits above the backdrop and below the column, using PhoneWall's colours in
        // frost mode and a dark top-to-bottom gradient otherwise.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                frost ? PhoneWall.scrim(activity)
                        : new int[]{0x3307060D, 0x8C07060D, 0xF207060D}));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(0, dp(36), 0, dp(24));
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout brand = new LinearLayout(activity);
        brand.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setContentDescription("Yoru logo");
        brand.addView(logo, new LinearLayout.LayoutParams(dp(34), dp(34)));
        brand.addView(label("  Yoru", 22, Color.WHITE, true));
        col.addView(brand);
        TextView whoTitle = label("Who's watching?", 28, Color.WHITE, true);
        whoTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ht = new LinearLayout.LayoutParams(-1, -2);
        ht.topMargin = dp(18);
        col.addView(whoTitle, ht);
        TextView hint = label(
                infos.size() > 1 ? "Swipe to switch profile" : "Tap the card or the button to start",
                14, 0x99FFFFFF, false);
        hint.setGravity(Gravity.CENTER);
        col.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Card size follows screen width. On a 1080-pixel screen cardWidth is round(669.6) = 670
        // and cardHeight is round(951.4) = 951.
        int cardWidth = Math.round(width * 0.62f), cardHeight = Math.round(cardWidth * 1.42f);
        RecyclerView carousel = new RecyclerView(activity);
        // The padding below is half the leftover width, 205 pixels in the example above, so the
        // first and last cards can still sit centred. Turning off clipping lets the neighbouring
        // cards show in that padding.
        carousel.setClipToPadding(false);
        carousel.setOverScrollMode(View.OVER_SCROLL_NEVER);
        int sidePad = (width - cardWidth) / 2;
        carousel.setPadding(sidePad, dp(10), sidePad, dp(10));
        LinearLayoutManager layout = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        carousel.setLayoutManager(layout);
        carousel.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                FrameLayout card = new FrameLayout(activity);
                // Every card has the same fixed size, captured from show(), so transform and
                // nearest can compare centres directly.
                card.setLayoutParams(new RecyclerView.LayoutParams(cardWidth, cardHeight));
                return new RecyclerView.ViewHolder(card) {};
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Holders are recycled, so bindCard gets a card that may already hold another
                // profile's views.
                bindCard((FrameLayout) holder.itemView, infos.get(position), position, carousel);
            }

            public int getItemCount() {
                return infos.size();
            }
        });
        // Snapping brings one card to rest at the centre, which is what nearest() then reads.
        new PagerSnapHelper().attachToRecyclerView(carousel);
        carousel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                transform(rv);
            }

            public void onScrollStateChanged(RecyclerView rv, int state) {
                // The selection is committed only when scrolling goes idle, so a swipe in progress
                // does not rewrite the CTA and dots on every frame.
                if (state != RecyclerView.SCROLL_STATE_IDLE) return;
                int index = nearest(rv);
                if (index >= 0 && index != selected) {
                    selected = index;
                    refreshSelection();
                }
            }
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, cardHeight + dp(20));
        cp.topMargin = dp(22);
        col.addView(carousel, cp);
        // Posted so the recycler has a size before scrolling. Offset 0 is measured from the start
        // padding, which leaves the selected card centred. The second post applies the scale and
        // fade once that position has been laid out.
        carousel.post(() -> {
            layout.scrollToPositionWithOffset(selected, 0);
            carousel.post(() -> transform(carousel));
        });

        dots = new LinearLayout(activity);
        dots.setGravity(Gravity.CENTER);
        // This local is a LayoutParams named dp. The dp(...) calls still reach the method because
        // Java keeps method and variable names apart.
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, dp(14));
        dp.topMargin = dp(10);
        col.addView(dots, dp);

        // This zero-height spacer with weight 1 takes the spare height, which pushes the CTA and
        // action row to the bottom.
        col.addView(new View(activity), new LinearLayout.LayoutParams(-1, 0, 1));
        cta = label("", 18, Color.WHITE, true);
        cta.setGravity(Gravity.CENTER);
        GradientDrawable ctaBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF8B5CF6, 0xFF14B8A6});
        ctaBg.setCornerRadius(dp(30));
        cta.setBackground(ctaBg);
        cta.setElevation(dp(6));
        cta.setOnClickListener(v -> {
            // The bounds check keeps a tap with no profiles from failing.
            if (selected < infos.size()) activity.open(infos.get(selected).id);
        });
        LinearLayout.LayoutParams cb = new LinearLayout.LayoutParams(-1, dp(58));
        cb.leftMargin = cb.rightMargin = dp(40);
        col.addView(cta, cb);

        LinearLayout actions = new LinearLayout(activity);
        TextView add = label("+  Add profile", 15, Color.WHITE, true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(glass(26));
        add.setOnClickListener(v -> activity.openAddProfile());
        TextView manage = label("✎  Manage", 15, Color.WHITE, true);
        manage.setGravity(Gravity.CENTER);
        manage.setBackground(glass(26));
        manage.setOnClickListener(v -> activity.openManage());
        LinearLayout.LayoutParams aw = new LinearLayout.LayoutParams(0, dp(52), 1);
        aw.rightMargin = dp(12);
        actions.addView(add, aw);
        actions.addView(manage, new LinearLayout.LayoutParams(0, dp(52), 1));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
        ap.leftMargin = ap.rightMargin = dp(40);
        ap.topMargin = dp(14);
        col.addView(actions, ap);

        TextView profileHelp = label("Profile help", 13, 0x99FFFFFF, false);
        profileHelp.setGravity(Gravity.CENTER);
        profileHelp.setPadding(0, dp(12), 0, dp(4));
        profileHelp.setOnClickListener(v -> activity.openProfileHelp());
        col.addView(profileHelp, new LinearLayout.LayoutParams(-1, -2));

        activity.getWindow().setStatusBarColor(0xFF07060D);
        activity.getWindow().setNavigationBarColor(0xFF07060D);
        activity.setContentView(root);
        // Called after the content view is set, because it fills the cta and dots created above.
        refreshSelection();
    }

    /** Position whose horizontal centre is closest to the recycler's centre. */
    int nearest(RecyclerView carousel) {
        // Returns -1 when the recycler has no children. On equal distances the earlier child in
        // layout order is kept, and the caller ignores a negative position.
        float centre = carousel.getWidth() / 2f;
        int at = -1;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View child = carousel.getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - centre);
            if (distance < best) {
                best = distance;
                at = carousel.getChildAdapterPosition(child);
            }
        }
        return at;
    }

    /**
     * Scale and fade depend on the centre distance as a fraction of card width, capped at 1. A
     * card 670 wide and 335 off-centre has ratio 0.5, giving scale 0.91 and alpha 0.75, while one
     * at least a full width away sits at 0.82 and 0.5. Math.max(1f, ...) avoids dividing by zero
     * before layout.
     */
    void transform(RecyclerView carousel) {
        float centre = carousel.getWidth() / 2f;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View child = carousel.getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - centre);
            float ratio = Math.min(1f, distance / Math.max(1f, child.getWidth()));
            float scale = 1f - ratio * 0.18f;
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setAlpha(1f - ratio * 0.5f);
        }
    }

    void refreshSelection() {
        if (infos.isEmpty()) return;
        // Math.min guards against a selected index beyond the list.
        Info info = infos.get(Math.min(selected, infos.size() - 1));
        cta.setText("▶  Watch as " + info.name);
        cta.setContentDescription("Open profile " + info.name);
        if (!info.art.isEmpty()) posters.bind(info.art, backdrop);
        else backdrop.setImageDrawable(null);
        dots.removeAllViews();
        // No dots are drawn for a single profile. With several, the selected dot is a 26-wide
        // gradient pill and the others are 8-wide translucent circles.
        if (infos.size() <= 1) return;
        for (int i = 0; i < infos.size(); i++) {
            View dot = new View(activity);
            GradientDrawable d = i == selected
                    ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFA78BFA, 0xFF2DD4BF})
                    : new GradientDrawable();
            if (i != selected) d.setColor(0x4DFFFFFF);
            d.setCornerRadius(dp(4));
            dot.setBackground(d);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(i == selected ? 26 : 8), dp(8));
            p.leftMargin = p.rightMargin = dp(4);
            dots.addView(dot, p);
        }
    }

    void bindCard(FrameLayout card, Info info, int index, RecyclerView carousel) {
        // All old children are removed first, because a recycled card still holds the views of its
        // last profile.
        card.removeAllViews();
        float radius = dp(30);
        card.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Clipping to the rounded outline trims the poster and the overlays to the card's corners.
        card.setClipToOutline(true);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{info.color, ProfileHub.blend(info.color, 0xFF0B0814, 0.75f)});
        bg.setCornerRadius(radius);
        card.setBackground(bg);

        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        if (!info.art.isEmpty()) posters.bind(info.art, poster);
        else {
            // Without art, the card shows the first letter of the name upper-cased, or "?" for an
            // empty name.
            TextView big = label(info.name.isEmpty() ? "?" : info.name.substring(0, 1).toUpperCase(),
                    120, 0x55FFFFFF, true);
            big.setGravity(Gravity.CENTER);
            card.addView(big, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP));
        }
        // Layers stack in the order added: poster or letter, dark shade, border, then the text
        // block on top.
        View shade = new View(activity);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x22000000, 0xE60A0619}));
        card.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        View edge = new View(activity);
        GradientDrawable er = new GradientDrawable();
        er.setCornerRadius(radius);
        er.setStroke(dp(1.5f), 0x59FFFFFF);
        edge.setBackground(er);
        card.addView(edge, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(18), 0, dp(18), dp(20));
        View avatar = activity.profileFace(info.id, info.name, info.color, 64, null, false);
        FrameLayout ring = new FrameLayout(activity);
        GradientDrawable rb = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFA78BFA, 0xFF2DD4BF});
        rb.setShape(GradientDrawable.OVAL);
        ring.setBackground(rb);
        ring.setPadding(dp(3), dp(3), dp(3), dp(3));
        ring.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        ring.setElevation(dp(8));
        bottom.addView(ring, new LinearLayout.LayoutParams(dp(72), dp(72)));

        TextView name = label(info.name, 28, Color.WHITE, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = dp(8);
        bottom.addView(name, np);

        LinearLayout chips = new LinearLayout(activity);
        // The first chip uses "day" only for a streak of 1. The second chip shows the audio label
        // when one exists and otherwise the episode count.
        chips.addView(chip("🔥 " + info.streak + (info.streak == 1 ? " day" : " days")));
        TextView second = chip(info.audio.isEmpty() ? info.eps + " eps" : info.audio);
        LinearLayout.LayoutParams chipp = new LinearLayout.LayoutParams(-2, -2);
        chipp.leftMargin = dp(8);
        chips.addView(second, chipp);
        LinearLayout.LayoutParams chipss = new LinearLayout.LayoutParams(-1, -2);
        chipss.topMargin = dp(8);
        bottom.addView(chips, chipss);

        TextView continueLabel = label(
                info.cont.isEmpty() ? "Nothing in progress yet" : "Continue · " + info.cont, 13, 0xD9FFFFFF, false);
        continueLabel.setSingleLine(true);
        continueLabel.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(12);
        bottom.addView(continueLabel, lp);
        // The progress bar appears only when there is something to continue.
        if (!info.cont.isEmpty()) {
            final int progress = info.permille;
            View bar = new View(activity) {
                final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

                protected void onDraw(Canvas canvas) {
                    float w = getWidth(), h = getHeight();
                    // The shader is cleared so the track draws in a flat colour before the
                    // gradient fill.
                    p.setShader(null);
                    p.setColor(0x33FFFFFF);
                    canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, p);
                    // The fill is at least 4% of the width and at least the bar height, so the
                    // rounded end stays visible. With w 600 and h 14, progress 10 gives 24 and
                    // progress 625 gives 375.
                    float fill = Math.max(h, w * Math.max(0.04f, progress / 1000f));
                    p.setShader(new LinearGradient(0, 0, fill, 0,
                            0xFFA78BFA, 0xFF2DD4BF, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(new RectF(0, 0, fill, h), h / 2, h / 2, p);
                }
            };
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, dp(5));
            pp.topMargin = dp(8);
            bottom.addView(bar, pp);
        }
        card.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        card.setContentDescription(info.name + (info.cont.isEmpty() ? "" : ", continue " + info.cont));
        card.setOnClickListener(v -> {
            // index is fixed at bind time. A tap on the centred card opens that profile; a tap on
            // a side card scrolls it to the centre, where the scroll listener then selects it.
            if (index == selected) activity.open(info.id);
            else carousel.smoothScrollToPosition(index);
        });
    }
}
