// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.common;

/** A group of tracks of one type. Equality is identity: a player keeps its groups until it opens a new source. */
public final class TrackGroup {
    public final String id;
    public final int type, length;
    private final Format[] formats;
    public TrackGroup(String id, int type, Format... formats) { this.id = id; this.type = type; this.formats = formats; length = formats.length; }
    public Format getFormat(int index) { return formats[index]; }
}
