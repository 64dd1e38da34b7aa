/*
 * Screen-rectangle tests scan uses to choose which views to load, which first and which to blank,
 * plus its start rule; visible lies inside near, which lies inside the unreleased area.
 */
package app.ixvovia.next;

/** Policy shared by poster loading. */
public final class PosterPolicy {
    /**
     * Reaches a third of the width sideways, one screen above and one below.
     */
    public static boolean near(int x, int y, int width, int height, int screenWidth, int screenHeight) {
        return x + width > -screenWidth / 3 && x < screenWidth * 4 / 3 &&
                y + height > -screenHeight && y < screenHeight * 2;
    }

    /**
     * The 6 matches PosterLoader's PARALLEL.
     */
    public static boolean admit(int activeCount, boolean alreadyActive, boolean cooling) {
        return activeCount < 6 && !alreadyActive && !cooling;
    }

    /**
     * True only two screens above or below, or a screen to either side.
     */
    public static boolean release(int x, int y, int width, int height, int screenWidth, int screenHeight) {
        return y + height < -screenHeight * 2 || y > screenHeight * 3 ||
                x + width < -screenWidth || x > screenWidth * 2;
    }

    public static boolean visible(int x, int y, int width, int height, int screenWidth, int screenHeight) {
        return x + width > 0 && x < screenWidth && y + height > 0 && y < screenHeight;
    }
}
