// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A player with no decoders and no output. prepare() goes IDLE -> BUFFERING and opens the source's URIs on a
 * background thread (an HTTP GET of the head with the data source's headers, or a local file/content check);
 * a failed open reports onPlayerError and goes back to IDLE, a good one goes to READY with one video track
 * group (none when the response is audio/*) and one audio track group per opened URI. The position then runs
 * with SystemClock.uptimeMillis() times the speed while READY and playWhenReady, and ENDED comes at the
 * duration. Listener callbacks are posted on the looper the player was built on.
 */
final class ExoPlayerImpl implements ExoPlayer {
    /** Used when the source states no duration (the stand-in reads no media). 24 minutes, an episode's length. */
    static final long FALLBACK_DURATION_MS = 24 * 60 * 1000;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final DefaultTrackSelector selector;
    private final Runnable end = this::checkEnd;
    private MediaSource source;
    private List<TrackGroup> groups = new ArrayList<>();
    private Tracks tracks = Tracks.EMPTY;
    private int state = STATE_IDLE, generation;
    private boolean playWhenReady, released;
    private float speed = 1f;
    /** position is the playback position at the uptime anchor. */
    private long duration = C.TIME_UNSET, position, anchor = SystemClock.uptimeMillis();

    ExoPlayerImpl(DefaultTrackSelector selector) { this.selector = selector; }

    private boolean running() { return state == STATE_READY && playWhenReady; }
    private long position(long now) {
        long p = running() ? position + (long) ((now - anchor) * speed) : position;
        return duration == C.TIME_UNSET ? p : Math.min(p, duration);
    }
    /** Called before anything that changes the running state or speed. */
    private void sync() { long now = SystemClock.uptimeMillis(); position = position(now); anchor = now; }
    /** Called after: arms the end of playback. */
    private void schedule() {
        handler.removeCallbacks(end);
        if (running() && duration != C.TIME_UNSET) handler.postAtTime(end, anchor + (long) Math.ceil((duration - position) / speed));
    }
    private void checkEnd() { sync(); if (running() && position >= duration) setState(STATE_ENDED); schedule(); }

    private void post(Consumer<Listener> event) { handler.post(() -> { if (!released) for (Listener l : listeners) event.accept(l); }); }
    private void setState(int s) { if (s == state) return; state = s; post(l -> l.onPlaybackStateChanged(s)); }

    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void addAnalyticsListener(AnalyticsListener listener) {} // no decoders: nothing to report

    @Override public void setMediaSource(MediaSource s) {
        sync(); source = s; generation++; groups = new ArrayList<>(); tracks = Tracks.EMPTY; duration = C.TIME_UNSET; position = 0;
        if (state != STATE_IDLE) { setState(STATE_IDLE); prepare(); }
        schedule();
    }

    @Override public void prepare() {
        if (released || state != STATE_IDLE || source == null) return;
        sync(); setState(STATE_BUFFERING); schedule();
        final int gen = ++generation;
        final MediaSource s = source;
        new Thread(() -> {
            List<Map<String, String>> heads = null;
            PlaybackException error = null;
            try { heads = s.open(); } catch (PlaybackException e) { error = e; } catch (RuntimeException e) {
                error = new PlaybackException(String.valueOf(e), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            }
            final List<Map<String, String>> h = heads;
            final PlaybackException err = error;
            handler.post(() -> { if (gen == generation && !released) { if (err != null) fail(err); else ready(h); } });
        }, "media3-stand-in-open").start();
    }

    private void fail(PlaybackException e) {
        ExoPlaybackException error = new ExoPlaybackException(e.getMessage(), e.getCause(), e.errorCode, ExoPlaybackException.TYPE_SOURCE, null);
        sync(); post(l -> l.onPlayerError(error)); setState(STATE_IDLE); schedule();
    }

    private void ready(List<Map<String, String>> heads) {
        sync(); groups = new ArrayList<>(); duration = C.TIME_UNSET;
        for (int i = 0; i < heads.size(); i++) {
            Map<String, String> head = heads.get(i);
            String type = head.get("content-type");
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("audio/")) groups.add(new TrackGroup(i + ":video", C.TRACK_TYPE_VIDEO, new Format()));
            groups.add(new TrackGroup(i + ":audio", C.TRACK_TYPE_AUDIO, new Format()));
            // The length in seconds from an X-Content-Duration response header; the first source that states it wins.
            if (duration == C.TIME_UNSET && head.get("x-content-duration") != null) {
                try { double sec = Double.parseDouble(head.get("x-content-duration").trim()); if (sec > 0) duration = (long) (sec * 1000); } catch (NumberFormatException ignored) {}
            }
        }
        if (duration == C.TIME_UNSET) duration = FALLBACK_DURATION_MS;
        position = Math.min(position, duration);
        tracks = select(); final Tracks t = tracks;
        post(l -> l.onTracksChanged(t));
        setState(position >= duration ? STATE_ENDED : STATE_READY); schedule();
    }

    /** Per track type, at most one track: an override wins; text gets none without one; otherwise the track in the
     *  preferred audio language, then one within the video size cap (unknown sizes fit), then the first. */
    private Tracks select() {
        TrackSelectionParameters p = selector.getParameters();
        Set<Integer> overridden = new HashSet<>();
        for (TrackSelectionOverride o : p.overrides.values()) if (groups.contains(o.mediaTrackGroup)) overridden.add(o.mediaTrackGroup.type);
        String lang = iso3(p.preferredAudioLanguage);
        Map<Integer, int[]> best = new HashMap<>(); // type -> {group, track, score}
        for (int g = 0; g < groups.size(); g++) {
            TrackGroup group = groups.get(g);
            if (p.disabledTrackTypes.contains(group.type)) continue;
            TrackSelectionOverride o = p.overrides.get(group);
            for (int i = 0; i < group.length; i++) {
                Format f = group.getFormat(i);
                int score = o != null ? (o.trackIndices.contains(i) ? 4 : -1)
                        : overridden.contains(group.type) || group.type == C.TRACK_TYPE_TEXT ? -1
                        : (lang != null && lang.equals(iso3(f.language)) ? 2 : 0)
                          + (f.width <= p.maxVideoWidth && f.height <= p.maxVideoHeight ? 1 : 0);
                int[] b = best.get(group.type);
                if (score >= 0 && (b == null || score > b[2])) best.put(group.type, new int[] {g, i, score});
            }
        }
        List<Tracks.Group> out = new ArrayList<>();
        for (int g = 0; g < groups.size(); g++) {
            TrackGroup group = groups.get(g);
            boolean[] selected = new boolean[group.length];
            int[] b = best.get(group.type);
            if (b != null && b[0] == g) selected[b[1]] = true;
            out.add(new Tracks.Group(group, selected));
        }
        return new Tracks(out);
    }

    private static String iso3(String tag) {
        if (tag == null || tag.isEmpty()) return null;
        Locale l = Locale.forLanguageTag(tag);
        try { return l.getISO3Language(); } catch (RuntimeException e) { return l.getLanguage(); }
    }

    private Format selected(int type) {
        for (Tracks.Group g : tracks.getGroups())
            if (g.getType() == type) for (int i = 0; i < g.length; i++) if (g.isTrackSelected(i)) return g.getTrackFormat(i);
        return null;
    }
    @Override public Format getVideoFormat() { return selected(C.TRACK_TYPE_VIDEO); }
    @Override public Format getAudioFormat() { return selected(C.TRACK_TYPE_AUDIO); }
    @Override public Tracks getCurrentTracks() { return tracks; }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return selector.getParameters(); }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        selector.setParameters(parameters);
        if (groups.isEmpty()) return;
        tracks = select(); final Tracks t = tracks;
        post(l -> l.onTracksChanged(t));
    }

    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }
    @Override public void setPlayWhenReady(boolean play) { sync(); playWhenReady = play; schedule(); }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return running(); }
    @Override public int getPlaybackState() { return state; }
    @Override public void setPlaybackSpeed(float s) { if (!(s > 0)) throw new IllegalArgumentException(); sync(); speed = s; schedule(); }

    @Override public void seekTo(long ms) {
        sync();
        position = Math.max(0, duration == C.TIME_UNSET ? ms : Math.min(ms, duration));
        if (state == STATE_ENDED && position < duration) setState(STATE_READY);
        schedule();
    }
    @Override public long getCurrentPosition() { return position(SystemClock.uptimeMillis()); }
    /** Nothing is downloaded, so once READY the whole known duration counts as buffered. */
    @Override public long getBufferedPosition() {
        return state == STATE_READY || state == STATE_ENDED ? duration : getCurrentPosition();
    }
    @Override public long getDuration() { return duration; }

    @Override public void stop() { sync(); generation++; setState(STATE_IDLE); schedule(); }
    @Override public void release() { released = true; generation++; handler.removeCallbacks(end); listeners.clear(); }
}
