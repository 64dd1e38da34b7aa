/*
 * Shows a manga chapter's page images in one of three reading modes and keeps the reader's place.
 * build assembles the chrome bars, seek bar and page label over a stage. loadPages fetches the
 * page URL list on a single worker thread and posts it back to the main thread. showPages then
 * rebuilds a RecyclerView with one item per page plus a final end card. Scrolling, seeking and
 * taps all funnel through setCurrent and saveProgress, and findNext reads the stored chapter order
 * so the reader can move to the next chapter. Two nested view classes handle pinch, double-tap and
 * pan zoom for the paged and vertical layouts.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MangaReaderActivity extends Activity {
    static final int BG=0xFF07060B;
    /**
     * Number of pages after the current one that preload warms in the image cache; at page index 3
     * it requests indexes 4 to 7.
     */
    static final int PRELOAD=4;
    /**
     * The adapter has one extra item at position urls.size(), which uses TYPE_END for the
     * end-of-chapter card; every other position is TYPE_PAGE.
     */
    static final int TYPE_PAGE=0, TYPE_END=1;
    static final int INK=Color.rgb(247,240,255), MUTED=Color.rgb(196,186,211);
    int accent=AccentPolicy.DEFAULT;

    FrameLayout root, stage;
    TextView status, pageLabel, modeBtn;
    SeekBar seek;
    LinearLayout topBar, bottomBar;

    ZoomFrame zoom; RecyclerView list; LinearLayoutManager lm;
    /**
     * mode holds one of "vertical", "paged" or "rtl"; startPage is the zero-based page that
     * showPages scrolls to when it rebuilds the list.
     */
    MangaDex.Manga manga; MangaDex.Chapter chapter=new MangaDex.Chapter(); String mode; int startPage;
    /**
     * current is the zero-based index of the page on screen; pageWidth is passed to the image
     * cache and the OPDS URL builder so both use the same target size.
     */
    List<String> urls; int current, pageWidth;
    /**
     * destroyed lets callbacks that arrive after onDestroy return without touching views.
     */
    boolean overlayShown=true, destroyed;
    /**
     * A single thread, so page-list fetches run one at a time off the main thread; results come
     * back through ui.
     */
    final ExecutorService work=Executors.newSingleThreadExecutor();
    final Handler ui=new Handler(Looper.getMainLooper());

    /**
     * Converts dp to pixels, rounded to nearest; at density 2.625, 16dp gives 42.0 + 0.5,
     * truncated to 42.
     */
    int dp(float v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}
    TextView text(String s,int sp,int col,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(col);if(bold)t.setTypeface(null,android.graphics.Typeface.BOLD);return t;}
    GradientDrawable round(int c,float r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}
    static String str(String s){return s==null?"":s;}

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        finish();
    }
    /**
     * Stores the current page under "page" so it can be restored after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle b){super.onSaveInstanceState(b);b.putInt("page",current);}
    @Override protected void onPause(){saveProgress();super.onPause();}
    /**
     * destroyed is set first so any result already queued sees it; shutdownNow interrupts the
     * worker and removeCallbacksAndMessages drops pending UI runnables, including the delayed
     * overlay hide.
     */
    @Override protected void onDestroy(){destroyed=true;work.shutdownNow();ui.removeCallbacksAndMessages(null);MangaImages.get().trimPages();super.onDestroy();}

    void build(){
        root=new FrameLayout(this);root.setBackgroundColor(BG);
        stage=new FrameLayout(this);root.addView(stage,new FrameLayout.LayoutParams(-1,-1));
        status=text("Loading pages...",14,MUTED,false);status.setGravity(Gravity.CENTER);
        root.addView(status,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));

        // When YoruGlass.on reports true, the bars and page label use the glass drawables;
        // otherwise they use plain translucent gradients.
        final boolean rm=YoruGlass.on(this);
        topBar=new LinearLayout(this);topBar.setGravity(Gravity.CENTER_VERTICAL);topBar.setPadding(dp(2),dp(2),dp(2),dp(2));
        topBar.setBackground(rm?barGlass(GradientDrawable.Orientation.TOP_BOTTOM):new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xE0100C18,0xB0100C18}));
        TextView back=text("\u2039",26,INK,false);back.setGravity(Gravity.CENTER);back.setIncludeFontPadding(false);
        back.setContentDescription("Back");back.setOnClickListener(v->finish());
        topBar.addView(back,new LinearLayout.LayoutParams(dp(44),dp(44)));
        // An OPDS book whose chapter title equals the manga title is shown under the manga title;
        // otherwise the chapter label is used, falling back to the manga title when the label is
        // blank.
        final String headerTitle=manga.opds()&&manga.title.equals(chapter.title)?manga.title:chapter.label();
        String barTitle=headerTitle==null||headerTitle.trim().isEmpty()?manga.title:headerTitle;
        TextView t=text(barTitle,14,INK,true);
        t.setSingleLine(true);t.setEllipsize(TextUtils.TruncateAt.END);t.setContentDescription("Chapter: "+barTitle);topBar.addView(t,new LinearLayout.LayoutParams(0,-2,1));
        TextView more=text("\u22ee",20,INK,true);more.setGravity(Gravity.CENTER);more.setIncludeFontPadding(false);more.setContentDescription("Reader options");
        more.setOnClickListener(v->optionsMenu());
        topBar.addView(more,new LinearLayout.LayoutParams(dp(44),dp(44)));
        root.addView(topBar,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));

        bottomBar=new LinearLayout(this);bottomBar.setOrientation(LinearLayout.VERTICAL);bottomBar.setPadding(dp(10),dp(2),dp(10),dp(4));
        bottomBar.setBackground(rm?barGlass(GradientDrawable.Orientation.BOTTOM_TOP):new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{0xE0100C18,0xB0100C18}));
        seek=new SeekBar(this);seek.setProgressTintList(ColorStateList.valueOf(accent));seek.setThumbTintList(ColorStateList.valueOf(accent));
        seek.setContentDescription("Page");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only user drags update the label here; progress is zero-based, so progress 0 of 12
            // reads "1 / 12".
            public void onProgressChanged(SeekBar s,int p,boolean f){if(f)pageLabel.setText(p+1+" / "+(urls==null?0:urls.size()));}
            public void onStartTrackingTouch(SeekBar s){pageLabel.animate().cancel();pageLabel.setAlpha(1);pageLabel.setVisibility(View.VISIBLE);}
            // The list jumps only when the thumb is released; the label then waits 500 ms, fades
            // over 200 ms and is removed from layout.
            public void onStopTrackingTouch(SeekBar s){jump(s.getProgress());pageLabel.animate().alpha(0).setStartDelay(500).setDuration(200).withEndAction(()->pageLabel.setVisibility(View.GONE)).start();}
        });
        bottomBar.addView(seek,new LinearLayout.LayoutParams(-1,dp(32)));
        root.addView(bottomBar,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));

        pageLabel=text("",13,INK,true);pageLabel.setPadding(dp(12),dp(6),dp(12),dp(6));
        pageLabel.setBackground(rm?YoruGlass.dark(this,14):round(0xCC100C18,14));pageLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);lp.bottomMargin=dp(52);
        root.addView(pageLabel,lp);
        // modeBtn carries the mode label text that updateModeLabel sets and optionsMenu reads; it
        // is not added to root here.
        modeBtn=text("",12,accent,true);
        setContentView(root);immersive();
        // cutout insets keep the bars clear of notches
        root.setOnApplyWindowInsetsListener((v,insets)->{
            int top=0,bottom=0,left=0,right=0;
            // Cutout insets are read only on API 28+, so older devices get just the base padding.
            if(Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout()!=null){
                top=insets.getDisplayCutout().getSafeInsetTop();bottom=insets.getDisplayCutout().getSafeInsetBottom();
                left=insets.getDisplayCutout().getSafeInsetLeft();right=insets.getDisplayCutout().getSafeInsetRight();
            }
            // Padding is rebuilt from the base values on every call, so repeated inset dispatches
            // never accumulate.
            topBar.setPadding(dp(2)+left,dp(2)+top,dp(2)+right,dp(2));
            bottomBar.setPadding(dp(10)+left,dp(2),dp(10)+right,dp(4)+bottom);
            return insets;
        });
        updateModeLabel();
    }

    /** Reader glass for the chrome bars over manga pages. */
    GradientDrawable barGlass(GradientDrawable.Orientation o){
        return new GradientDrawable(o,new int[]{0xD90B0812,0xA6140C1E});
    }

    /**
     * On API 28+ content may draw into short-edge cutouts; API 30+ hides the bars through the
     * insets controller, older versions use the sticky immersive flags. Any failure is swallowed
     * and leaves the window as it was.
     */
    void immersive(){try{Window w=getWindow();
        if(Build.VERSION.SDK_INT >= 28){WindowManager.LayoutParams lp=w.getAttributes();lp.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;w.setAttributes(lp);}
        if(Build.VERSION.SDK_INT>=30){w.setDecorFitsSystemWindows(false);WindowInsetsController c=w.getInsetsController();if(c!=null){c.hide(WindowInsets.Type.statusBars()|WindowInsets.Type.navigationBars());c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);}}
        else w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
    }catch(Throwable ignored){}}
    /**
     * Re-applies immersive mode whenever focus returns, for example after a dialog closes.
     */
    @Override public void onWindowFocusChanged(boolean f){super.onWindowFocusChanged(f);if(f)immersive();}

    /** One entry point for everything secondary: mode, chapter hop, chapter info. */
    void optionsMenu(){
        // findNext only decides the label; nextChapter looks the next chapter up again when
        // picked.
        boolean more=findNext()!=null;
        String[] items={"Reading mode: "+modeBtn.getText(),more?"Next chapter":"Next chapter (none yet)","Chapter info"};
        String title=urls==null?chapter.label():"Page "+(current+1)+" / "+urls.size();
        new AccentDialogBuilder(this).setTitle(title).setItems(items,(d,w)->{
            if(w==0)modeMenu();else if(w==1)nextChapter();else chapterInfo();
        }).show();
    }

    void modeMenu(){
        final String[] opts={"vertical","paged","rtl"};
        final String[] labels={"Vertical (webtoon)","Paged L\u2192R","Paged R\u2192L"};
        // Maps the stored mode to the dialog index; any value other than "rtl" or "paged" selects
        // the vertical entry.
        int cur=mode.equals("rtl")?2:(mode.equals("paged")?1:0);
        new AccentDialogBuilder(this).setTitle("Reading mode").setSingleChoiceItems(labels,cur,(d,w)->{
            d.dismiss();
            // Picking the current mode does nothing; otherwise the mode is persisted and the list
            // is rebuilt at the current page.
            if(opts[w].equals(mode))return;
            mode=opts[w];MangaStore.setReaderMode(this,mode);
            updateModeLabel();startPage=current;if(urls!=null)showPages();
        }).show();
    }

    void chapterInfo(){
        // OPDS entries credit manga.via, while MangaDex chapters credit the scanlation group, or
        // only the source when the group is empty.
        String msg=manga.opds()
                ?(manga.title.equals(chapter.title)?manga.via:chapter.label()+"  ·  "+manga.via)
                :(chapter.label()+"  ·  "+(chapter.group.isEmpty()?OnlineSources.creditReader(this,"MangaDex"):MangaDex.shortGroups(chapter.group)+OnlineSources.creditReader(this," · MangaDex")));
        new AccentDialogBuilder(this).setTitle(manga.title).setMessage(msg).setPositiveButton("OK",null).show();
    }

    void updateModeLabel(){
        modeBtn.setText(mode.equals("vertical")?"Vertical":(mode.equals("rtl")?"Paged R\u2192L":"Paged L\u2192R"));
        modeBtn.setContentDescription("Reading mode: "+modeBtn.getText()+". Tap to change");
    }

    /** Cycles the reading mode and persists it. */
    void cycleMode(){
        // Cycles vertical to paged to rtl and back to vertical; any unknown value moves to
        // vertical.
        mode=mode.equals("vertical")?"paged":(mode.equals("paged")?"rtl":"vertical");
        MangaStore.setReaderMode(this,mode);updateModeLabel();
        startPage=current;if(urls!=null)showPages();
    }

    // ---------- pages ----------
    void loadPages(){
        // When MdOffline.load returns true the network path below is skipped entirely.
        if(MdOffline.load(this))return;
        status.setVisibility(View.VISIBLE);status.setText("Loading pages...");status.setOnClickListener(null);
        // The data-saver setting is read on the main thread before the task is queued.
        final boolean saver=MangaStore.dataSaver(this);
        work.execute(()->{
            MangaDex.Pages p=null;String err=null;
            // A non-empty pse marks an OPDS streaming chapter whose URLs are built locally from
            // pse, the page count and pageWidth; otherwise the list comes from MangaDex.
            try{if(!chapter.pse.isEmpty()){p=new MangaDex.Pages();p.urls=Opds.pageUrls(chapter.pse,chapter.pages,pageWidth);
                if(p.urls.isEmpty())err="This book has no pages to stream.";}
                else p=MangaDex.pages(chapter.id,saver);
                // err is checked first so the OPDS "no pages" message is not replaced by the
                // MangaDex one.
                if(err==null && p.urls.isEmpty())err="This chapter has no pages on MangaDex (it may be hosted on an official site).";
            }catch(Exception e){err=e.getMessage()==null?"Check your connection.":e.getMessage();}
            final String ferr=err;final MangaDex.Pages fp=p;
            // Runs on the main thread; destroyed stops it from touching views after onDestroy.
            ui.post(()->{if(destroyed)return;
                // On failure the status text becomes a retry button that calls loadPages again.
                if(ferr!=null){status.setText("Couldn't load this chapter.\n"+ferr+"\n\nTap to try again");status.setOnClickListener(v->loadPages());return;}
                // An empty list always sets err, so urls has at least one entry here. The clamp
                // keeps a saved page in range: startPage 30 with 25 pages becomes 24.
                urls=fp.urls;status.setVisibility(View.GONE);startPage=Math.min(startPage,urls.size()-1);showPages();
            });
        });
    }

    void showPages(){
        // Each call discards the previous RecyclerView, so a mode change rebuilds everything and
        // scrolls back to startPage.
        stage.removeAllViews();
        final boolean vertical=mode.equals("vertical");
        list=new RecyclerView(this);list.setItemViewCacheSize(4);
        // reverseLayout is true only for rtl, putting page 0 at the right edge so swiping leftward
        // moves back.
        lm=new LinearLayoutManager(this,vertical?RecyclerView.VERTICAL:RecyclerView.HORIZONTAL,mode.equals("rtl"));
        lm.setInitialPrefetchItemCount(3);list.setLayoutManager(lm);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>(){
            @Override public int getItemViewType(int pos){return pos==urls.size()?TYPE_END:TYPE_PAGE;}
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p,int t){
                if(t==TYPE_END)return endHolder(vertical);
                FrameLayout box=new FrameLayout(MangaReaderActivity.this);
                // a generous fixed-ish height keeps unloaded pages from collapsing
                int h=vertical?(int)(getResources().getDisplayMetrics().heightPixels*.8f):-1;
                box.setLayoutParams(new RecyclerView.LayoutParams(-1,h));
                ImageView iv=null;ZoomImageView zv=null;
                // FIT_XY is safe for vertical rows because show sizes the box to the bitmap's
                // aspect ratio.
                if(vertical){iv=new ImageView(MangaReaderActivity.this);iv.setScaleType(ImageView.ScaleType.FIT_XY);box.addView(iv,new FrameLayout.LayoutParams(-1,-1));}
                else{zv=new ZoomImageView(MangaReaderActivity.this);box.addView(zv,new FrameLayout.LayoutParams(-1,-1));}
                ProgressBar w=new ProgressBar(MangaReaderActivity.this);
                box.addView(w,new FrameLayout.LayoutParams(dp(36),dp(36),Gravity.CENTER));
                TextView err=text("",13,MUTED,false);err.setGravity(Gravity.CENTER);err.setVisibility(View.GONE);
                box.addView(err,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));
                return new Holder(box,iv,zv,w,err);
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h,int pos){
                if(!(h instanceof Holder))return;bindPage((Holder)h,pos,vertical);
            }
            // One more than the page count for the end card.
            @Override public int getItemCount(){return urls.size()+1;}
        });
        // Paged modes snap to one page at a time; vertical scrolls freely.
        if(!vertical)new PagerSnapHelper().attachToRecyclerView(list);
        list.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override public void onScrolled(RecyclerView rv,int dx,int dy){updateCurrent();}
            // Progress is saved when scrolling settles rather than on every scroll event.
            @Override public void onScrollStateChanged(RecyclerView rv,int s){if(s==RecyclerView.SCROLL_STATE_IDLE){updateCurrent();saveProgress();}}
        });
        // Vertical mode zooms the whole list through ZoomFrame; paged mode zooms each page in its
        // own ZoomImageView, so zoom is null.
        if(vertical){zoom=new ZoomFrame(this);zoom.addView(list,new FrameLayout.LayoutParams(-1,-1));stage.addView(zoom,new FrameLayout.LayoutParams(-1,-1));}
        else{zoom=null;stage.addView(list,new FrameLayout.LayoutParams(-1,-1));}
        // Seek positions run 0 to size-1; 20 pages give 0 to 19.
        seek.setMax(Math.max(0,urls.size()-1));
        current=startPage;lm.scrollToPositionWithOffset(current,0);setCurrent(current);preload(current);
        // The chrome is hidden once pages are shown.
        setOverlay(false);
    }

    RecyclerView.ViewHolder endHolder(final boolean vertical){
        LinearLayout ll=new LinearLayout(this);ll.setOrientation(LinearLayout.VERTICAL);ll.setGravity(Gravity.CENTER);ll.setPadding(dp(24),dp(48),dp(24),dp(96));
        ll.setLayoutParams(new RecyclerView.LayoutParams(-1,vertical?-2:-1));
        TextView t=text("End of "+chapter.label(),18,INK,true);t.setGravity(Gravity.CENTER);ll.addView(t);
        String credit=(manga.opds()
                ?"From your library: "+manga.via
                :(MangaDex.groupCount(chapter.group)>1?"Scanlation groups: ":"Scanlation: ")+(chapter.group.isEmpty()?"unknown group":chapter.group)+OnlineSources.creditReader(this,"\nvia MangaDex. Support the official release."));
        TextView cr=text(credit,12,MUTED,false);cr.setGravity(Gravity.CENTER);cr.setPadding(0,dp(8),0,dp(18));ll.addView(cr);
        // The next chapter is looked up once when the card is created, and both the label and the
        // click use that result.
        final JSONObject nx=findNext();
        TextView btn=text(nx==null?"Back to manga":"Next: Ch. "+nx.optString("chapter"),15,0xFF15131E,true);
        btn.setGravity(Gravity.CENTER);btn.setPadding(dp(24),dp(12),dp(24),dp(12));btn.setBackground(round(accent,24));
        // With no next chapter the button finishes the reader.
        btn.setOnClickListener(v->{if(nx==null)finish();else nextChapter();});
        ll.addView(btn,new LinearLayout.LayoutParams(-2,dp(48)));
        return new RecyclerView.ViewHolder(ll){};
    }

    void bindPage(final Holder h,final int pos,final boolean vertical){
        // When MdOffline.bind returns true it has bound the holder and the network path is
        // skipped.
        if(MdOffline.bind(this,h,pos,vertical))return;
        // bound records which position this holder shows, so a load that finishes after the holder
        // is recycled is dropped.
        h.bound=pos;h.error.setVisibility(View.GONE);h.box.setOnClickListener(null);
        final String url=urls.get(pos);
        Bitmap cached=MangaImages.get().cached(url,pageWidth);
        // A cache hit is drawn synchronously, with no spinner.
        if(cached!=null){show(h,cached,vertical);return;}
        h.spinner.setVisibility(View.VISIBLE);
        // A recycled vertical holder is reset to the placeholder height so it doesn't keep the
        // previous page's size while loading.
        if(vertical){h.image.setImageDrawable(null);
            ViewGroup.LayoutParams lp=h.box.getLayoutParams();lp.height=(int)(getResources().getDisplayMetrics().heightPixels*.8f);h.box.setLayoutParams(lp);
        }else h.zoomImage.setImageBitmap(null);
        MangaImages.get().load(url,pageWidth,true,(bm,err)->{
            // Ignored if the activity is gone or the holder now shows another position.
            if(destroyed||h.bound!=pos)return;
            if(bm!=null){show(h,bm,vertical);}
            else{h.spinner.setVisibility(View.GONE);h.error.setText("Page "+(pos+1)+" didn't load\n"+(err==null?"":err)+"\nTap to retry");h.error.setVisibility(View.VISIBLE);h.error.setOnClickListener(v->bindPage(h,pos,vertical));}
        });
    }

    void show(Holder h,Bitmap bm,boolean vertical){
        h.spinner.setVisibility(View.GONE);
        if(vertical){
            // preserve the page's real aspect ratio, scaled to the list width
            int w=list.getWidth()>0?list.getWidth():getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams lp=h.box.getLayoutParams();
            // Height is width × bitmapHeight / bitmapWidth, computed in long to avoid overflow,
            // with a 40dp floor; a 1080px list and an 800×1200 page give 1620px.
            lp.height=Math.max(dp(40),(int)((long)w*bm.getHeight()/Math.max(1,bm.getWidth())));
            h.box.setLayoutParams(lp);h.image.setImageBitmap(bm);
        }else h.zoomImage.setImageBitmap(bm);
    }

    void preload(int index){
        // Offline and source-owned chapters are not preloaded.
        if(MdOffline.local(this)||OnlineSources.own(chapter.id))return; // offline and source-owned chapters are not preloaded
        if(urls==null)return;
        // Loads with a null callback only fill the cache. At index 8 of 10 pages only index 9 is
        // requested, because of the i<urls.size() bound.
        for(int i=index+1;i<=index+PRELOAD&&i<urls.size();i++)
            MangaImages.get().load(urls.get(i),pageWidth,true,null);
    }

    // ---------- progress / navigation ----------
    void updateCurrent(){
        // Scroll callbacks can arrive before the list or the URLs exist.
        if(lm==null||urls==null)return;
        int idx;
        if(mode.equals("vertical")){
            // Vertical mode takes the row under the centre of the list, falling back to the first
            // visible row when nothing is there.
            int cy=list.getHeight()/2;View v=list.findChildViewUnder(list.getWidth()/2f,cy);
            idx=v==null?lm.findFirstVisibleItemPosition():list.getChildAdapterPosition(v);
        }else{
            // Paged mode prefers the fully visible page and falls back to the first partly visible
            // one mid-swipe.
            idx=lm.findFirstCompletelyVisibleItemPosition();if(idx<0)idx=lm.findFirstVisibleItemPosition();
        }
        if(idx<0)return;
        // The end card's position maps back to the last page, so the label never reads past the
        // total.
        idx=Math.min(idx,urls.size()-1);
        // The label, seek bar and preload update only when the page actually changes.
        if(idx!=current){setCurrent(idx);preload(idx);}
    }
    void setCurrent(int idx){current=idx;pageLabel.setText((idx+1)+" / "+urls.size());seek.setProgress(idx);}
    /**
     * Clamps before scrolling, so a tap past the last page stays on the last page, and saves
     * immediately because no idle scroll state follows.
     */
    void jump(int idx){if(urls==null)return;idx=Math.max(0,Math.min(urls.size()-1,idx));lm.scrollToPositionWithOffset(idx,0);setCurrent(idx);preload(idx);saveProgress();}
    /**
     * Nothing is saved until a non-empty page list exists.
     */
    void saveProgress(){if(urls==null||urls.isEmpty())return;MangaStore.saveProgress(this,manga,chapter,current,urls.size());}

    void setOverlay(final boolean show){
        overlayShown=show;
        // Each bar slides out by its own height while fading over 160 ms.
        topBar.animate().alpha(show?1:0).translationY(show?0:-topBar.getHeight()).setDuration(160).start();
        bottomBar.animate().alpha(show?1:0).translationY(show?0:bottomBar.getHeight()).setDuration(160).start();
        topBar.setEnabled(show);
        for(View v:new View[]{topBar,bottomBar})v.setVisibility(View.VISIBLE);
        // After 200 ms, longer than the animation, the bars become INVISIBLE only if the overlay
        // is still hidden, so a quick re-show is not undone.
        ui.postDelayed(()->{if(!overlayShown){topBar.setVisibility(View.INVISIBLE);bottomBar.setVisibility(View.INVISIBLE);}},200);
    }

    /**
     * In paged modes the outer 28% on each side turns pages and the middle toggles the chrome; rtl
     * swaps the directions. On a 1000px root, x below 280 goes back in L→R mode. Vertical mode
     * always toggles.
     */
    void tap(float x){
        if(!mode.equals("vertical")){
            float w=root.getWidth();boolean rtl=mode.equals("rtl");
            if(x<w*.28f){jump(current+(rtl?1:-1));return;}
            if(x>w*.72f){jump(current+(rtl?-1:1));return;}
        }
        setOverlay(!overlayShown);
    }

    JSONObject findNext(){
        // Finds the current chapter's id in the stored order, then returns the first later entry
        // whose chapter number differs, skipping other uploads of the same number. For OPDS
        // entries the next entry is taken as is. Returns null when the current id isn't listed or
        // nothing follows.
        JSONArray order=MangaStore.chapterOrder(this,manga.id);
        for(int i=0;i<order.length();i++){
            JSONObject o=order.optJSONObject(i);
            if(o!=null&&chapter.id.equals(o.optString("id"))){
                for(int j=i+1;j<order.length();j++){JSONObject n=order.optJSONObject(j);
                    if(n!=null&&(manga.opds()||!n.optString("chapter").equals(chapter.chapter)))return n;}
                break;
            }
        }
        return null;
    }
    void nextChapter(){
        JSONObject nx=findNext();
        if(nx==null){Toast.makeText(this,"No next chapter (open the manga page to refresh the list).",Toast.LENGTH_LONG).show();return;}
        // Progress is saved before the new reader starts; this one then finishes so readers don't
        // stack.
        saveProgress();
        startActivity(new Intent(this,MangaReaderActivity.class)
                .putExtra("manga",manga.toJson().toString())
                .putExtra("chapterId",nx.optString("id")).putExtra("chapter",nx.optString("chapter"))
                .putExtra("chapterTitle",nx.optString("title")).putExtra("group",nx.optString("group"))
                .putExtra("lang",nx.optString("lang")).putExtra("pse",nx.optString("pse"))
                .putExtra("pages",nx.optInt("pages"))
                .putExtra("accent214",accent));
        finish();
    }

    final class Holder extends RecyclerView.ViewHolder{
        /**
         * bound is -1 until the first bind; only one of image and zoomImage is non-null, depending
         * on whether the list was built for vertical mode.
         */
        int bound=-1;final FrameLayout box;final ImageView image;final ZoomImageView zoomImage;final ProgressBar spinner;final TextView error;
        Holder(FrameLayout b,ImageView i,ZoomImageView z,ProgressBar s,TextView e){super(b);box=b;image=i;zoomImage=z;spinner=s;error=e;}
    }

    /**
     * Zoom/pan for paged mode via a single Matrix on one ImageView. Crisp at any
     * scale (no bitmap upscaling), and a horizontal drag at the image edge is
     * handed back to the pager so it still pages.
     */
    final class ZoomImageView extends ImageView{
        /**
         * base fits the image centred in the view; m is base combined with the user's zoom and
         * pan, and is the matrix actually drawn.
         */
        final Matrix base=new Matrix(), m=new Matrix();
        final float[] vals=new float[9];
        final ScaleGestureDetector sgd; final GestureDetector gd;
        float lastX,lastY; boolean dragging;
        ZoomImageView(Context c){super(c);setScaleType(ScaleType.MATRIX);
            sgd=new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
                @Override public boolean onScale(ScaleGestureDetector d){zoomBy(d.getScaleFactor(),d.getFocusX(),d.getFocusY());return true;}});
            gd=new GestureDetector(c,new GestureDetector.SimpleOnGestureListener(){
                @Override public boolean onSingleTapConfirmed(MotionEvent e){
                    // MotionEvent coords are local to this (zoomed/panned) child — map
                    // to the reader root's local space before handing off to tap().
                    int[] onScreen=new int[2];getLocationOnScreen(onScreen);
                    int[] rootXY=new int[2];root.getLocationOnScreen(rootXY);
                    MangaReaderActivity.this.tap(e.getX()+onScreen[0]-rootXY[0]);return true;}
                @Override public boolean onDoubleTap(MotionEvent e){
                    // Double-tap resets when zoomed past 1.2×, otherwise zooms 2.2× at the tap
                    // point, subject to the 4× cap in zoomBy.
                    if(scale()>1.2f)reset();else zoomBy(2.2f,e.getX(),e.getY());return true;}});
        }
        /**
         * Zoom is m's X scale divided by base's, so 1 means fitted; base 0.5 and m 1.0 give 2.
         */
        float scale(){m.getValues(vals);base.getValues(new float[9]);
            float[] b=new float[9];base.getValues(b);float bs=b[Matrix.MSCALE_X];return bs==0?1f:vals[Matrix.MSCALE_X]/bs;}
        /**
         * reset is posted because the new bitmap may arrive before the view has its size.
         */
        @Override public void setImageBitmap(Bitmap bm){super.setImageBitmap(bm);post(this::reset);}
        @Override protected void onSizeChanged(int w,int h,int ow,int oh){super.onSizeChanged(w,h,ow,oh);reset();}
        void reset(){
            if(getDrawable()==null||getWidth()==0)return;
            int dw=getDrawable().getIntrinsicWidth(),dh=getDrawable().getIntrinsicHeight();
            if(dw<=0||dh<=0)return;
            // CENTER keeps the aspect ratio and centres the image inside the view.
            base.setRectToRect(new RectF(0,0,dw,dh),new RectF(0,0,getWidth(),getHeight()),Matrix.ScaleToFit.CENTER);
            m.set(base);setImageMatrix(m);
        }
        void zoomBy(float f,float px,float py){
            // The factor is recomputed so the relative zoom stays within 1 to 4; at 3× a requested
            // factor of 2 becomes 4/3.
            float cur=scale();float next=Math.max(1f,Math.min(4f,cur*f));f=next/cur;
            m.postScale(f,f,px,py);fix();
        }
        void fix(){
            if(getDrawable()==null)return;
            RectF r=new RectF(0,0,getDrawable().getIntrinsicWidth(),getDrawable().getIntrinsicHeight());
            m.mapRect(r);float dx=0,dy=0;
            // An image narrower than the view is centred; a wider one is shifted so no gap shows
            // at either edge. For example, a 1200px-wide image at left 100 in a 1000px view moves
            // by -100.
            if(r.width()<=getWidth())dx=(getWidth()-r.width())/2-r.left;else if(r.left>0)dx=-r.left;else if(r.right<getWidth())dx=getWidth()-r.right;
            if(r.height()<=getHeight())dy=(getHeight()-r.height())/2-r.top;else if(r.top>0)dy=-r.top;else if(r.bottom<getHeight())dy=getHeight()-r.bottom;
            m.postTranslate(dx,dy);setImageMatrix(m);
        }
        /** true if the image can still move in direction dx (used to hand edges to the pager). */
        boolean canPan(float dx){
            if(getDrawable()==null)return false;RectF r=new RectF(0,0,getDrawable().getIntrinsicWidth(),getDrawable().getIntrinsicHeight());m.mapRect(r);
            // A positive dx drags rightward, which is possible only while the left edge is more
            // than 1px off-screen; a negative dx needs the right edge past the view.
            if(dx>0)return r.left<-1; return r.right>getWidth()+1;
        }
        @Override public boolean onTouchEvent(MotionEvent e){
            sgd.onTouchEvent(e);gd.onTouchEvent(e);
            switch(e.getActionMasked()){
                // At fitted scale the pager may intercept a swipe on touch-down; past 1.05× the
                // image keeps the gesture.
                case MotionEvent.ACTION_DOWN:lastX=e.getX();lastY=e.getY();dragging=false;getParent().requestDisallowInterceptTouchEvent(scale()>1.05f);break;
                // A second finger always keeps the pager out, so a pinch never becomes a page
                // swipe.
                case MotionEvent.ACTION_POINTER_DOWN:getParent().requestDisallowInterceptTouchEvent(true);break;
                case MotionEvent.ACTION_MOVE:
                    // One-finger pans are skipped while a pinch is in progress.
                    if(!sgd.isInProgress()&&e.getPointerCount()<=1){
                        float dx=e.getX()-lastX,dy=e.getY()-lastY;
                        if(scale()>1.05f){
                            // horizontal pan the image only when it still has room; otherwise
                            // give the swipe to the pager so a horizontal drag still pages.
                            if(Math.abs(dx)>Math.abs(dy)&&!canPan(dx)) getParent().requestDisallowInterceptTouchEvent(false);
                            else{m.postTranslate(dx,dy);fix();}
                        }
                        lastX=e.getX();lastY=e.getY();
                    }else{lastX=e.getX();lastY=e.getY();}
                    break;
            }
            // Always consumes the event so this view keeps receiving the rest of the gesture.
            return true;
        }
    }

    /**
     * Vertical reader container. Pinch and double-tap zoom the whole list, a
     * one-finger drag pans it sideways while zoomed, and multi-touch gestures are
     * kept from the list so it doesn't scroll under the fingers.
     */
    final class ZoomFrame extends FrameLayout{
        /**
         * scale is kept between 1 and 3.5 by setScale.
         */
        float scale=1f;
        final ScaleGestureDetector sgd; final GestureDetector gd;
        float lastX; boolean multi;
        ZoomFrame(Context c){super(c);
            sgd=new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
                @Override public boolean onScale(ScaleGestureDetector d){setScale(scale*d.getScaleFactor());return true;}});
            gd=new GestureDetector(c,new GestureDetector.SimpleOnGestureListener(){
                @Override public boolean onSingleTapConfirmed(MotionEvent e){tap(e.getX());return true;}
                @Override public boolean onDoubleTap(MotionEvent e){setScale(scale>1.2f?1f:2f);return true;}});
        }
        /**
         * The list scales around the frame's centre, and the pan is re-clamped because the allowed
         * range depends on scale.
         */
        void setScale(float s){scale=Math.max(1f,Math.min(3.5f,s));View t=getChildAt(0);
            if(t!=null){t.setPivotX(getWidth()/2f);t.setPivotY(getHeight()/2f);t.setScaleX(scale);t.setScaleY(scale);clampPan(t,t.getTranslationX());}}
        /**
         * Allowed sideways offset is ±(scale-1) × width / 2; a 1000px frame at 2× allows ±500px.
         */
        void clampPan(View t,float x){float max=(scale-1f)*getWidth()/2f;t.setTranslationX(Math.max(-max,Math.min(max,x)));}
        @Override public boolean dispatchTouchEvent(MotionEvent e){
            sgd.onTouchEvent(e);gd.onTouchEvent(e);
            View t=getChildAt(0);
            switch(e.getActionMasked()){
                case MotionEvent.ACTION_DOWN:multi=false;lastX=e.getX();break;
            }
            // On the first multi-touch event the list gets one ACTION_CANCEL so it stops
            // scrolling, and the gesture is consumed here.
            if(e.getPointerCount()>1||sgd.isInProgress()){
                if(!multi){multi=true;MotionEvent cancel=MotionEvent.obtain(e);cancel.setAction(MotionEvent.ACTION_CANCEL);super.dispatchTouchEvent(cancel);cancel.recycle();}
                return true;
            }
            // multi stays true until the next ACTION_DOWN, so the single-finger tail of a pinch
            // never reaches the list.
            if(multi)return true;
            // While zoomed, horizontal movement pans the frame's child, and the event still
            // reaches the list for vertical scrolling.
            if(e.getActionMasked()==MotionEvent.ACTION_MOVE&&scale>1f&&t!=null){clampPan(t,t.getTranslationX()+(e.getX()-lastX));}
            lastX=e.getX();
            return super.dispatchTouchEvent(e);
        }
    }
}
