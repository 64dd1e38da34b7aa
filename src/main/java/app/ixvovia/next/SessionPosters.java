/*
 * Tells whether a poster view may keep its current image: either HomeSession keeps it, or Home is
 * showing with no page open.
 */
package app.ixvovia.next;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

final class SessionPosters {
  static boolean keep(PosterLoader l, ImageView v) {
    if (HomeSession.keep(l, v)) return true;
    if (!(l.owner instanceof MainActivity)) return false;
    MainActivity b = (MainActivity) l.owner;
    if (!"Home".equals(b.tab) || !b.page.isEmpty()) return false;
    String u = l.urls.get(v);
    if (u == null || !(v.getDrawable() instanceof BitmapDrawable)) return false;
    Bitmap m = l.memory.snapshot().get(u);
    // The view must still show the exact, unrecycled bitmap cached under its URL.
    return m != null && !m.isRecycled() && ((BitmapDrawable) v.getDrawable()).getBitmap() == m;
  }
}
