/*
 * Runnable that fetches one catalog row through MainActivity.fetchFeedRow, carrying the generation
 * value captured when the runnable was created.
 */
package app.ixvovia.next;

class FeedRowLoad implements Runnable {
    final MainActivity activity;
    final CatalogPlan.Row row;
    final int generation;

    FeedRowLoad(MainActivity activity, CatalogPlan.Row row, int generation) {
        this.activity = activity;
        this.row = row;
        this.generation = generation;
    }

    @Override
    public final void run() {
        activity.fetchFeedRow(row, generation);
    }
}
