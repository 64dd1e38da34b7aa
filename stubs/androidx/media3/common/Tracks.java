// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.common;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(ImmutableList.of());
    private final ImmutableList<Group> groups;
    public Tracks(List<Group> groups) { this.groups = ImmutableList.copyOf(groups); }
    public ImmutableList<Group> getGroups() { return groups; }

    /** A track group as the player holds it. No renderers exist here, so every track counts as supported. */
    public static final class Group {
        public final int length;
        private final TrackGroup group;
        private final boolean[] selected;
        public Group(TrackGroup group, boolean[] selected) { this.group = group; this.selected = selected.clone(); length = group.length; }
        public int getType() { return group.type; }
        public TrackGroup getMediaTrackGroup() { return group; }
        public Format getTrackFormat(int i) { return group.getFormat(i); }
        public boolean isTrackSelected(int i) { return selected[i]; }
        public boolean isSelected() { for (boolean s : selected) if (s) return true; return false; }
        public boolean isTrackSupported(int i) { return isTrackSupported(i, false); }
        public boolean isTrackSupported(int i, boolean allowExceedsCapabilities) { if (i < 0 || i >= length) throw new IndexOutOfBoundsException(); return true; }
    }
}
