package app.ixvovia.next;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.WeakHashMap;

// Retenção de bitmaps da Home por carregador. Sob pressão de memória recua
// para um LRU reduzido e descarta os pins até a próxima geração ou perfil.
public final class BoundedRetention{
    /**
     * Keyed weakly by loader, so an entry goes away once its loader is no longer strongly
     * reachable. close() removes it sooner.
     */
    static final WeakHashMap<PosterLoader,State> states=new WeakHashMap<>();

    // Fração do heap limitada entre 16 MiB e 64 MiB.
    public static int budget(){
        return budget(Runtime.getRuntime().maxMemory(),5);
    }
    static int budget(long max,int posters){
        // With a 256 MiB heap and divisor 5 this gives 51.2 MiB. With 512 MiB it gives 102.4 MiB,
        // capped to 64 MiB. With 64 MiB it gives 12.8 MiB, raised to 16 MiB. The result never
        // exceeds 64 MiB, so the int cast cannot overflow.
        return (int)Math.max(16L<<20,Math.min(64L<<20,max/posters));
    }
    /**
     * Every caller goes through here. A generation or profile change is therefore applied on the
     * next access, not at the moment it happens.
     */
    static State state(PosterLoader loader){
        State state=states.get(loader);
        if(state==null){
            state=new State();
            states.put(loader,state);
        }
        // An owner that is not a MainActivity maps to a null profile. Objects.equals treats two
        // nulls as the same profile.
        String profile=loader.owner instanceof MainActivity
                ?((MainActivity)loader.owner).profileId:null;
        // Limpa tudo herdado de outra geração do carregador ou de outro perfil.
        if(state.epoch!=loader.epoch||!Objects.equals(state.profile,profile)){
            state.pins.clear();
            state.bytes=0;
            state.fallback=false;
            state.epoch=loader.epoch;
            state.profile=profile;
        }
        return state;
    }
    // Pressão quando o heap usado chega a 70% do máximo ou o sistema indica
    // memória baixa.
    static boolean pressure(MainActivity activity){
        try{
            Runtime runtime=Runtime.getRuntime();
            long used=runtime.totalMemory()-runtime.freeMemory();
            // Computed in long arithmetic. A 256 MiB maximum signals pressure at about 179 MiB
            // used.
            if(used>=runtime.maxMemory()*7/10)return true;
            ActivityManager manager=(ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            if(manager==null)return false;
            ActivityManager.MemoryInfo info=new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            return info.lowMemory;
        }catch(RuntimeException ignored){return false;}
    }
    static void check(MainActivity activity){
        if(activity==null||activity.posters==null||activity.posters.closed)return;
        State state=state(activity.posters);
        // Depois do recuo não sonda novamente.
        if(state.fallback)return;
        long now=SystemClock.uptimeMillis();
        // Sonda no máximo a cada 2 s.
        if(now-state.checked<2000)return;
        state.checked=now;
        if(pressure(activity))fallback(activity,false);
    }
    // Sob recuo limita a 8 linhas; caso contrário, sem limite.
    public static int rows(MainActivity activity){
        // A missing or closed loader gets the reduced limit of 8.
        if(activity==null||activity.posters==null||activity.posters.closed)return 8;
        check(activity);
        return state(activity.posters).fallback?8:Integer.MAX_VALUE;
    }
    // Conteúdo opcional só é mostrado fora do recuo.
    public static boolean optional(MainActivity activity){
        check(activity);
        return activity!=null&&activity.posters!=null&&!activity.posters.closed
                &&!state(activity.posters).fallback;
    }
    // Níveis a partir de 5, exceto 20 (UI oculta), recuam; a partir de 15
    // também esvaziam o LRU.
    public static void trim(MainActivity activity,int level){
        // Level 20 is excluded before the >= 15 test. Levels 40, 60 and 80 still fall back and
        // also empty the LRU.
        if(level<5||level==20)return;
        fallback(activity,level>=15);
    }
    public static void background(MainActivity activity){}
    public static void low(MainActivity activity){fallback(activity,true);}
    // Linha visível no scroller não é descartada.
    static boolean protectedRow(MainActivity activity,String key){
        LinearLayout row=activity.feedViews.get(key);
        if(row==null||!row.isAttachedToWindow()||activity.homeScroll==null)
            return activity.visibleFeed.contains(key); // Sem layout medido: usa visibleFeed.
        int[] rowAt=new int[2],scrollAt=new int[2];
        activity.homeScroll.getLocationOnScreen(scrollAt);
        row.getLocationOnScreen(rowAt);
        // A row counts as visible if any part of it overlaps vertically. For a scroller at y=100
        // with height 800, that means top < 900 and bottom > 100.
        return rowAt[1]<scrollAt[1]+activity.homeScroll.getHeight()
                &&rowAt[1]+row.getHeight()>scrollAt[1];
    }
    /**
     * The flag is set and the pins are dropped before any view work. From here on pin() returns
     * early and lookup() skips the pins.
     */
    static void fallback(MainActivity activity,boolean clearAll){
        if(activity==null||activity.posters==null||activity.posters.closed)return;
        PosterLoader posters=activity.posters;
        State state=state(posters);
        // O recuo persiste até a próxima geração do carregador ou troca de perfil.
        state.fallback=true;
        state.pins.clear();
        state.bytes=0;
        // Cancela a carga pendente de linhas próximas.
        NearbyRow.Pending nearby=NearbyRow.pending.remove(activity);
        if(nearby!=null)nearby.cancel();
        // Divisor 6 instead of 5. A 300 MiB heap gives 50 MiB rather than 60 MiB, and the same 16
        // to 64 MiB clamp applies.
        int reduced=budget(Runtime.getRuntime().maxMemory(),6);
        posters.memory.resize(reduced);
        if(clearAll)posters.memory.evictAll();

        // Acima de 8 grades retidas, troca as que estão fora da tela pelo esqueleto.
        Iterator<String> iterator=activity.retainedRows.iterator();
        // The loop stops once 8 or fewer remain. Visible rows are skipped and kept, so more than 8
        // can stay when many are on screen.
        while(iterator.hasNext()&&activity.retainedRows.size()>8){
            String key=iterator.next();
            if(protectedRow(activity,key))continue;
            LinearLayout row=activity.feedViews.get(key);
            if(row!=null){
                row.removeAllViews();
                row.addView(activity.homeSkeleton());
            }
            iterator.remove();
        }

        // Solta as imagens desanexadas ou fora da área visível do scroller.
        int[] imageAt=new int[2];
        int[] scrollAt=new int[2];
        if(activity.homeScroll!=null)activity.homeScroll.getLocationOnScreen(scrollAt);
        // Iterates over a copy of the keys, so changes to posters.urls made while drawables are
        // cleared cannot disturb the loop.
        for(ImageView view:new ArrayList<>(posters.urls.keySet())){
            if(!view.isAttachedToWindow()){
                view.setImageDrawable(null);
                continue;
            }
            view.getLocationOnScreen(imageAt);
            // Without a scroller, every attached image is released as well.
            if(activity.homeScroll!=null&&(imageAt[1]+view.getHeight()>scrollAt[1]
                    &&imageAt[1]<scrollAt[1]+activity.homeScroll.getHeight()))continue;
            view.setImageDrawable(null);
        }
    }
    // Apenas a Home real, sem página aberta.
    static boolean home(PosterLoader posters){
        return posters!=null&&!posters.closed&&posters.owner instanceof MainActivity
                &&!((MainActivity)posters.owner).destroyed
                &&!((MainActivity)posters.owner).isFinishing()
                &&"Home".equals(((MainActivity)posters.owner).tab)
                &&"".equals(((MainActivity)posters.owner).page);
    }
    // Teto dos pins: 128 MiB ou um terço do heap, o que for menor.
    static long pinBudget(){
        // A 256 MiB heap gives about 85 MiB. From a 384 MiB heap upward the 128 MiB cap applies.
        return Math.min((long)128<<20,Runtime.getRuntime().maxMemory()/3);
    }
    public static void pin(PosterLoader posters,String key,Bitmap bitmap){
        if(!home(posters)||key==null||bitmap==null||bitmap.isRecycled())return;
        MainActivity activity=(MainActivity)posters.owner;
        check(activity);
        State state=state(posters);
        if(state.fallback)return;
        Bitmap current=state.pins.get(key);
        // Replacing a key counts only the difference. With 8 MiB pinned, a 3 MiB bitmap replacing
        // a 2 MiB one gives 9 MiB.
        long total=state.bytes+bitmap.getByteCount()-
                (current==null?0:current.getByteCount());
        // Acima do teto recua em vez de fixar.
        if(total>pinBudget()){
            fallback(activity,false);
            return;
        }
        state.pins.put(key,bitmap);
        state.bytes=total;
    }
    public static Bitmap lookup(PosterLoader posters,String key){
        Bitmap result=posters.memory.get(key);
        if(result!=null&&result.isRecycled())result=null;
        // Sem entrada no LRU, a Home recorre aos pins.
        if(result==null&&home(posters)){
            check((MainActivity)posters.owner);
            State state=state(posters);
            if(!state.fallback){
                result=state.pins.get(key);
                if(result!=null&&result.isRecycled())result=null;
            }
        }
        // A bitmap found in the LRU is pinned too, so it stays reachable after LRU eviction. pin()
        // ignores a null result.
        pin(posters,key,result);
        return result;
    }
    // Indica se a imagem exibida ainda é a fixada ou a do LRU.
    public static boolean keep(PosterLoader posters,ImageView image){
        if(!home(posters))return false;
        check((MainActivity)posters.owner);
        if(!(image.getDrawable() instanceof BitmapDrawable))return false;
        String key=posters.urls.get(image);
        if(key==null)return false;
        Bitmap bitmap=((BitmapDrawable)image.getDrawable()).getBitmap();
        if(bitmap==null||bitmap.isRecycled())return false;
        State state=state(posters);
        // Pins count only outside fallback. Both checks compare by identity, not content.
        if(!state.fallback&&state.pins.get(key)==bitmap)return true;
        return posters.memory.snapshot().get(key)==bitmap;
    }
    /**
     * Only pins and their byte count are reset; fallback, epoch and profile are kept.
     */
    public static void clear(PosterLoader posters){
        State state=states.get(posters);
        if(state!=null){
            state.pins.clear();
            state.bytes=0;
        }
    }
    /**
     * Drops the whole state, so a later state() call starts with fallback off.
     */
    public static void close(PosterLoader posters){states.remove(posters);}
    static final class State{
        final LinkedHashMap<String,Bitmap>pins=new LinkedHashMap<>();
        boolean fallback;
        long checked=-2000;
        int epoch;
        String profile;
        long bytes;
    }
}
