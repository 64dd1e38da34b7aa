/*
 * Five-tab bottom bar overlaid on the app frame and found again by its tag, so install creates it
 * only once. install also pads the home scroll content so its items clear the bar. refresh
 * restyles every tab for one of three styles and resets the hide state. While attached, the bar
 * listens to the frame's scroll and layout events. Each event resyncs the bottom inset and feeds
 * the home scroll position into a hysteresis that slides the dock out when scrolling down and back
 * when scrolling up or near the top.
 */
package app.ixvovia.next;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Bottom tab dock that hides while scrolling down and follows the bottom system-bar inset. */
final class PublicDock extends LinearLayout implements ViewTreeObserver.OnScrollChangedListener,View.OnLayoutChangeListener
{
    static final String TAG="yoru-public-edge-dock172";
    /**
     * The order matches child index, because refresh reads TABS[i] for child i. Each name,
     * lower-cased, picks its ic_yoru_ icon.
     */
    static final String[] TABS={"Home","Search","Schedule","Library","Settings"};
    final MainActivity a;boolean labels;
    /**
     * style is 0, 1 or 2, taken from dockStyle. travel accumulates scroll pixels in the current
     * direction. inset is the last applied bottom inset, and -1 forces syncInsets to reapply.
     */
    ViewTreeObserver observer;int style,lastY,travel,direction,inset=-1;boolean hidden;
    static PublicDock current(MainActivity a){return a.appFrame==null?null:a.appFrame.findViewWithTag(TAG) instanceof PublicDock?(PublicDock)a.appFrame.findViewWithTag(TAG):null;}
    PublicDock(final MainActivity a){super(a);this.a=a;setTag(TAG);setOrientation(HORIZONTAL);setGravity(Gravity.CENTER);
        setClipChildren(false);setClipToPadding(false);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        for(final String t:TABS){LinearLayout tab=new LinearLayout(a);tab.setOrientation(VERTICAL);tab.setGravity(Gravity.CENTER);tab.setContentDescription(t);
            tab.setFocusable(true);tab.setClickable(true);tab.setOnClickListener(new OnClickListener(){public void onClick(View v){a.dockTabTapped(t,v);}});
            ImageView icon=new ImageView(a);icon.setImageResource(getResources().getIdentifier("ic_yoru_"+t.toLowerCase(Locale.ROOT),"drawable",a.getPackageName()));icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(24),dp(24));ip.gravity=Gravity.CENTER_HORIZONTAL;tab.addView(icon,ip);
            TextView label=new TextView(a);label.setText(t);label.setTextSize(12);label.setGravity(Gravity.CENTER);label.setIncludeFontPadding(false);label.setSingleLine(true);label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.gravity=Gravity.CENTER_HORIZONTAL;tab.addView(label,lp);
            addView(tab,new LinearLayout.LayoutParams(0,-1,1));
        }
    }
    int dp(float v){return a.dp(v);}
    static void clear(MainActivity a){PublicDock d=current(a);if(d!=null){d.animate().cancel();((ViewGroup)d.getParent()).removeView(d);}a.bottomNav=null;}
    /**
     * The Manga tab is mapped to Home. The dock is removed on the details page, or when pearl mode
     * is on and a dock exists.
     */
    static void prepare(MainActivity a){if("Manga".equals(a.tab)){a.tab="Home";a.page="";}if("details".equals(a.page)||(a.pearlOn()&&current(a)!=null))clear(a);}
    static void refreshStyle(MainActivity a){PublicDock d=current(a);if(d!=null)d.refresh();}
    /**
     * A tab counts as selected when it matches the current tab, or for Settings while on Addons.
     * Style 0 keeps only icon and label; styles 1 and 2 insert a dot view at index 1, so the label
     * is always the last child. Style 1 gives the selected tab weight 2.2 against 1, so with five
     * tabs it takes 2.2/6.2 of the width, about 35%, and shows its label beside the icon.
     */
    void refresh(){boolean frost=a.glassDockSkin(),pearl=a.pearlOn();labels=StylePolicy.showLabels(pearl||frost,a.prefs().getBoolean("dockLabels",true));style=a.dockStyle();setBackground(style==2?null:(frost?a.frost.dockPane(false):a.surface(0xFF101019,24)));float density=getResources().getDisplayMetrics().density;for(int i=0;i<getChildCount();i++){LinearLayout tab=(LinearLayout)getChildAt(i);boolean sel=TABS[i].equals(a.tab)||"Settings".equals(TABS[i])&&"Addons".equals(a.tab);tab.setSelected(sel);tab.setPadding(0,0,0,0);tab.setMinimumHeight(0);tab.setGravity(Gravity.CENTER);ImageView icon=(ImageView)tab.getChildAt(0);if(style==0&&tab.getChildCount()==3)tab.removeViewAt(1);if(style!=0&&tab.getChildCount()==2){View pill=new View(a);pill.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);tab.addView(pill,1,new LinearLayout.LayoutParams(dp(5),dp(5)));}
        // Labels show on every tab in style 0, on the selected tab only in style 1, and never in
        // style 2, whose tabs are fixed 54dp circles. In style 2 the unselected dot is INVISIBLE
        // rather than GONE so the layout does not shift.
        TextView text=(TextView)tab.getChildAt(tab.getChildCount()-1);LinearLayout.LayoutParams tp=(LinearLayout.LayoutParams)tab.getLayoutParams();tp.width=style==2?dp(54):0;tp.height=style==2?dp(54):-1;tp.weight=style==2?0:(style==1&&sel?2.2f:1);tp.gravity=Gravity.CENTER_VERTICAL;tp.setMargins(style==2?dp(4):0,0,style==2?dp(4):0,0);tab.setLayoutParams(tp);tab.setOrientation(style==1&&sel?HORIZONTAL:VERTICAL);LinearLayout.LayoutParams iParams=new LinearLayout.LayoutParams(dp(24),dp(24));iParams.gravity=Gravity.CENTER;iParams.bottomMargin=style==0&&labels?dp(10):0;iParams.rightMargin=style==1&&sel&&labels?dp(6):0;icon.setLayoutParams(iParams);icon.setTranslationY(0);text.setTextSize(12);text.setSingleLine(false);text.setMaxLines(1);text.setEllipsize(TextUtils.TruncateAt.END);text.setGravity(Gravity.CENTER);text.setIncludeFontPadding(false);text.setTypeface(null,sel?Typeface.BOLD:Typeface.NORMAL);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(style==0?-1:-2,-2);lp.gravity=Gravity.CENTER;text.setLayoutParams(lp);text.setVisibility(labels&&(style==0||style==1&&sel)?VISIBLE:GONE);int c=frost?0xFFF8F4FF:(sel?a.LAV:a.MUTED);if(style==0){icon.setColorFilter(c);text.setTextColor(c);tab.setBackground(sel&&frost?new GlassLozenge(density):null);tab.setContentDescription(TABS[i]);}else{int idle=frost?0xE0FFFFFF:a.MUTED;View pill=tab.getChildAt(1);pill.setAlpha(1f);if(style==1){icon.setColorFilter(sel?0xFF14121F:idle);text.setTextColor(0xFF14121F);pill.setVisibility(GONE);if(sel){GradientDrawable material=new GradientDrawable();material.setColor(0xF2000000|(a.LAV&0xFFFFFF));material.setCornerRadius(dp(40));tab.setBackground(new InsetDrawable(material,dp(2),dp(6),dp(2),dp(6)));}else tab.setBackground(null);}else{icon.setColorFilter(sel?0xFFFFFFFF:idle);pill.setVisibility(sel?VISIBLE:INVISIBLE);LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(dp(5),dp(5));pp.topMargin=dp(3);pp.gravity=Gravity.CENTER;pill.setLayoutParams(pp);GradientDrawable dot=new GradientDrawable();dot.setShape(GradientDrawable.OVAL);dot.setColor(0xFF000000|(a.LAV&0xFFFFFF));pill.setBackground(dot);Drawable bg;if(a.frost!=null&&FrostBackdrop.GLASS&&!a.blackMode())bg=a.frost.pane(27,sel?.50f:.26f);else{GradientDrawable r=new GradientDrawable();r.setShape(GradientDrawable.OVAL);r.setColor(sel?0x55FFFFFF:0x30FFFFFF);r.setStroke(Math.max(1,Math.round(density)),sel?0x99FFFFFF:0x33FFFFFF);bg=r;}tab.setBackground(bg);}tab.setContentDescription(TABS[i]+(sel?", selected":""));}
        }animate().cancel();hidden=false;travel=0;direction=0;lastY=a.homeScroll==null?0:a.homeScroll.getScrollY();for(int i=0;i<getChildCount();i++){getChildAt(i).setEnabled(true);getChildAt(i).setClickable(true);getChildAt(i).setFocusable(true);}inset=-1;syncInsets();bringToFront();Redesign211.dockFix(a);}
    /**
     * Returns early without a frame, in pearl mode or on the details page. The home scroll
     * content's bottom padding is raised to at least 96dp with labels or 80dp without, so its last
     * items can scroll clear of the dock. A larger existing padding is kept.
     */
    static void install(MainActivity a){if(a.appFrame==null||a.pearlOn()||"details".equals(a.page))return;PublicDock d=current(a);if(d==null){d=new PublicDock(a);a.appFrame.addView(d,new FrameLayout.LayoutParams(-1,d.dp(80),Gravity.BOTTOM));}a.bottomNav=d;a.adaptiveDock=null;a.adaptiveDockSpace=null;a.dockProgress=0;d.refresh();if(a.homeScroll!=null&&a.homeScroll.getChildCount()>0){View c=a.homeScroll.getChildAt(0);c.setPadding(c.getPaddingLeft(),c.getPaddingTop(),c.getPaddingRight(),Math.max(c.getPaddingBottom(),d.dp(d.labels?96:80)));}}
    /**
     * custom is true when the bottom inset exceeds both the stable inset and 80dp, and the dock
     * then goes invisible and disabled. Otherwise height and bottom padding grow by the inset. At
     * density 2, style 0 with labels and a 48px inset gives height 160+48=208px, bottom padding
     * 16+48=64px and a -48px bottom margin.
     */
    void syncInsets(){int b=Math.max(0,a.barBottom);boolean custom=b>Math.max(a.barStableBottom,dp(80));int s=custom?Math.max(0,a.barStableBottom):b;if(inset==b)return;inset=b;FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)getLayoutParams();lp.height=dp(style==0?(labels?80:64):80)+s;lp.bottomMargin=-b;setPadding(dp(12),dp(8),dp(12),dp(8)+s);setLayoutParams(lp);setVisibility(custom?INVISIBLE:VISIBLE);setEnabled(!custom);if(custom){animate().cancel();setTranslationY(0);hidden=false;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);}else{setImportantForAccessibility(hidden?IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS:IMPORTANT_FOR_ACCESSIBILITY_YES);setTranslationY(hidden?lp.height:0);}}
    @Override public void onLayoutChange(View v,int left,int top,int right,int bottom,int oldLeft,int oldTop,int oldRight,int oldBottom){syncInsets();}
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow();observer=a.appFrame.getViewTreeObserver();observer.addOnScrollChangedListener(this);a.appFrame.addOnLayoutChangeListener(this);}
    /**
     * Removal is skipped on an observer that is no longer alive, since removing from it would
     * throw.
     */
    @Override protected void onDetachedFromWindow(){animate().cancel();if(observer!=null&&observer.isAlive())observer.removeOnScrollChangedListener(this);a.appFrame.removeOnLayoutChangeListener(this);super.onDetachedFromWindow();}
    @Override public void onScrollChanged(){syncInsets();if(a.homeScroll!=null)scroll(a.homeScroll.getScrollY());}
    static boolean scroll(MainActivity a,int y){PublicDock d=current(a);if(d==null)return false;d.scroll(y);return true;}
    /**
     * Within 20dp of the top the dock is always shown. Reversing direction restarts travel, and
     * 12dp of travel in one direction hides the dock on the way down or shows it on the way up. At
     * density 2, scrolling down 10px then 15px reaches 25 of 24px and hides it; then scrolling up
     * 5px only restarts travel.
     */
    void scroll(int y){y=Math.max(0,y);int delta=y-lastY;lastY=y;if(y<=dp(20)){travel=0;direction=0;show(false);return;}if(delta==0)return;int sign=delta>0?1:-1;if(sign!=direction){travel=0;direction=sign;}travel+=Math.abs(delta);if(travel>=dp(12)){travel=0;show(sign>0);}}
    /**
     * fade true hides the dock, and hidden tabs are disabled, unfocusable and hidden from
     * accessibility. With the animator duration scale at 0, the translation is set directly
     * instead of animated.
     */
    void show(boolean fade){if(hidden==fade)return;hidden=fade;animate().cancel();setImportantForAccessibility(fade?IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS:IMPORTANT_FOR_ACCESSIBILITY_YES);for(int i=0;i<getChildCount();i++){getChildAt(i).setEnabled(!fade);getChildAt(i).setClickable(!fade);getChildAt(i).setFocusable(!fade);}float y=fade?getLayoutParams().height:0f;if(Settings.Global.getFloat(a.getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1f)==0f)setTranslationY(y);else animate().translationY(y).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();}
}
