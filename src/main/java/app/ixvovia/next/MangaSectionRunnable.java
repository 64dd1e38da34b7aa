/*
 * Captures a MangaSection together with its carousel list, layout manager, two text views and dot
 * row, and passes them to MangaSection.updateFeaturedCenterOf when run, so that update can be
 * queued as a task.
 */
package app.ixvovia.next;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class MangaSectionRunnable implements Runnable {
    public final MangaSection section;
    public final RecyclerView recyclerView;
    public final LinearLayoutManager layoutManager;
    public final TextView name;
    public final TextView meta;
    public final LinearLayout dots;

    public MangaSectionRunnable(MangaSection section, RecyclerView recyclerView, LinearLayoutManager layoutManager, TextView name, TextView meta, LinearLayout dots) {
        this.section = section;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.name = name;
        this.meta = meta;
        this.dots = dots;
    }

    @Override
    public final void run() {
        // The fields are final, so each run uses the objects captured at construction.
        MangaSection.updateFeaturedCenterOf(this.section, this.recyclerView, this.layoutManager, this.name, this.meta, this.dots);
    }
}
