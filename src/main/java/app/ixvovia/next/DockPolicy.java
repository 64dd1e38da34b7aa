package app.ixvovia.next;

import android.view.ViewGroup;

/** Bottom dock policy: scrolling down compacts the dock, scrolling up
    restores it, each once the scroll has travelled the threshold in one
    direction; reaching the top always restores it. */
public final class DockPolicy {
	/**
	 * State carried between scroll() calls: the last clamped offset, the current direction (-1, 0,
	 * 1) and the distance travelled in it.
	 */
	int last, dir, travel;
	boolean compact;

	/** fy = content scroll offset (negative values count as 0); returns
	    whether the dock should be compact now. */
	boolean scroll(int fy, int threshold) {
		fy = Math.max(0, fy);
		int delta = fy - last;
		last = fy;
		if (fy == 0) {
			// At the top: drop any accumulated travel and restore the dock.
			dir = 0;
			travel = 0;
			compact = false;
			return compact;
		}
		else if (delta == 0) return compact;
		int sign = delta > 0 ? 1 : -1;
		// A direction change restarts the count, so the threshold must be covered without
		// reversing.
		if (sign != dir) {
			dir = sign;
			travel = 0;
		}
		travel += Math.abs(delta);
		// A threshold below 1 still requires some travel.
		if (travel >= Math.max(1, threshold)) {
			compact = sign > 0;
			// Travel restarts after each decision, so further scrolling in the same direction only
			// re-asserts the same mode.
			travel = 0;
		}
		return compact;
	}

	void reset() {
		last = 0;
		dir = 0;
		travel = 0;
		compact = false;
	}

	/** Whether item i is shown: four items, only the first two in compact mode. */
	public static boolean shown(int i, boolean compact) {
		// Indexes outside 0..3 are never shown.
		return i >= 0 && i < 4 && (!compact || i < 2);
	}

	/** Target width for the mode, -1 = MATCH_PARENT. */
	public static int width(boolean compact) {
		return compact ? 144 : ViewGroup.LayoutParams.MATCH_PARENT;
	}
}
