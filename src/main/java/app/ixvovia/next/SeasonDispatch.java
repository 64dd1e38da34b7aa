package app.ixvovia.next;

import android.widget.AdapterView;
import android.widget.Spinner;

/** Keeps season selections on the Spinner's real listener path. */
public final class SeasonDispatch {
  private SeasonDispatch() {}

  /** Reproduce a user season tap deterministically without animating the popup. */
  public static void select(Spinner spinner, int position) {
    // Calls the listener with position as both position and id. The spinner's own selection is
    // left unchanged.
    if (spinner == null) return;
    AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
    if (listener != null) listener.onItemSelected(spinner, spinner.getSelectedView(), position, position);
  }
}
