/*
 * An Android screen for one manga, built entirely in code. build lays out the cover, actions,
 * tags, description and chapter list from the manga field, which must be set first, and then calls
 * fillMeta to fill the text. load runs network work on a two-thread pool. It fetches fresher
 * metadata and the chapter feed, or the OPDS feed for library series, and posts each result back
 * with runOnUiThread, where the destroyed flag drops late results. drawChapters renders the shared
 * chapters list. readContinue and open pick between the reader, the web view and a file download.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MangaDetailsActivity extends Activity {
    static final int BG = 0xFF110D1A, INK = 0xFFF7F0FF, MUTED = 0xFFC4BAD3;

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating: 18 dp
     * at density 2.75 gives 49.5 + 0.5, so 50 px.
     */
    int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * The size is in sp, and line spacing adds 2 dp on top of the normal line height.
     */
    TextView text(String s, int sp, int c, boolean bold) {
        TextView v = new TextView(this);
        v.setText(s); v.setTextSize(sp); v.setTextColor(c);
        if (bold) v.setTypeface(null, android.graphics.Typeface.BOLD);
        v.setLineSpacing(dp(2), 1f);
        return v;
    }

    boolean glass;
    /**
     * In glass mode with a radius of at least 8 dp, the exact surface colour 0xFF241D34 becomes
     * dark glass. Colours with alpha from 1 to 111 become glass, or selected glass when their red
     * channel is above 200. For example, 0x3CD6B4FF (alpha 60, red 214) is selected, while
     * 0x248C78B4 (red 140) is plain. Anything else gets a flat rounded rectangle.
     */
    Drawable round(int c, float rdp) {
        if (glass && rdp >= 8) {
            int a = Color.alpha(c);
            if (c == 0xFF241D34) return YoruGlass.dark(this, rdp); // dark surface -> dark glass
            if (a > 0 && a < 112) return Color.red(c) > 200 ? YoruGlass.glassSelected(this, rdp, c) : YoruGlass.glass(this, rdp);
        }
        GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(rdp)); return d;
    }
    /**
     * destroyed is set before shutdown so that callbacks already posted by worker tasks return
     * without touching views; shutdownNow also interrupts running fetches.
     */
    protected void onDestroy() { destroyed = true; work.shutdownNow(); YoruGlass.unhost(this); super.onDestroy(); }

    /**
     * Must be non-null before build, since build and fillMeta read its fields directly; load may
     * replace it with a fresher copy.
     */
    MangaDex.Manga manga;
    /**
     * Null means not loaded yet or failed (chapterError tells which); index 0 is treated as the
     * newest chapter.
     */
    List<MangaDex.Chapter> chapters;
    int accent = AccentPolicy.DEFAULT;
    final ExecutorService work = Executors.newFixedThreadPool(2);
    /**
     * When autoRead is true, the first successful chapter load opens the reader once and then
     * clears the flag.
     */
    boolean destroyed, autoRead;

    ScrollView scroll;
    boolean newestFirst = true;

    /**
     * Returning from the reader may have changed read marks and saved progress; the null check
     * skips this until a chapter load has arrived.
     */
    protected void onResume() {
        super.onResume();
        // Refresh the read marks + Continue button when coming back.
        if (chapters != null) { drawChapters(); updateContinue(); }
    }

    ImageView cover, backdrop;
    TextView descView, authorView, metaView, continueBtn, saveBtn;
    LinearLayout body, chapterHost, tagRow;

    void build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        // Glass mode swaps the plain background for a glass backdrop and registers the root with
        // YoruGlass, which onDestroy undoes.
        if (glass) { root.setBackground(YoruGlass.screenBackground(this, 150)); YoruGlass.host(this, root, null); }

        // Soft backdrop of the cover, faded out under the content.
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setAlpha(0.28f);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, dp(300)));
        View scrim = new View(this);
        // Fades from the background colour at alpha 0x40 (about 25%) to fully opaque, so the
        // blurred-looking cover blends into the page.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x40110D1A, BG }));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, dp(300)));
        if (glass) { backdrop.setVisibility(View.GONE); scrim.setVisibility(View.GONE); }

        scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(12), dp(18), dp(40));
        scroll.addView(body);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // Uses the same padding as the body itself, with system bar insets presumably applied on
        // top.
        YoruGlass.padForSystemBars(root, body, dp(18), dp(12), dp(18), dp(40));

        TextView back = text("‹  Back", 15, accent, true);
        back.setPadding(dp(4), dp(10), dp(16), dp(10));
        back.setOnClickListener(x -> finish());
        back.setContentDescription("Back");
        body.addView(back, new LinearLayout.LayoutParams(-2, dp(48)));

        LinearLayout hero = new LinearLayout(this);
        hero.setGravity(Gravity.BOTTOM);
        cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(round(0xFF241D34, 14));
        // Clipping to the outline of the rounded background makes the cover image take its 14 dp
        // corners.
        cover.setClipToOutline(true);
        hero.addView(cover, new LinearLayout.LayoutParams(dp(124), dp(180)));

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(16), 0, 0, dp(4));
        TextView ttl = text(manga.title, 22, INK, true);
        ttl.setMaxLines(4); ttl.setEllipsize(TextUtils.TruncateAt.END);
        ttl.setLineSpacing(0f, 1f);
        info.addView(ttl);
        authorView = text("", 13, MUTED, false);
        info.addView(authorView);
        metaView = text("", 12, accent, true);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
        mp.topMargin = dp(6); info.addView(metaView, mp);
        // Zero width with weight 1 lets the info column take all width left beside the cover.
        hero.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(hero);

        MangaImages.get().cover(manga.cover(512), cover, 512);
        // The same 512 px cover is loaded into the faded backdrop too.
        MangaImages.get().cover(manga.cover(512), backdrop, 512);

        // Actions
        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, dp(18), 0, dp(6));
        // The label is provisional; updateContinue replaces it once progress or chapters are
        // known.
        continueBtn = pill("Start reading", accent, 0xFF15131E, x -> readContinue());
        actions.addView(continueBtn, new LinearLayout.LayoutParams(0, dp(48), 1));
        View gap2 = new View(this);
        actions.addView(gap2, new LinearLayout.LayoutParams(dp(10), 1));
        saveBtn = pill("", 0x3C8C78B4, INK, x -> {
            // The saved state is read from the store on each tap rather than cached, so it stays
            // in step with changes made on other screens.
            boolean now = !MangaStore.isSaved(this, manga.id);
            MangaStore.setSaved(this, manga, now);
            updateSave();
            Toast.makeText(this, now ? "Saved to your manga" : "Removed from Saved",
                    Toast.LENGTH_SHORT).show();
        });
        actions.addView(saveBtn, new LinearLayout.LayoutParams(0, dp(48), 1));
        body.addView(actions);
        updateSave();

        // Tags (filled in fillMeta)
        tagRow = new LinearLayout(this);
        tagRow.setOrientation(LinearLayout.VERTICAL);
        body.addView(tagRow);

        descView = text(manga.description, 14, MUTED, false);
        descView.setMaxLines(5); descView.setEllipsize(TextUtils.TruncateAt.END);
        // Tapping toggles between five lines and an effectively unlimited 200.
        descView.setOnClickListener(x -> descView.setMaxLines(
                descView.getMaxLines() <= 5 ? 200 : 5));
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(-1, -2);
        descParams.topMargin = dp(10); body.addView(descView, descParams);

        LinearLayout ch = new LinearLayout(this);
        ch.setGravity(Gravity.CENTER_VERTICAL);
        ch.setPadding(0, dp(20), 0, dp(8));
        ch.addView(text("Chapters", 18, INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView order = text("Newest first", 12, accent, true);
        order.setPadding(dp(10), dp(8), 0, dp(8));
        order.setOnClickListener(x -> {
            newestFirst = !newestFirst;
            order.setText(newestFirst ? "Newest first" : "Oldest first");
            // Only redraws with the new order; the chapters are not fetched again.
            drawChapters();
        });
        ch.addView(order);
        body.addView(ch);

        chapterHost = new LinearLayout(this);
        chapterHost.setOrientation(LinearLayout.VERTICAL);
        body.addView(chapterHost);
        // A placeholder that drawChapters removes once a result or an error arrives.
        chapterHost.addView(loading("Loading chapters..."));

        TextView credit = text(manga.opds()
                ? "Source: " + manga.via + " (your OPDS library)."
                : OnlineSources.credit(manga, "Source: MangaDex. Each chapter is credited to its scanlation group."),
                11, MUTED, false);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = dp(18); body.addView(credit, cp);
        fillMeta();
    }

    TextView pill(String label, int fill, int text, View.OnClickListener c) {
        TextView v = text(label, 14, text, true);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(16), dp(10), dp(16), dp(10));
        v.setMinHeight(dp(46));
        // A 23 dp radius is half the 46 dp minimum height, so the pill reads as a capsule.
        v.setBackground(round(fill, 23));
        v.setOnClickListener(c);
        return v;
    }

    View loading(String label) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(12), 0, dp(12));
        ProgressBar pb = new ProgressBar(this);
        row.addView(pb, new LinearLayout.LayoutParams(dp(26), dp(26)));
        TextView l = text(label, 13, MUTED, false);
        l.setPadding(dp(12), 0, 0, 0);
        row.addView(l);
        return row;
    }

    void updateSave() {
        boolean s = MangaStore.isSaved(this, manga.id);
        saveBtn.setText(s ? "★  Saved" : "☆  Save");
        saveBtn.setTextColor(s ? accent : INK);
        saveBtn.setContentDescription(s ? "Remove bookmark" : "Bookmark this manga");
    }

    /**
     * Can run more than once (after the fresher metadata arrives), so the tag row is cleared
     * before refilling. It expects author, status, year and description to be non-null.
     */
    void fillMeta() {
        authorView.setText(manga.author);
        authorView.setVisibility(manga.author.isEmpty() ? View.GONE : View.VISIBLE);
        StringBuilder sb = new StringBuilder();
        // Parts are joined with a separator only after an earlier part. A rating of 8.46 with an
        // empty status and year "2019" gives "★ 8.5  ·  2019". Locale.ROOT keeps the decimal point
        // regardless of device locale.
        if (manga.rating >= 0)
            sb.append(String.format(Locale.ROOT, "★ %.1f", manga.rating));
        if (!manga.status.isEmpty()) sb.append(sb.length() > 0 ? "  ·  " : "")
                .append(MangaSection.cap(manga.status));
        if (!manga.year.isEmpty()) sb.append(sb.length() > 0 ? "  ·  " : "").append(manga.year);
        // With no rating, status or year, the line falls back to the source name.
        metaView.setText(sb.length() == 0 ? (manga.opds() ? manga.via
                : OnlineSources.credit(manga, "MangaDex")) : sb.toString());
        descView.setText(manga.description.isEmpty()
                ? (manga.opds() ? "No description from this library." : "No description on MangaDex yet.")
                : cleanDescription(manga.description));

        tagRow.removeAllViews();
        if (!manga.tags.isEmpty()) {
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(this);
            // At most ten tag chips are shown, in a horizontal scroller with its bar hidden.
            int shown = Math.min(10, manga.tags.size());
            for (int i = 0; i < shown; i++) {
                TextView chip = text(manga.tags.get(i), 11, INK, false);
                chip.setPadding(dp(10), dp(4), dp(10), dp(4));
                chip.setBackground(round(0x328C78B4, 12));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.rightMargin = dp(6);
                row.addView(chip, lp);
            }
            hs.addView(row);
            tagRow.addView(hs);
        }
    }

    /** Descriptions are markdown: strip [text](url) links down to their
     *  text, drop emphasis marks and cut everything after a horizontal rule. */
    static String cleanDescription(String s) {
        // For example, "[Site](x) **bold**\n\n---\nLinks" becomes "Site bold\n\n---\nLinks". The
        // cut below then keeps "Site bold".
        String c = s.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1")
                .replaceAll("[*_]{1,3}", "");
        int cut = c.indexOf("\n\n---");
        // A rule at index 0 is not cut by substring; lines of three or more dashes are still
        // blanked by the multiline pattern.
        return (cut > 0 ? c.substring(0, cut) : c).replaceAll("(?m)^-{3,}.*$", "").trim();
    }

    String chapterError;

    void load() {
        // The language list is read here on the main thread, before the task starts, and the
        // worker only sees this snapshot.
        MdOffline.restore(this);
        List<String> langs = MangaStore.languages(this);
        work.execute(() -> {
            // OPDS: the series comes from its own feed.
            if (manga.opds()) { loadOpds(); return; }

            // If either metadata request throws, fresher stays null and the UI callback keeps the
            // manga already shown.
            MangaDex.Manga fresher = null;
            try {
                fresher = MangaDex.manga(manga.id);
                List<String> one = new ArrayList<>();
                one.add(manga.id);
                Double r = MangaDex.ratings(one).get(manga.id);
                if (r != null) fresher.rating = r;
            } catch (Exception ignored) {}
            final MangaDex.Manga fr = fresher;
            runOnUiThread(() -> { if (destroyed || fr == null) return;
                // The fresh copy may lack a cover file, so the old one is carried over to avoid
                // losing the image.
                if (fr.coverFile.isEmpty()) fr.coverFile = manga.coverFile;
                manga = fr; fillMeta();
                // Re-saving a saved manga refreshes its stored copy with the new metadata.
                if (MangaStore.isSaved(this, manga.id)) MangaStore.setSaved(this, manga, true);
            });
            List<MangaDex.Chapter> list = null;
            String err = null;
            try {
                list = MangaDex.feed(manga.id, langs);
            } catch (Exception e) {
                // A failure with no message still gives the user a readable reason.
                err = e.getMessage() == null ? "Check your connection." : e.getMessage();
            }
            List<MangaDex.Chapter> fl = list;
            String fe = err;
            // Posted after the metadata callback, so on the main thread the manga is already
            // updated when chapters are drawn.
            runOnUiThread(() -> { if (destroyed) return;
                chapters = fl; chapterError = fe;
                // The fetched order is persisted per manga; on failure the offline state is
                // restored again.
                if (fl != null) MangaStore.setChapterOrder(this, manga.id, fl);
                if (fl == null) MdOffline.restore(this);
                drawChapters(); updateContinue();
                if (autoRead && fl != null) { autoRead = false; readContinue(); }
            });
        });
    }

    /** Loads the chapters of an OPDS series from its feed. */
    void loadOpds() {
        // Runs on a worker thread from load's task, so every view change goes through
        // runOnUiThread.
        List<MangaDex.Chapter> list = null;
        String err = null;
        try { list = Opds.chapters(manga.feed, manga.via); }
        catch (Exception e) { err = e.getMessage() == null ? "Check your connection." : e.getMessage(); }
        List<MangaDex.Chapter> fl = list;
        String fe = err;
        runOnUiThread(() -> { if (destroyed) return;
            fillMeta();
            chapters = fl; chapterError = fe;
            if (fl != null) MangaStore.setChapterOrder(this, manga.id, fl);
            drawChapters(); updateContinue();
            if (autoRead && fl != null) { autoRead = false; readContinue(); }
        });
    }

    void updateContinue() {
        JSONObject p = MangaStore.progressFor(this, manga.id);
        // Stored progress with a chapter id wins. Otherwise "No chapters" shows only when loading
        // finished with nothing readable, and "Start reading" shows while still loading.
        if (p != null && !p.optString("chapterId").isEmpty()) {
            continueBtn.setText("Continue " + p.optString("chapter"));
        } else {
            continueBtn.setText(firstReadable() == null && chapters != null
                    ? "No chapters" : "Start reading");
        }
    }

    MangaDex.Chapter firstReadable() {
        if (chapters == null) return null;
        // Scans from the end of the list, which is the oldest chapter given newest-first indexing,
        // and so returns the earliest readable one.
        for (int i = chapters.size() - 1; i >= 0; i--) {
            MangaDex.Chapter c = chapters.get(i);
            if (OnlineSources.readable(c)) return c;
        }
        return null;
    }

    void readContinue() {
        JSONObject p = MangaStore.progressFor(this, manga.id);
        // Resumes from saved progress. The chapter label is stripped back to its number, so "Ch.
        // 12" becomes "12" and "Oneshot" becomes empty. The saved page, pse and page count are
        // passed along.
        if (p != null && !p.optString("chapterId").isEmpty()) {
            Intent i = readerIntent(p.optString("chapterId"),
                    p.optString("chapter").replace("Ch. ", "").replace("Oneshot", ""),
                    p.optString("chapterTitle"), p.optString("group"), p.optString("lang"));
            i.putExtra("page", p.optInt("page"));
            i.putExtra("pse", p.optString("pse"));
            i.putExtra("pages", p.optInt("pages"));
            if (manga.opds()) i.putExtra("chapter", ""); // OPDS books resume without a chapter label
            startActivity(i);
            return;
        }
        // Without progress, a null list gives a toast that separates a failed load (with its
        // message) from one still running.
        if (chapters == null) {
            Toast.makeText(this, chapterError != null
                    ? "Chapters didn't load: " + chapterError
                    : "Chapters are still loading...", Toast.LENGTH_SHORT).show();
            return;
        }
        MangaDex.Chapter first = firstReadable();
        if (first == null) {
            Toast.makeText(this, "No chapters readable here for your enabled languages.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        open(first);
    }

    Intent readerIntent(String chapterId, String chapter, String title,
                                String group, String lang) {
        Intent i = new Intent(this, MangaReaderActivity.class);
        // The reader gets the whole manga as a JSON string plus the chapter fields as separate
        // extras.
        i.putExtra("manga", manga.toJson().toString());
        i.putExtra("chapterId", chapterId);
        i.putExtra("chapter", chapter);
        i.putExtra("chapterTitle", title);
        i.putExtra("group", group);
        i.putExtra("lang", lang);
        i.putExtra("accent214", accent);
        return i;
    }

    void open(MangaDex.Chapter c) {
        // An external URL with zero pages marks a chapter the reader cannot stream. The same test
        // in drawChapters labels such chapters.
        if (!c.externalUrl.isEmpty() && c.pages == 0) {
            if (manga.opds()) {
                // OPDS entry without streamable pages: offer the file download instead.
                new AccentDialogBuilder(this)
                        .setTitle(c.label())
                        .setMessage("This library doesn't stream pages for this book (no OPDS-PSE), so it can't open in the reader. Download the file instead?")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Download", (d, w) -> {
                            try {
                                // The try catches the case where no installed app handles the
                                // file's URL.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(c.externalUrl)));
                            } catch (Exception e) {
                                Toast.makeText(this, "No app can open this file.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }).show();
                return;
            }
            // External chapter: open it in the in-app browser.
            WebViewActivity.open(this, c.externalUrl,
                    manga.title + " · " + c.shortLabel(), accent);
            return;
        }
        Intent i = readerIntent(c.id, c.chapter, c.title, c.group, c.lang);
        // Streamable chapters open in the reader, which gets the page count and the pse value.
        i.putExtra("pse", c.pse);
        i.putExtra("pages", c.pages);
        startActivity(i);
    }

    void drawChapters() {
        // The content policy is applied on every draw, and the filtered list replaces the shared
        // one.
        chapters = MdPolicy.filter(this, chapters); // apply the content policy to the list
        chapterHost.removeAllViews();
        if (chapters == null) {
            if (chapterError != null) {
                chapterHost.addView(text("Couldn't load chapters. " + chapterError, 13, MUTED, false));
                // Retry clears the error and shows the spinner again before reloading, so the
                // error text does not linger during the new attempt.
                TextView retry = pill("Try again", 0x3C8C78B4, INK, x -> {
                    chapterError = null;
                    chapterHost.removeAllViews();
                    chapterHost.addView(loading("Loading chapters..."));
                    load();
                });
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, dp(46));
                rp.topMargin = dp(8); chapterHost.addView(retry, rp);
            } else {
                chapterHost.addView(loading("Loading chapters..."));
            }
            return;
        }
        if (chapters.isEmpty()) {
            // The message names the languages currently enabled in the store.
            chapterHost.addView(text("No chapters in your enabled languages ("
                    + TextUtils.join(", ", MangaSection.langNames(MangaStore.languages(this)))
                    + "). Turn on more sources in Manga → Sources.", 13, MUTED, false));
            return;
        }
        JSONObject p = MangaStore.progressFor(this, manga.id);
        String current = p == null ? "" : p.optString("chapterId");
        int n = chapters.size();
        // Draws at most 400 cards. When oldest-first, the index is mirrored: with n = 5, k = 0
        // draws chapter 4.
        for (int k = 0, i; k < n && k < 400; k++) {
            i = newestFirst ? k : (n - 1 - k);
            final MangaDex.Chapter c = chapters.get(i);
            boolean domain = !c.externalUrl.isEmpty() && c.pages == 0;
            boolean read = MangaStore.isRead(this, c.id), cur = c.id.equals(current);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(14), dp(10), dp(14), dp(10));
            // The chapter matching saved progress gets a stronger fill, which round turns into
            // selected glass in glass mode.
            card.setBackground(round(cur ? 0x3CD6B4FF : 0x248C78B4, 12));
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView num = text((c.volume.isEmpty() ? "" : "Vol. " + c.volume + " ") + c.label(),
                    14, read ? MUTED : INK, !read);
            num.setSingleLine(true); num.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(num, new LinearLayout.LayoutParams(0, -2, 1));
            // Non-English chapters get an upper-case language code badge.
            if (!c.lang.equals("en")) {
                TextView lg = text(c.lang.toUpperCase(Locale.ROOT), 10, accent, true);
                lg.setPadding(dp(6), 0, 0, 0); row.addView(lg);
            }
            if (domain) {
                TextView off = text("Official ↗", 11, accent, true);
                off.setPadding(dp(8), 0, 0, 0); row.addView(off);
            }
            card.addView(row);
            // The subtitle notes download-only or official-site chapters, then the groups, then
            // the reading or read state.
            TextView by = text((domain ? (manga.opds() ? "Download only · " : "Read on the official site (opens in Yoru) · ") : "")
                    + MangaDex.shortGroups(c.group) + (cur ? "  ·  reading" : read ? "  ·  read" : ""),
                    11, MUTED, false);
            by.setSingleLine(true);
            by.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(by);
            card.setContentDescription(c.label() + ", " + c.group);
            MdOffline.attach(this, c, card);
            card.setOnClickListener(x -> open(c));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.bottomMargin = dp(6);
            chapterHost.addView(card, cp);
        }
        // A footer notes how many chapters were left out past the 400 drawn.
        if (n > 400) chapterHost.addView(text("Showing 400 of " + n + " chapters.", 11, MUTED, false));
    }

    /**
     * Closes the activity right after the platform's own setup; nothing here calls build or load.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); finish(); }
}
