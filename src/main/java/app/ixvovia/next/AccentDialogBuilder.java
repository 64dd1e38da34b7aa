/*
 * Wraps AlertDialog.Builder so each dialog gets the app's popup sizing, glass styling, accent tint
 * and text scale, and so a short plain notice can become a toast instead. The overridden setters
 * record whether the dialog is anything more than a text message with one listener-less "OK"
 * button, and show() checks that record before building. Styling runs from create()'s one-shot
 * layout listener, so dialogs built with create() alone are styled too. show() also styles the
 * dialog again right after it appears.
 */
package app.ixvovia.next;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class AccentDialogBuilder extends AlertDialog.Builder {
    /**
     * Titles allowed on the toast path; an untitled notice also qualifies, while any other title
     * keeps a real dialog.
     */
    private static final Set<String> INFO_TITLES = new HashSet<>(Arrays.asList("Search not available","No browse catalogs","Schedule alerts","Portable backup","Download","Addon request failed"));
    /**
     * complex is set by every setter that adds a resource id, an extra button, a view, a list or a
     * listener. okOnly is set only by an "OK" positive button with no listener.
     */
    final Context owner; private boolean complex; private boolean okOnly; private CharSequence ttl,msg;
    AccentDialogBuilder(Context c){ super(c); owner=c; }
    @Override public AlertDialog.Builder setTitle(CharSequence t){ ttl=t; return super.setTitle(t); }
    @Override public AlertDialog.Builder setTitle(int id){ complex=true; return super.setTitle(id); }
    @Override public AlertDialog.Builder setMessage(CharSequence t){ msg=t; return super.setMessage(t); }
    @Override public AlertDialog.Builder setMessage(int id){ complex=true; return super.setMessage(id); }
    /**
     * Only the exact text "OK" with a null listener counts as a plain acknowledgement; "Ok", any
     * listener or a null text marks the dialog complex.
     */
    @Override public AlertDialog.Builder setPositiveButton(CharSequence t,DialogInterface.OnClickListener l){ if(l==null&&t!=null&&"OK".contentEquals(t)) okOnly=true; else complex=true; return super.setPositiveButton(t,l); }
    @Override public AlertDialog.Builder setPositiveButton(int id,DialogInterface.OnClickListener l){ complex=true; return super.setPositiveButton(id,l); }
    @Override public AlertDialog.Builder setNegativeButton(CharSequence t,DialogInterface.OnClickListener l){ complex=true; return super.setNegativeButton(t,l); }
    @Override public AlertDialog.Builder setNegativeButton(int id,DialogInterface.OnClickListener l){ complex=true; return super.setNegativeButton(id,l); }
    @Override public AlertDialog.Builder setNeutralButton(CharSequence t,DialogInterface.OnClickListener l){ complex=true; return super.setNeutralButton(t,l); }
    @Override public AlertDialog.Builder setNeutralButton(int id,DialogInterface.OnClickListener l){ complex=true; return super.setNeutralButton(id,l); }
    @Override public AlertDialog.Builder setView(View v){ complex=true; return super.setView(v); }
    @Override public AlertDialog.Builder setView(int id){ complex=true; return super.setView(id); }
    @Override public AlertDialog.Builder setCustomTitle(View v){ complex=true; return super.setCustomTitle(v); }
    @Override public AlertDialog.Builder setItems(CharSequence[] i,DialogInterface.OnClickListener l){ complex=true; return super.setItems(i,l); }
    @Override public AlertDialog.Builder setItems(int id,DialogInterface.OnClickListener l){ complex=true; return super.setItems(id,l); }
    @Override public AlertDialog.Builder setSingleChoiceItems(CharSequence[] i,int c,DialogInterface.OnClickListener l){ complex=true; return super.setSingleChoiceItems(i,c,l); }
    @Override public AlertDialog.Builder setSingleChoiceItems(int id,int c,DialogInterface.OnClickListener l){ complex=true; return super.setSingleChoiceItems(id,c,l); }
    @Override public AlertDialog.Builder setMultiChoiceItems(CharSequence[] i,boolean[] c,DialogInterface.OnMultiChoiceClickListener l){ complex=true; return super.setMultiChoiceItems(i,c,l); }
    @Override public AlertDialog.Builder setAdapter(ListAdapter a,DialogInterface.OnClickListener l){ complex=true; return super.setAdapter(a,l); }
    @Override public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener l){ complex=true; return super.setOnDismissListener(l); }
    @Override public AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener l){ complex=true; return super.setOnCancelListener(l); }
    /**
     * Example: setTitle("Download"), a 200-character message and setPositiveButton("OK", null)
     * pass. A null message, a message over 260 characters or the title "Accent colour" fail.
     */
    private boolean infoOnly(){ return !complex && okOnly && msg != null && msg.length() <= 260 && (ttl == null || INFO_TITLES.contains(ttl.toString())); }
    /**
     * The listener removes itself on the first layout, so this styling pass runs once per dialog,
     * after the decor view has been laid out.
     */
    @Override public AlertDialog create(){ AlertDialog d=super.create(); app.ixvovia.next.GlassPopup.width(d,owner); final View root=d.getWindow().getDecorView(); root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){ public void onGlobalLayout(){ root.getViewTreeObserver().removeOnGlobalLayoutListener(this); app.ixvovia.next.GlassPopup.width(d,owner); app.ixvovia.next.GlassPopup.apply(d,owner); app.ixvovia.next.GlassPopup.compact(d,owner); app.ixvovia.next.AccentUi.dialog(d,app.ixvovia.next.AccentUi.current(owner)); app.ixvovia.next.UiTextScale.apply(d.getWindow().getDecorView()); } }); return d; }
    /**
     * Returns null on the toast path, so callers that use the returned dialog must handle null.
     * Otherwise the styling calls are repeated right after d.show() so the shown window is styled
     * without waiting for layout.
     */
    @Override public AlertDialog show(){ if (infoOnly()) { app.ixvovia.next.YoruToast.show(owner,msg); return null; } AlertDialog d=create(); d.show(); app.ixvovia.next.GlassPopup.width(d,owner); app.ixvovia.next.GlassPopup.apply(d,owner); app.ixvovia.next.GlassPopup.compact(d,owner); app.ixvovia.next.AccentUi.dialog(d,app.ixvovia.next.AccentUi.current(owner)); app.ixvovia.next.UiTextScale.apply(d.getWindow().getDecorView()); return d; }
}
