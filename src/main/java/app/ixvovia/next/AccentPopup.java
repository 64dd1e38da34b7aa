/*
 * Shows the Premium accent picker: open gates on Premium status and turns any build failure into a
 * toast, then show lays the swatches out four per row inside an AccentDialogBuilder dialog. A tap
 * saves the swatch through AccentOverride, which writes the same preference key Accent214 reads.
 * It then re-marks the selected dot and re-renders the activity and the widget; Reset removes the
 * key.
 */
package app.ixvovia.next;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** Premium accent picker shown as a grid of swatches. */
final class AccentPopup {
    static final int COLS = 4;
    private AccentPopup(){}
    static void open(final MainActivity a){
        boolean p=false; try{p=Premium.on(a);}catch(Throwable t){}
        if(!p){ YoruToast.show(a,"Accent colour is a Premium feature. Unlock it in Settings > Yoru Premium."); return; }
        try{ show(a); }catch(Throwable err){ YoruToast.show(a,"Could not open the colour picker."); }
    }
    private static GradientDrawable dot(MainActivity a,int color,boolean on){
        GradientDrawable d=new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        // The chosen swatch gets a 3dp white ring, the others a 1dp translucent one.
        d.setColor(color); d.setStroke(a.dp(on?3:1),on?0xFFFFFFFF:0x55FFFFFF);
        return d;
    }
    private static void show(final MainActivity a){
        final SharedPreferences prefs=a.prefs();
        // Twelve swatches with COLS of 4 give three rows.
        final int[] n={AccentOverride.SWATCHES.length};
        final View[] dots=new View[n[0]];
        LinearLayout lay=new LinearLayout(a); lay.setOrientation(LinearLayout.VERTICAL); lay.setPadding(a.dp(18),a.dp(4),a.dp(18),a.dp(4));
        lay.addView(a.text("Reset goes back to your theme's accent.",12,a.MUTED,false)); a.gap(lay,10);
        // Selection is found by comparing the saved value with each swatch. set stores the colour
        // with full alpha and the swatches are already opaque, so a saved pick matches its dot.
        final Runnable paint=new Runnable(){public void run(){int cur=AccentOverride.saved(prefs); for(int i=0;i<n[0];i++)dots[i].setBackground(dot(a,AccentOverride.SWATCHES[i],cur==AccentOverride.SWATCHES[i]));}};
        for(int row=0;row<n[0];row+=COLS){ LinearLayout r=new LinearLayout(a); r.setGravity(Gravity.CENTER_HORIZONTAL);
            for(int i=row;i<n[0]&&i<row+COLS;i++){ final int idx=i; final int c=AccentOverride.SWATCHES[i]; View v=new View(a); v.setContentDescription(AccentOverride.NAMES[i]);
                // Premium is checked again at tap time; when set refuses, nothing is repainted or
                // re-rendered.
                v.setOnClickListener(new View.OnClickListener(){public void onClick(View x){ if(AccentOverride.set(prefs,c,Premium.on(a))){paint.run();a.render();YoruWidget.refresh(a);} }});
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(a.dp(44),a.dp(44)); lp.setMargins(a.dp(7),a.dp(5),a.dp(7),a.dp(5)); r.addView(v,lp); dots[idx]=v;
            }
            lay.addView(r);
        }
        paint.run();
        new AccentDialogBuilder(a).setTitle("Accent colour").setView(lay)
            .setNegativeButton("Reset", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){AccentOverride.reset(prefs);a.render();YoruWidget.refresh(a);}})
            .setPositiveButton("Done",null).show();
    }
}
