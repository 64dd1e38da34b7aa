/*
 * Builds the Library tab from the profile's saved titles and runs its edit and remove dialogs.
 * library lays out a header, a strip of filter chips and a grid of poster cards, and filter stores
 * the chosen filters on MainActivity before re-rendering. Each card carries the index that
 * Usability193.original maps back from the sorted view, so edit and remove re-read the stored
 * array and act on that index. edit writes through save, which lets Usability193 settle added
 * dates first; remove writes the array back directly.
 */
package app.ixvovia.next;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Library tab: saved titles in poster rows with type and status filters, manual titles, edit and remove. */
final class LibraryPage {
    /**
     * TYPES and STATUSES are subList views of CHIPS: TYPES is "Series" and "Movies", STATUSES is
     * "Watching", "Plan to watch" and "On hold". Reordering CHIPS changes both, and with them the
     * chip highlighting, the filter logic and the radio choices in edit.
     */
    static final List<String> CHIPS = Arrays.asList("All", "Series", "Movies", "Watching", "Plan to watch", "On hold"),
            TYPES = CHIPS.subList(1, 3), STATUSES = CHIPS.subList(3, 6);

    static void library(MainActivity a) {
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(a.text("Library", 28, a.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(Usability193.sortButton(a), new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        PublicDaily210.addManualButton(a, head);
        a.content.addView(head);
        a.content.addView(a.text("Tap a poster to open its details. Long-press to edit or remove.", 13, a.MUTED, false));
        HorizontalScrollView scroller = new HorizontalScrollView(a);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(a);
        for (String label : CHIPS) {
            // A chip is highlighted when it matches the type filter, with a null type counting as
            // "All", or when it matches the status filter. One type chip and at most one status
            // chip can be lit at the same time.
            boolean on = label.equals(a.libraryType == null ? "All" : a.libraryType) || label.equals(a.libraryStatus);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = a.dp(8);
            // Every chip, "All" included, gets the same LibraryClick. filter tells a type from a
            // status by its label, so tapping "All" sets libraryType to "All", which the grid loop
            // treats as no type filter.
            chips.addView(on ? a.primary(label, new LibraryClick(a)) : a.button(label, new LibraryClick(a)), lp);
        }
        scroller.addView(chips);
        a.content.addView(scroller);
        a.gap(a.content, 10);
        // The items are in display order. Usability193.original turns each item back into its
        // position in the stored library, which is the index that edit and remove need.
        JSONArray items = Usability193.sorted(a);
        LinearLayout row = null;
        int shown = 0, columns = Usability192.libraryColumns(a);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries are skipped when they are null or blocked by the content policy. They are
            // also skipped when a type filter other than "All" differs from their "type", or when
            // a status filter differs from their "status".
            if (item == null || PublicContentPolicy.blocked(item)) continue;
            if (a.libraryType != null && !"All".equals(a.libraryType) && !a.libraryType.equals(item.optString("type"))) continue;
            if (a.libraryStatus != null && !a.libraryStatus.equals(item.optString("status"))) continue;
            // A new row starts at every multiple of columns among the shown items. With 3 columns,
            // the 1st, 4th and 7th matching items each open a row, and the items between them are
            // added to the current row.
            if (shown++ % columns == 0) {
                row = new LinearLayout(a);
                Usability193.row(a, row);
                a.content.addView(row);
                a.gap(a.content, 12);
            }
            row.addView(card(a, item, Usability193.original(a, item)), Usability192.libraryParams(a));
        }
        // shown is 0 either because the library is empty or because the filters matched nothing,
        // and the two cases get different hints.
        if (shown == 0) a.content.addView(a.text(items.length() == 0 ? "Your Library is empty. Add a title with +, or save one from a title's page."
                : "No saved titles match this filter.", 14, a.MUTED, false));
    }

    /** A poster card: tap opens the saved title, long press offers edit or remove. */
    static View card(MainActivity a, JSONObject item, int index) {
        // meta may be missing, as with manual titles. In that case there is no poster, and the
        // card shows a generated tile from the title and type.
        JSONObject meta = item.optJSONObject("meta");
        String title = item.optString("title");
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        PosterFrame frame = a.posterFrame(12);
        String poster = meta == null ? "" : meta.optString("poster");
        if (poster.isEmpty()) frame.addView(ScheduleArtwork.tile(a, title, item.optString("type")), new android.widget.FrameLayout.LayoutParams(-1, -1));
        else {
            PosterFrame.Image image = new PosterFrame.Image(a, frame);
            frame.addView(image, new android.widget.FrameLayout.LayoutParams(-1, -1));
            a.loadPoster(poster, image);
        }
        card.addView(frame, new LinearLayout.LayoutParams(-1, -2));
        TextView name = a.text(title, 13, a.INK, false);
        name.setMaxLines(2);
        name.setPadding(0, a.dp(6), 0, 0);
        card.addView(name);
        card.addView(a.text(item.optString("status") + (Usability193.date(item) > 0 ? " · " + day(item) : ""), 11, a.MUTED, false));
        card.setContentDescription(title);
        card.setOnClickListener(v -> Usability192.openLibrary(a, meta, item, index));
        card.setOnLongClickListener(v -> {
            // The list items are ordered, so which 0 opens edit for this index and any other
            // choice removes it.
            new AccentDialogBuilder(a).setTitle(title).setItems(new String[]{"Edit", "Remove"}, (d, w) -> { if (w == 0) a.editTitle(index); else remove(a, index); }).show();
            return true;
        });
        Usability192.bindPosterChildren(card);
        return card;
    }

    /**
     * Converts the entry's added time (epoch milliseconds) to a local date in the device's zone,
     * which LocalDate prints as YYYY-MM-DD. It is used for the card caption and the edit field,
     * and it only makes sense when Usability193.date is positive.
     */
    static String day(JSONObject item) { return Instant.ofEpochMilli(Usability193.date(item)).atZone(ZoneId.systemDefault()).toLocalDate().toString(); }

    /** Adds a title from a catalogue (the Home hero's "Library" button, the details page); the same title is not saved twice. */
    static void add(MainActivity a, JSONObject addon, JSONObject meta) { DetailsPage.addToLibrary(a, addon, meta); }

    /** Writes the library after Usability193 has settled each entry's added date. */
    static void save(MainActivity a, JSONArray library) {
        Usability193.dates(a, library);
        a.prefs().edit().putString("library", library.toString()).apply();
    }

    /** The edit dialog of library entry index; -1 adds a manual title. */
    static void edit(MainActivity a, int index) {
        // An index of -1 gives a null old, which puts the dialog in add mode. A non-negative index
        // that no longer holds an object (the library changed underneath) opens nothing.
        JSONObject old = index >= 0 ? a.readLibrary().optJSONObject(index) : null;
        if (index >= 0 && old == null) return;
        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
        EditText title = field(a, form, "Title", old == null ? "" : old.optString("title"));
        RadioGroup type = choices(a, form, TYPES, old == null ? "Series" : old.optString("type"));
        RadioGroup status = choices(a, form, STATUSES, old == null ? "Plan to watch" : old.optString("status"));
        // shownDay is the text first placed in the date field. A date is re-recorded only when the
        // user changes this text, so saving an untouched field keeps the stored date.
        String shownDay = old != null && Usability193.date(old) > 0 ? day(old) : "";
        EditText added = field(a, form, "Added on (YYYY-MM-DD)", shownDay);
        AccentDialogBuilder b = new AccentDialogBuilder(a);
        b.setTitle(old == null ? "Add title" : "Edit title").setView(form).setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d, w) -> {
                    String t = title.getText().toString().trim(), when = added.getText().toString().trim();
                    // Rejects empty titles, titles over 160 characters and those PortableBackup
                    // flags. The toast appears and nothing is written.
                    if (t.isEmpty() || t.length() > 160 || PortableBackup.unsafeTitle(t)) { YoruToast.show(a, "Enter a title without links."); return; }
                    try {
                        // Works on a copy made through toString, so the entry read at dialog open
                        // is untouched until the library is written.
                        JSONObject e = old == null ? new JSONObject() : new JSONObject(old.toString());
                        e.put("title", t).put("type", checked(type)).put("status", checked(status));
                        if (old != null) Usability193.editDate(a, e, index);
                        // An emptied field records 0, which clears the added date. Otherwise the
                        // text is parsed as an ISO local date at start of day in the device zone.
                        // A malformed value makes LocalDate.parse throw, and the catch below shows
                        // the date-format toast without saving.
                        if (!when.equals(shownDay)) Usability193.state(a).editedDates.put(e, when.isEmpty() ? 0L
                                : LocalDate.parse(when).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
                        // The library is re-read at save time. New entries are appended, and
                        // edited ones replace the entry at index.
                        JSONArray library = a.readLibrary();
                        if (old == null) library.put(e); else library.put(index, e);
                        save(a, library);
                        a.render();
                    } catch (Exception ex) { YoruToast.show(a, "Enter the date as YYYY-MM-DD."); }
                });
        if (old != null) b.setNeutralButton("Remove", (d, w) -> remove(a, index));
        b.show();
    }

    static EditText field(MainActivity a, LinearLayout form, String hint, String value) {
        EditText f = new EditText(a);
        f.setHint(hint);
        f.setContentDescription(hint);
        f.setSingleLine(true);
        f.setText(value);
        form.addView(f, new LinearLayout.LayoutParams(-1, -2));
        return f;
    }

    static RadioGroup choices(MainActivity a, LinearLayout form, List<String> labels, String current) {
        RadioGroup g = new RadioGroup(a);
        g.setOrientation(RadioGroup.HORIZONTAL);
        for (String label : labels) {
            RadioButton r = new RadioButton(a);
            r.setText(label);
            g.addView(r);
            r.setChecked(label.equals(current));
        }
        form.addView(g);
        return g;
    }

    /**
     * Reads the label of the checked radio button. When none is checked, it falls back to the
     * first label. For example, an entry whose stored type matches neither "Series" nor "Movies"
     * opens with no type checked and is saved as "Series".
     */
    static String checked(RadioGroup g) { View r = g.findViewById(g.getCheckedRadioButtonId()); return r == null ? String.valueOf(((TextView) g.getChildAt(0)).getText()) : String.valueOf(((TextView) r).getText()); }

    static void remove(MainActivity a, int index) {
        JSONArray library = a.readLibrary();
        // An index with no object is ignored, so a stale card or dialog cannot remove a different
        // kind of element.
        if (library.optJSONObject(index) == null) return;
        library.remove(index);
        a.prefs().edit().putString("library", library.toString()).apply();
        a.render();
    }

    /** A type or status chip (LibraryClick): a type replaces the type filter, a status toggles the status filter. */
    static void filter(MainActivity a, View v) {
        String label = String.valueOf(((TextView) v).getText());
        // A status chip toggles: tapping "Watching" while it is the filter clears the status
        // filter. Any other label, including "All", replaces the type filter.
        if (STATUSES.contains(label)) a.libraryStatus = label.equals(a.libraryStatus) ? null : label;
        else a.libraryType = label;
        a.render();
    }
}
