package app.ixvovia.next;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds a section and its views, and on run() passes all six, in constructor order, to a static
 * method on MangaSection. It can be posted to a view or handler.
 */
public final class MangaSectionRunnable implements Runnable {
    public final MangaSection section;
    public final RecyclerView recyclerView;
    public final LinearLayoutManager layoutManager;
    public final TextView firstText;
    public final TextView secondText;
    public final LinearLayout layout;

    public MangaSectionRunnable(MangaSection mangaSection, RecyclerView recyclerView, LinearLayoutManager linearLayoutManager, TextView textView, TextView textView2, LinearLayout linearLayout) {
        this.section = mangaSection;
        this.recyclerView = recyclerView;
        this.layoutManager = linearLayoutManager;
        this.firstText = textView;
        this.secondText = textView2;
        this.layout = linearLayout;
    }

    @Override
    public final void run() {
        MangaSection.$r8$lambda$7jXwqCqM9Mz0JE_eBSTlHWb0A50(this.section, this.recyclerView, this.layoutManager, this.firstText, this.secondText, this.layout);
    }
}
