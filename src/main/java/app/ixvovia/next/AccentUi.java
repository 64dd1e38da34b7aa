/*
 * Pushes an accent colour into dialogs and view trees: controls walks the tree recursively and
 * tints each recognised widget, and dialog adds button text colours and a list selector.
 */
package app.ixvovia.next;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;

final class AccentUi {
    /**
     * ColorStateList uses the first matching state set, so the empty catch-all must stay last, and
     * disabled wins over checked.
     */
    static ColorStateList states(int accent){return new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{android.R.attr.state_checked},{android.R.attr.state_selected},new int[0]},new int[]{0xFF777080,accent,accent,0xFFA49BAD});}
    static void controls(View root,int accent){
        ColorStateList cs=ColorStateList.valueOf(accent);
        // Switch and SeekBar are tested before their parent types CompoundButton and ProgressBar,
        // so each gets its specific tint instead of the generic one.
        if(root instanceof Switch){Switch sw=(Switch)root;sw.setThumbTintList(states(accent));sw.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},new int[0]},new int[]{AccentPolicy.soft(accent),0xFF49414F}));}
        else if(root instanceof CompoundButton)((CompoundButton)root).setButtonTintList(states(accent));
        if(root instanceof CheckedTextView)((CheckedTextView)root).setCheckMarkTintList(states(accent));
        if(root instanceof SeekBar){SeekBar s=(SeekBar)root;s.setProgressTintList(cs);s.setThumbTintList(cs);}else if(root instanceof ProgressBar)((ProgressBar)root).setIndeterminateTintList(cs);
        if(root instanceof EditText)root.setBackgroundTintList(cs);
        if(root instanceof ViewGroup)for(int i=0;i<((ViewGroup)root).getChildCount();i++)controls(((ViewGroup)root).getChildAt(i),accent);
    }
    static void dialog(AlertDialog d,int accent){
        controls(d.getWindow().getDecorView(),accent);
        for(int id:new int[]{AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEGATIVE,AlertDialog.BUTTON_NEUTRAL})
            if(d.getButton(id)!=null)d.getButton(id).setTextColor(accent);
        // List rows are highlighted with the accent at partial alpha from AccentPolicy.soft.
        if(d.getListView()!=null)d.getListView().setSelector(new ColorDrawable(AccentPolicy.soft(accent)));
    }
    /**
     * Delegates to Accent214.current, so contexts other than MainActivity get the lifted default.
     */
    static int current(Context c){return Accent214.current(c);}
}
