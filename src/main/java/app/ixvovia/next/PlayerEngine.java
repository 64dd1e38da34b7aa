package app.ixvovia.next;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.Locale;

/**
 * Player engine: builds the ExoPlayer (FFmpeg extension renderers after the
 * platform decoders, track selection sized to the physical display) and turns
 * formats and playback errors into readable text.
 */
final class PlayerEngine {

    static final String TAG = "yoru_player";

    /** Highest HEVC decoder height this device advertises. Cached once.
     *  -2 means "not yet measured"; -1 means measured and absent. */
    private static int maxHevcHeight = -2;
    /** Whether any HEVC decoder reports a Main10 (10-bit) profile. */
    private static boolean hevcMain10;

    private PlayerEngine() {}

    /** True when the FFmpeg extension is available. */
    static boolean ffmpegAvailable() {
        // Catching Throwable makes a missing extension class or native library read as
        // unavailable.
        try { return FfmpegLibrary.isAvailable(); } catch (Throwable t) { return false; }
    }

    static String ffmpegVersion() {
        // Null when the extension cannot be queried.
        try { return FfmpegLibrary.getVersion(); } catch (Throwable t) { return null; }
    }

    /**
     * Every call creates a new player, which the caller must release.
     */
    static ExoPlayer build(Context ctx) {
        // Extension (FFmpeg) renderers are used after the platform ones.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(ctx)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true);

        DefaultTrackSelector selector = new DefaultTrackSelector(ctx);
        // The exceed flags let a track still be chosen when none fits capabilities or limits. The
        // second argument lets the viewport swap sides on rotation.
        DefaultTrackSelector.Parameters.Builder pb = selector.buildUponParameters()
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedAudioConstraintsIfNecessary(true)
                .setViewportSizeToPhysicalDisplaySize(ctx, true);
        // Cap video at the current display mode size.
        try {
            android.graphics.Point p = Util.getCurrentDisplayModeSize(ctx);
            // The long side goes to width, so the cap is landscape however the device is held.
            // Example: 1080x2400 gives 2400x1080.
            int w = Math.max(p.x, p.y);
            int h = Math.min(p.x, p.y);
            // Skipped when the display size comes back as zero.
            if (w > 0 && h > 0) pb.setMaxVideoSize(w, h);
        } catch (Throwable ignored) {}
        selector.setParameters(pb.build());

        android.util.Log.i(TAG, "ffmpeg extension available=" + ffmpegAvailable()
                + " version=" + ffmpegVersion());

        ExoPlayer ex = new ExoPlayer.Builder(ctx, rf)
                .setTrackSelector(selector)
                .build();
        // Log which decoders actually initialized (platform vs ffmpeg
        // extension), searchable in logcat via the yoru_player tag.
        ex.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onAudioDecoderInitialized(EventTime t, String decoder,
                    long a, long b) { android.util.Log.i(TAG, "audio decoder: " + decoder); }
            @Override public void onVideoDecoderInitialized(EventTime t, String decoder,
                    long a, long b) { android.util.Log.i(TAG, "video decoder: " + decoder); }
        });
        return ex;
    }

    /** Does this error class justify walking to the next stream source?
     *  Network connection failures/timeouts and falling behind the live
     *  window do not; every other error does. */
    static boolean worthNextSource(PlaybackException e) {
        // These codes point at the connection or the playback position rather than at the source.
        int c = e.errorCode;
        if (c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) return false;
        if (c == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) return false;
        return true;
    }

    /** One consumer-facing line for a playback failure instead of the raw
     *  media3 error code name, which is only used as the last fallback. */
    static String reason(PlaybackException e) {
        int c = e.errorCode;
        Format f = null;
        if (e instanceof ExoPlaybackException) {
            ExoPlaybackException ee = (ExoPlaybackException) e;
            // rendererFormat exists only for renderer errors. Other types leave f null, so the
            // messages stay generic.
            if (ee.type == ExoPlaybackException.TYPE_RENDERER) f = ee.rendererFormat;
        }
        String what = f == null ? "" : describe(f);
        boolean audio = f != null && MimeTypes.isAudio(f.sampleMimeType);

        // Decoding errors (4xxx).
        if (c >= 4000 && c < 5000) {
            return f == null
                    ? "This phone can't decode this source's format."
                    : (audio ? "Audio" : "Video") + " format not supported on this phone"
                            + (what.isEmpty() ? "." : " (" + what + ").");
        }
        // Audio output errors (5xxx).
        if (c >= 5000 && c < 6000) {
            return "Audio output failed for this source" + (what.isEmpty() ? "." : " (" + what + ").");
        }
        // Parsing errors (3xxx).
        if (c >= 3000 && c < 4000) {
            return "This source's file is damaged or in a format Yoru can't read.";
        }
        // Other I/O codes not listed here fall through to the code-name fallback.
        if (c == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || c == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
            return "The source's server refused the video (link expired or removed).";
        }
        if (c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return "No connection to the source. Check your internet.";
        }
        // DRM errors (6xxx).
        if (c >= 6000 && c < 7000) {
            return "This source is protected (DRM) and can't play here.";
        }
        // Example: "Playback error (ERROR_CODE_TIMEOUT)."
        return "Playback error (" + e.getErrorCodeName() + ").";
    }

    /** Human-readable summary of a format for the decode-failure alert:
     *  codec, resolution, channels - e.g. "HEVC 1920x1080" / "DTS 5.1". */
    static String describe(Format f) {
        StringBuilder sb = new StringBuilder(codec(f.sampleMimeType, f.codecs));
        if (f.width > 0 && f.height > 0) sb.append(' ').append(f.width).append('x').append(f.height);
        if (f.channelCount > 0) sb.append(' ').append(channels(f.channelCount));
        // trim drops the leading space when the codec name is empty, so the result is "1920x1080"
        // and not " 1920x1080".
        return sb.toString().trim();
    }

    /** Mime/codec-id to a recognizable audio/video codec name. */
    static String codec(String mime, String rfc6381) {
        // A null mime falls back to the codecs string, or "" when both are null.
        if (mime == null) return rfc6381 == null ? "" : rfc6381;
        switch (mime) {
            case MimeTypes.VIDEO_H264: return "H.264";
            case MimeTypes.VIDEO_H265:
                // 10-bit HEVC is its own profile string (hvc1.2/hev1.2).
                if (rfc6381 != null && rfc6381.matches("(?i)(hvc1|hev1)\\.2\\..*")) return "HEVC 10-bit";
                return "HEVC";
            case MimeTypes.VIDEO_AV1: return "AV1";
            case MimeTypes.VIDEO_VP9: return "VP9";
            case MimeTypes.VIDEO_DOLBY_VISION: return "Dolby Vision";
            case MimeTypes.AUDIO_AAC: return "AAC";
            case MimeTypes.AUDIO_AC3: return "Dolby Digital";
            case MimeTypes.AUDIO_E_AC3:
            case MimeTypes.AUDIO_E_AC3_JOC: return "Dolby Digital Plus";
            case MimeTypes.AUDIO_AC4: return "Dolby AC-4";
            case MimeTypes.AUDIO_TRUEHD: return "Dolby TrueHD";
            case MimeTypes.AUDIO_DTS: return "DTS";
            case MimeTypes.AUDIO_DTS_HD: return "DTS-HD";
            case "audio/vnd.dts.hd;profile=lbr": return "DTS Express";
            case MimeTypes.AUDIO_FLAC: return "FLAC";
            case MimeTypes.AUDIO_VORBIS: return "Vorbis";
            case MimeTypes.AUDIO_OPUS: return "Opus";
            case MimeTypes.AUDIO_MPEG: return "MP3";
            case MimeTypes.AUDIO_MPEG_L2: return "MP2";
            case MimeTypes.AUDIO_ALAC: return "ALAC";
            case MimeTypes.AUDIO_RAW: return "PCM";
            default:
                // Unknown mimes show the subtype in upper case: "video/mp4v-es" becomes "MP4V-ES".
                int slash = mime.indexOf('/');
                String sub = slash >= 0 ? mime.substring(slash + 1) : mime;
                return sub.toUpperCase(Locale.ROOT);
        }
    }

    /** Channel count to "5.1" style labels; other counts show e.g. "3ch". */
    static String channels(int count) {
        switch (count) {
            case 1: return "Mono";
            case 2: return "Stereo";
            case 6: return "5.1";
            case 8: return "7.1";
            default: return count + "ch";
        }
    }

    /** BCP-47 tag to an English language name ("en" -> "English");
     *  missing or "und" -> "", unknown -> the raw tag. */
    static String language(String tag) {
        if (tag == null || tag.isEmpty() || "und".equalsIgnoreCase(tag)) return "";
        try {
            // The name is always in English, whatever the device locale. An empty display name
            // falls back to the tag.
            String n = Locale.forLanguageTag(tag).getDisplayLanguage(Locale.ENGLISH);
            return n == null || n.isEmpty() ? tag : n;
        } catch (Throwable ignored) {
            return tag;
        }
    }

    /** e.g. "English · DTS 5.1 · Commentary" - language, codec, channels and
     *  label of an audio track. */
    static String audioRow(Format f, int index) {
        String lang = language(f.language);
        // The index appears only when the track has no language.
        StringBuilder sb = new StringBuilder(lang.isEmpty() ? "Track " + index : lang);
        String c = codec(f.sampleMimeType, f.codecs);
        if (!c.isEmpty()) sb.append(" \u00b7 ").append(c);
        if (f.channelCount > 0) sb.append(' ').append(channels(f.channelCount));
        // A label that only repeats the language name is left out.
        if (f.label != null && !f.label.isEmpty()
                && !f.label.equalsIgnoreCase(lang)) sb.append(" \u00b7 ").append(f.label);
        return sb.toString();
    }

    /** Quality bucket (4K/1440p/1080p/720p/...) from a label or title. */
    static String qualityTag(String text) {
        if (text == null) return null;
        String t = text.toLowerCase(Locale.ROOT);
        // Checked first, so a 4K marker wins when a title names several resolutions. (?s) lets
        // titles spanning several lines match.
        if (t.matches("(?s).*\\b(2160p|4k|uhd)\\b.*")) return "4K";
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\\b(1440|1080|720|576|480|360)p\\b").matcher(t);
        // The first listed resolution found in the text wins.
        return m.find() ? m.group(1) + "p" : null;
    }

    private static void probeHevc() {
        if (maxHevcHeight != -2) return;
        // Set before probing, so a failure reads as "absent" and the probe is not repeated.
        maxHevcHeight = -1;
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!"video/hevc".equalsIgnoreCase(type)) continue;
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                    MediaCodecInfo.VideoCapabilities vc = caps.getVideoCapabilities();
                    if (vc != null) {
                        // Keeps the largest height over all HEVC decoders.
                        maxHevcHeight = Math.max(maxHevcHeight, vc.getSupportedHeights().getUpper());
                    }
                    for (MediaCodecInfo.CodecProfileLevel pl : caps.profileLevels) {
                        if (pl.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10) {
                            hevcMain10 = true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /** A short status-row hint when the source clearly needs a bigger HEVC
     *  decoder than this phone advertises (e.g. 4K HEVC on a 1080p-only chip).
     *  Null when nothing stands out. Advisory only. */
    static String heavyHint(Context ctx, String label) {
        if (label == null) return null;
        String t = label.toLowerCase(Locale.ROOT);
        boolean is4k = t.matches("(?s).*\\b(2160p|4k|uhd)\\b.*");
        boolean hevc = t.matches("(?s).*\\b(hevc|x265|h\\.?265)\\b.*");
        boolean tenBit = t.matches("(?s).*\\b(10[- ]?bit|hdr10?|dolby ?vision|dv)\\b.*");
        // Only 4K or HEVC labels pay for the codec probe.
        if (!is4k && !hevc) return null;
        probeHevc();
        if (hevc && tenBit && !hevcMain10) return "HEVC 10-bit \u00b7 this phone may not play it";
        // maxHevcHeight > 0 leaves out "no decoder", which is reported only when the label also
        // names HEVC.
        if (is4k && maxHevcHeight > 0 && maxHevcHeight < 2160) return "4K \u00b7 above this phone's video decoder";
        if (hevc && maxHevcHeight == -1) return "HEVC \u00b7 no decoder on this phone";
        return null;
    }
}
