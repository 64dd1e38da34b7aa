/*
 * open always returns slot 0 and every other method has an empty body, so calls made through this
 * class have no effect.
 */
package app.ixvovia.next;

/** No-op hooks around local-source actions. */
public final class LocalScopes {
    public static int open(MainActivity activity, int kind) { return 0; }
    public static void mark(int slot) {}
    public static void event(int source) {}
    public static void close(MainActivity activity, int slot) {}
    public static void failed(MainActivity activity, int slot) {}
}
