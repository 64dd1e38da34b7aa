/*
 * Blurs a small ARGB pixel array by running a sliding-window box average three times along rows
 * and then columns, which approximates a Gaussian. blur checks the bounds and copies the input,
 * then ping-pongs between that copy and a scratch array through axis. index lets axis use the same
 * loop for a row or a column.
 */
package app.ixvovia.next;

/**
 * Separable CPU box blur (three passes per axis) for small bitmaps.
 * The output pixels are fully opaque.
 */
public final class FrostBlur {
    public static int[] blur(int[] source, int width, int height, int radius) {
        // Fixed upper bounds on size and radius.
        if (width <= 0 || height <= 0 || width > 256 || height > 640
                || source == null || source.length != width * height)
            throw new IllegalArgumentException("Invalid frost dimensions");
        if (radius < 0 || radius > 12)
            throw new IllegalArgumentException("Invalid frost radius");
        // The clone leaves the caller's array untouched. Radius 0 returns this copy as is, alpha
        // included.
        int[] working = source.clone();
        int[] scratch = new int[working.length];
        if (radius == 0) return working;
        for (int pass = 0; pass < 3; pass++) {
            // Both axes use the same integer sample count and therefore the same radius.
            axis(working, scratch, width, height, radius, true);
            axis(scratch, working, width, height, radius, false);
        }
        return working;
    }

    /**
     * Keeps a running sum of the 2·radius+1 samples around each position, clamping indices so edge
     * pixels repeat. Each step subtracts the sample leaving the window and adds the one entering
     * it. Example: radius 2 starts position 0 with indices 0,0,0,1,2, so the first pixel counts
     * three times. Alpha is dropped, and each channel is the truncated mean.
     */
    static void axis(int[] src, int[] dst, int w, int h,
                     int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int count = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int r = 0, g = 0, b = 0;
            for (int sample = -radius; sample <= radius; sample++) {
                int p = src[index(line, Math.max(0, Math.min(len - 1, sample)), w, horizontal)];
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int pos = 0; pos < len; pos++) {
                dst[index(line, pos, w, horizontal)] =
                        (0xff << 24) | ((r / count) << 16)
                                | ((g / count) << 8) | (b / count);
                int out = src[index(line, Math.max(0, pos - radius), w, horizontal)];
                int in = src[index(line, Math.min(len - 1, pos + radius + 1), w, horizontal)];
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * Horizontal lines are rows (line is y, pos is x), and vertical lines are columns.
     */
    static int index(int line, int pos, int width, boolean horizontal) {
        return horizontal ? line * width + pos : pos * width + line;
    }
}
