/*
 * Appends a credit and feedback block to the main activity's content column; tapping the email
 * line opens a mail app.
 */
package app.ixvovia.next;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Creator credit and feedback contact block. */
final class YoruAbout {
    static void add(MainActivity activity) {
        // Nothing is added while the activity has no content container.
        if (activity.content == null) return;
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, YoruUpdates.dp(activity, 22), 0, YoruUpdates.dp(activity, 16));
        block.setTag("yoru_creator_support");

        block.addView(activity.text("Created by", 15, activity.MUTED, false));
        TextView creator = activity.text("Alex Rowan", 34, activity.INK, false);
        // If the bundled script font cannot be loaded from assets, the system cursive family is
        // used instead.
        try {
            creator.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/DancingScript.ttf"));
        } catch (RuntimeException ignored) {
            creator.setTypeface(Typeface.create("cursive", Typeface.NORMAL));
        }
        creator.setPadding(0, YoruUpdates.dp(activity, 4), 0, YoruUpdates.dp(activity, 20));
        block.addView(creator);

        block.addView(activity.text("Feedback & support", 16, activity.INK, true));
        TextView support = activity.text("feedback@app-support.example", 15, activity.MUTED, false);
        support.setPadding(0, YoruUpdates.dp(activity, 8), 0, YoruUpdates.dp(activity, 8));
        // The 48 dp minimum height, content description and focusability make the address a usable
        // tap target and readable by screen readers.
        support.setMinHeight(YoruUpdates.dp(activity, 48));
        support.setContentDescription("Email feedback and support: feedback@app-support.example");
        support.setFocusable(true);
        support.setOnClickListener(view -> {
            // SENDTO with a mailto URI goes only to email apps; when none is installed, the
            // address is shown in a long toast instead.
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@app-support.example"));
            try { activity.startActivity(mail); }
            catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "Email: feedback@app-support.example", Toast.LENGTH_LONG).show();
            }
        });
        block.addView(support);
        activity.content.addView(block);
    }
}
