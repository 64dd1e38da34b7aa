// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.exoplayer.analytics;

/** The stand-in has no decoders, so these callbacks never fire. */
public interface AnalyticsListener {
    final class EventTime { private EventTime() {} }
    default void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
    default void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
}
