/*
 * Runs create, write and close on a destination and reports the outcome as a status string.
 */
package app.ixvovia.next;

/** Boundary around destination creation, write and cleanup. */
public final class ExportTransaction {
    public interface Destination { void create() throws Exception; void write(byte[] body) throws Exception; void close() throws Exception; boolean deleteCreated(); }
    public static String run(byte[] body, Destination destination) {
        boolean created = false;
        try { destination.create(); created = true; destination.write(body); destination.close(); return "written"; }
        catch (Exception ignored) {
            // close is tried again after a failure, and deleteCreated is attempted only once
            // create has succeeded.
            try { destination.close(); } catch (Exception ignoredToo) {}
            if (!created) return "not-created";
            return destination.deleteCreated() ? "failed-cleaned" : "failed-cleanup-unconfirmed";
        }
    }
}
