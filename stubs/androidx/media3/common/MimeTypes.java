// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}
    /**
     * The library's version has many more constants. This class has only these, and their values
     * match the library.
     */
    public static final String VIDEO_H264 = "video/avc", VIDEO_H265 = "video/hevc", VIDEO_AV1 = "video/av01",
            VIDEO_VP9 = "video/x-vnd.on2.vp9", VIDEO_DOLBY_VISION = "video/dolby-vision";
    public static final String AUDIO_AAC = "audio/mp4a-latm", AUDIO_AC3 = "audio/ac3", AUDIO_E_AC3 = "audio/eac3",
            AUDIO_E_AC3_JOC = "audio/eac3-joc", AUDIO_AC4 = "audio/ac4", AUDIO_TRUEHD = "audio/true-hd",
            AUDIO_DTS = "audio/vnd.dts", AUDIO_DTS_HD = "audio/vnd.dts.hd", AUDIO_FLAC = "audio/flac",
            AUDIO_VORBIS = "audio/vorbis", AUDIO_OPUS = "audio/opus", AUDIO_MPEG = "audio/mpeg",
            AUDIO_MPEG_L2 = "audio/mpeg-L2", AUDIO_ALAC = "audio/alac", AUDIO_RAW = "audio/raw";

    public static boolean isAudio(String mimeType) { return mimeType != null && mimeType.startsWith("audio/"); }
}
