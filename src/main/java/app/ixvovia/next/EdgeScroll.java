/*
 * Computes edge offsets: top passes a non-negative pull only while the system gesture shows;
 * bottom also needs atBottom and a push within measuredLimit.
 */
package app.ixvovia.next;

final class EdgeScroll {
    private EdgeScroll() {}

    static int top(boolean systemGestureVisible, int elasticPull) {
        return systemGestureVisible ? Math.max(0, elasticPull) : 0;
    }

    static int bottom(boolean systemGestureVisible, boolean atBottom,
                      int elasticPush, int measuredLimit) {
        if (!systemGestureVisible || !atBottom) return 0;
        if (elasticPush > measuredLimit) return 0;
        return Math.max(0, elasticPush);
    }
}
