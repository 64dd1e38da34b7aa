/*
 * Builds the home-screen widget's view from the active profile's stored data and pushes it to
 * every pinned instance. The system callbacks and the app-side refresh all end in update, which
 * builds one RemoteViews and applies it to each id. WidgetData.build picks a state: 0 is the
 * Premium prompt, 1 is an empty hint, and any other value shows a show with an optional poster and
 * progress bar. The poster comes only from files already in the profile's cache. It is downsampled
 * and given rounded corners, and the progress bar is drawn as a bitmap. Errors are swallowed at
 * every entry point so a failure never propagates out of the provider.
 */
package app.ixvovia.next;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

/** Continue-watching widget. The accent colour and the poster follow the active profile.
 *  Without Premium it shows an unlock prompt instead. */
public final class YoruWidget extends AppWidgetProvider {

    /** The key of the show to open, carried into the launched activity on tap. */
    static final String EXTRA_OPEN_KEY = "openWidgetKey";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // If building fails, updateAppWidget is never reached, so the widget keeps its previous
        // contents.
        try { update(context, manager, ids); } catch (Throwable ignored) {}
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int id, Bundle options) {
        // Only the resized instance is repainted, but it gets the same views as every other id,
        // since build ignores the id.
        try { update(context, manager, new int[]{id}); } catch (Throwable ignored) {}
    }

    /**
     * Shared between callers on any thread; it starts at 0, so a call is dropped only while uptime
     * is under 4 seconds.
     */
    private static volatile long lastRefresh;

    /** Repaint from app code without decoding the poster on the caller's thread.
     *  Throttled: calls within 4 seconds of the last refresh are dropped. */
    static void refresh(Context context) {
        try {
            final Context app = context.getApplicationContext();
            long now = android.os.SystemClock.elapsedRealtime();
            // Example: with the last refresh at 10000 ms, a call at 12500 ms is dropped (2500 <
            // 4000), while one at 14000 ms goes ahead.
            if (now - lastRefresh < 4000) return;            // an update is already recent
            // The timestamp is set before the ids are checked, so a call with nothing pinned still
            // starts a new 4-second window.
            lastRefresh = now;
            final AppWidgetManager m = AppWidgetManager.getInstance(app);
            final int[] ids = m.getAppWidgetIds(new ComponentName(app, YoruWidget.class));
            if (ids == null || ids.length == 0) return;       // nothing pinned
            Thread worker = new Thread(new Runnable() {
                // build, including the poster decode, runs here rather than on the caller's
                // thread.
                public void run() { try { update(app, m, ids); } catch (Throwable ignored) {} }
            }, "yoru-widget");
            worker.setDaemon(true);                            // never holds the process open
            worker.start();
        } catch (Throwable ignored) {}
    }

    static void update(Context context, AppWidgetManager manager, int[] ids) {
        if (ids == null || ids.length == 0) return;
        // Built once and shared by every id, so all instances always show the same content.
        RemoteViews views = build(context);
        for (int id : ids) manager.updateAppWidget(id, views);
    }

    static RemoteViews build(Context context) {
        boolean premium;
        // Any failure to read the flag counts as not premium.
        try { premium = Premium.on(context); } catch (Throwable t) { premium = false; }
        // Used if the profile lookups below throw before AccentUi.current returns.
        int accent = AccentPolicy.readable(AccentPolicy.DEFAULT);
        SharedPreferences data = null;
        String profile = "default";
        try {
            // If this throws, profile stays "default" and data stays null; if a later step throws,
            // the values already read are kept.
            profile = Profiles.active(context);
            data = Profiles.data(context, profile);       // the active profile's stored data
            accent = AccentUi.current(context);
        } catch (Throwable ignored) {}
        // A null store is replaced by an empty preferences file, so WidgetData.build always gets a
        // non-null store.
        WidgetData.Model m = WidgetData.build(data == null ? emptyPrefs(context) : data, premium, accent);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.yoru_widget);
        // The strip uses the model's accent in every state except the locked one, which switches
        // it to gold.
        int strip = m.accent;
        if (m.state == 0) {                                     // locked: Premium pitch
            int gold = 0xFFFFD66B;
            views.setTextViewText(R.id.w_label, "YORU PREMIUM");
            views.setTextColor(R.id.w_label, gold);
            views.setTextViewText(R.id.w_title, "Unlock with Premium");
            views.setTextViewText(R.id.w_episode, "Continue watching, on your home screen");
            views.setViewVisibility(R.id.w_poster, View.GONE);
            views.setViewVisibility(R.id.w_progress, View.GONE);
            strip = gold;
        } else if (m.state == 1) {                            // nothing to continue yet
            views.setTextViewText(R.id.w_label, "CONTINUE WATCHING");
            views.setTextColor(R.id.w_label, m.accent);
            views.setTextViewText(R.id.w_title, "Nothing to continue yet");
            views.setTextViewText(R.id.w_episode, "Start an episode and it will show up here");
            views.setViewVisibility(R.id.w_poster, View.GONE);
            views.setViewVisibility(R.id.w_progress, View.GONE);
        } else {                                               // a show to continue
            views.setTextViewText(R.id.w_label, "CONTINUE WATCHING");
            views.setTextColor(R.id.w_label, m.accent);
            views.setTextViewText(R.id.w_title, m.title);
            views.setTextViewText(R.id.w_episode,
                    m.episode.isEmpty() ? m.position : (m.episode + "  ·  " + m.position));
            Bitmap poster = loadPoster(context, profile, m);
            if (poster != null) {
                views.setImageViewBitmap(R.id.w_poster, poster);
                views.setViewVisibility(R.id.w_poster, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.w_poster, View.GONE);   // accent strip stands alone
            }
            // A negative percent means there is no progress to show, so the bar is hidden.
            if (m.percent >= 0) {
                views.setImageViewBitmap(R.id.w_progress, progressBitmap(m.percent, m.accent));
                views.setViewVisibility(R.id.w_progress, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.w_progress, View.GONE);
            }
        }
        // The strip has no direct RemoteViews setter, so setBackgroundColor is invoked by name.
        views.setInt(R.id.w_strip, "setBackgroundColor", strip);
        views.setOnClickPendingIntent(R.id.w_root, tap(context, m));
        return views;
    }

    /** Fallback store when the active profile's data can't be read. */
    private static SharedPreferences emptyPrefs(Context context) {
        return context.getSharedPreferences("yoru_widget_empty", Context.MODE_PRIVATE);
    }

    /** Opens or brings the app to front; when a show is shown, its key is passed along. */
    static PendingIntent tap(Context context, WidgetData.Model m) {
        Intent i = AppIcon.intent(context);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The key travels only with the show state; the locked and empty states open the app with
        // no extra.
        if (m.state == 2 && !m.key.isEmpty()) i.putExtra(EXTRA_OPEN_KEY, m.key);
        // With the fixed request code 96 and FLAG_UPDATE_CURRENT, every build reuses one
        // PendingIntent and replaces its extras, so a later build without a key drops the old one.
        return PendingIntent.getActivity(context, 96, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The active profile's own cached poster: the vertical poster, falling back to the
     *  wide show background, rounded and downsampled in memory. Never touches the network. */
    static Bitmap loadPoster(Context context, String profile, WidgetData.Model m) {
        try {
            // The default profile uses the cache root; other profiles use a subfolder named after
            // the profile.
            File dir = "default".equals(profile) ? context.getCacheDir()
                    : new File(context.getCacheDir(), "profiles/" + profile);
            File file = WidgetData.cachedPoster(dir, m.posterUrl);
            if (file == null) file = WidgetData.cachedPoster(dir, m.backgroundUrl);
            if (file == null) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), o);
            if (o.outWidth < 1 || o.outHeight < 1) return null;
            int sample = 1;                                     // halve while it stays at least 200x280
            while (o.outWidth / (sample * 2) >= 200 && o.outHeight / (sample * 2) >= 280) sample *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            Bitmap raw = BitmapFactory.decodeFile(file.getAbsolutePath(), o);
            if (raw == null) return null;
            // The corner radius is 12% of the shorter side, so a 200x300 decode gets a radius of
            // 24 px.
            return rounded(raw, Math.min(raw.getWidth(), raw.getHeight()) * 0.12f);
        } catch (Throwable t) { return null; }
    }

    /** Round the artwork's own corners, clipping it to a rounded rect. */
    static Bitmap rounded(Bitmap src, float radius) {
        // The ARGB_8888 output lets the corners outside the round rect stay transparent.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rect matches the source size exactly, so the clamp mode never stretches edge pixels.
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return out;
    }

    /** The episode progress as a small rounded bar, drawn in-process. */
    static Bitmap progressBitmap(int percent, int fill) {
        int w = 300, h = 8;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x33FFFFFF);
        // The full-width track is drawn first in translucent white, and the fill is drawn over it.
        c.drawRoundRect(new RectF(0, 0, w, h), h / 2f, h / 2f, p);
        p.setColor(fill);
        // Percent is clamped to 0..100, and the fill is at least h wide so even 0% shows a round
        // dot. For example, 40 gives 120 px and 1 gives 3, which is raised to 8.
        float fillW = Math.max(h, w * Math.min(100, Math.max(0, percent)) / 100f);
        c.drawRoundRect(new RectF(0, 0, fillW, h), h / 2f, h / 2f, p);
        return bmp;
    }
}
