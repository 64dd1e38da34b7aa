// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.common;

/** Track format. The stand-in decodes no media, so its tracks know none of these (null / NO_VALUE). */
public final class Format {
    public static final int NO_VALUE = -1;
    public final String label, language, sampleMimeType, codecs;
    public final int width, height, channelCount, rotationDegrees;
    public Format() { label = language = sampleMimeType = codecs = null; width = height = channelCount = NO_VALUE; rotationDegrees = 0; }
}
