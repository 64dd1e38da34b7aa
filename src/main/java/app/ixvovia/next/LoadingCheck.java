package app.ixvovia.next;

/** No-op loading hooks; the wrappers return the work unchanged. */
public final class LoadingCheck {
    /**
     * Each hook returns the same Runnable it was given. The others do nothing.
     */
    public static Runnable ui(Runnable work) { return work; }

    public static Runnable catalog(MainActivity activity, Runnable work) { return work; }
    public static Runnable poster(PosterLoader loader, String uri, Runnable work) { return work; }
    public static void phase(int id) {}
    public static void failure(Exception e) {}
}
