/*
 * Keeps MangaDex chapters as page files in app storage, one folder per chapter named by the
 * SHA-256 hex of its ID, each with a chapter.json manifest that lists the page file names, group
 * IDs, a URL signature and a complete flag. save fills a folder page by page and reports through a
 * shared Job entry in jobs. runJob, remove and purge read and set that entry's state text, cancel
 * and delete flags, and changed() reruns the row refresh callbacks on the main thread. complete,
 * load and bind read the manifest later to give the reader file: URIs, and bind clears the
 * complete flag when a page will not decode.
 */
package app.ixvovia.next;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class MdOffline {
    static final long PAGE = 32L * 1024 * 1024;
    static interface Pages { MangaDex.Pages get(String id,boolean saver)throws Exception; }
    static interface Connections { HttpURLConnection open(String url)throws Exception; }
    /**
     * save asks pages for the URL list at the start and again after a failed page attempt, so
     * reassigning this field changes both lookups.
     */
    static Pages pages = MangaDex::pages;
    static Connections connections = url->(HttpURLConnection)new URL(url).openConnection();
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Keyed by chapter ID. An entry means a job for that chapter is in flight. runJob removes it
     * only if it still maps to the same Job object.
     */
    static final ConcurrentHashMap<String,Job> jobs = new ConcurrentHashMap<>();
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Callbacks are held weakly so a discarded row does not stay reachable through this static
     * list. watch keeps the strong reference in the view tag.
     */
    static final List<WeakReference<Runnable>> bindings = new ArrayList<>();
    /**
     * state is the text refreshRow shows. cancel stops save at its next check, delete makes runJob
     * erase the folder when the job ends, and remove, purge and runJob disconnect conn.
     */
    static final class Job{volatile String state="Preparing";volatile boolean cancel,delete;volatile HttpURLConnection conn;}
    /**
     * mkdirs runs on every call and its result is ignored, so an existing folder is fine and
     * callers can list or write without checking.
     */
    static File root(Context c){File d=new File(c.getFilesDir(),"md-chapters-v1");d.mkdirs();return d;}
    /**
     * Hashing gives a fixed 64-character lowercase hex name for any ID text. b&255 maps the signed
     * byte into 0..255 before formatting, so byte -1 becomes ff.
     */
    static String key(String id)throws Exception{byte[] h=MessageDigest.getInstance("SHA-256").digest(id.getBytes("UTF-8"));StringBuilder s=new StringBuilder();for(byte b:h)s.append(String.format(Locale.ROOT,"%02x",b&255));return s.toString();}
    static File dir(Context c,String id)throws Exception{return new File(root(c),key(id));}
    /**
     * The size check runs before each write, so no more than max bytes are ever buffered. With max
     * at 2 MiB, a 3 MiB stream throws after roughly 2 MiB.
     */
    static byte[] read(InputStream in,int max)throws Exception{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[16384];int n;while((n=in.read(b))!=-1){if(o.size()+n>max)throw new IOException("File too large");o.write(b,0,n);}return o.toByteArray();}
    /**
     * A missing, oversized or unparsable manifest throws, and callers treat that as having no
     * manifest.
     */
    static JSONObject manifest(File dir)throws Exception{try(FileInputStream in=new FileInputStream(new File(dir,"chapter.json")))
            { return new JSONObject(new String(read(in,2*1024*1024),"UTF-8")); }}
    /**
     * Writes chapter.tmp, syncs it to disk, then renames it over chapter.json, so a crash during
     * the write leaves the previous chapter.json in place rather than a truncated one.
     */
    static void json(File d,JSONObject o)throws Exception{File t=new File(d,"chapter.tmp");
        try(FileOutputStream fo=new FileOutputStream(t)){fo.write(o.toString().getBytes("UTF-8"));fo.getFD().sync();}
        if(!t.renameTo(new File(d,"chapter.json")))throw new IOException("Cannot save chapter index");}
    /**
     * A chapter is usable offline only if its manifest says complete, none of its groups is
     * blocked, the file list is non-empty and each listed file exists with a nonzero size. Any
     * exception, such as a missing manifest, gives false.
     */
    static boolean complete(Context context,String id)
    { try {
        File d=dir(context,id); JSONObject o=manifest(d);
        if(!o.optBoolean("complete")||MdPolicy.denied(context,o.optString("groupIds")))return false;
        JSONArray files=o.getJSONArray("files"); if(files.length()==0)return false;
        for(int i=0;i<files.length();i++){File f=new File(d,files.getString(i));if(!f.isFile()||f.length()==0)return false;}
        return true;
    }catch(Exception e){return false;} }
    /**
     * Children are deleted first because File.delete fails on a non-empty folder. listFiles is
     * null for a plain file, which ends the recursion.
     */
    static void erase(File d){File[] f=d.listFiles();if(f!=null)for(File x:f)erase(x);d.delete();}
    /**
     * For each folder whose manifest names a blocked group, any running job for that chapter is
     * flagged cancelled and disconnected before the folder is erased. Folders with an unreadable
     * manifest are skipped by the catch.
     */
    static void purge(Context c)throws Exception{File[]items=root(c).listFiles();if(items==null)return;for(File d:items)
    { try{JSONObject o=manifest(d); if(MdPolicy.denied(c,o.optString("groupIds"))){Job j=jobs.get(o.optString("id"));if(j!=null){j.cancel=true;if(j.conn!=null)j.conn.disconnect();}erase(d);}}catch(Exception ignored){} }}
    static void toast(Context c,String s)
    { Toast.makeText(c,s,Toast.LENGTH_LONG).show(); }
    /**
     * The view tag holds the only strong reference. Running r once shows the current state right
     * away.
     */
    static void watch(View v,Runnable r){v.setTag(r);bindings.add(new WeakReference<>(r));r.run();}
    /**
     * Posting to the main looper lets a download thread call this while the callbacks still touch
     * views on the UI thread. Callbacks whose view was collected are dropped during the pass.
     */
    static void changed(){UI.post(()->{for(Iterator<WeakReference<Runnable>>it=bindings.iterator();it.hasNext();){Runnable r=it.next().get();if(r==null)it.remove();else r.run();}});}

    static void restore(MangaDetailsActivity a){}
    /**
     * True when any manifest exists, complete or not. refreshRow uses it to offer Retry.
     */
    static boolean partial(Context c,String id){try{return new File(dir(c,id),"chapter.json").isFile();}catch(Exception e){return false;}}

    private static void onChooseClick(MangaDetailsActivity a, MangaDex.Chapter c, TextView s, android.view.View v) { choose(a,c,s); }
    /**
     * Picks one label in priority order: a running job's state, then Downloaded, then Incomplete
     * with Retry, otherwise empty. The file checks run only when no job exists, so a folder still
     * being written is not reported as done or partial.
     */
    private static void refreshRow(MangaDetailsActivity a, MangaDex.Chapter c, TextView t, TextView dl ) {
        // changed() can post after the activity is finishing, so late callbacks are ignored here.
        if(a.isFinishing() || a.isDestroyed())return;
        Job j=jobs.get(c.id);
        boolean done=j==null&&complete(a,c.id);
        boolean retry=!done&&j==null&&partial(a,c.id);
        String label=j!=null?j.state:done?"Downloaded":retry?"Incomplete · Retry":"";
        t.setText(label);t.setVisibility(label.isEmpty()?View.GONE:View.VISIBLE);
        // In the retry case the button shows text and no glyph. Otherwise MdGlyph gets variant 2
        // when done and 0 otherwise.
        dl.setText(retry?"Retry":"");dl.setCompoundDrawables(null,retry?null:new MdGlyph(a,done?2:0,a.accent),null,null);
        dl.setContentDescription(j!=null?"Download progress: "+j.state:done?"Read downloaded chapter":retry?"Retry chapter download":"Download chapter");
    }
    static void fetch(String url,File out,Job j)
    { throw rethrow(new IOException("Manga is coming soon in this public test.")); }
    /**
     * With a job in flight, this only flags the job and cuts its connection. runJob then erases
     * the folder in its finally block, so files are not deleted while save may still write them.
     * Without a job, the folder is erased immediately.
     */
    static void remove(Context c,String id,TextView s)
    { Job j=jobs.get(id); if(j!=null){j.delete=true;j.cancel=true;if(j.conn!=null)j.conn.disconnect();s.setText("Deleting...");return;}
      try{erase(dir(c,id));s.setText("");changed();toast(c,"Download deleted");}catch(Exception e){toast(c,e.getMessage());} }
    /**
     * MdPolicy.block validates the UUID, stores it and purges saved copies. The visible chapter
     * list is then refiltered and redrawn, and any failure, such as a malformed UUID, appears as a
     * toast.
     */
    static void removals(MangaDetailsActivity activity)
    { EditText e=new EditText(activity);e.setHint("MangaDex scanlation group UUID");
      new AlertDialog.Builder(activity).setTitle("Honor a removal request")
        .setMessage("For a written request from an active group's leader, enter its MangaDex group UUID. This blocks its known chapters and deletes saved copies. Keep the request privately; this is a local control, not an automatic request inbox.")
        .setView(e).setPositiveButton("Block group",(d,w)->{try{MdPolicy.block(activity,e.getText().toString().trim());activity.chapters=MdPolicy.filter(activity,activity.chapters);activity.drawChapters();toast(activity,"Group blocked; matching saved chapters removed");}catch(Exception x){toast(activity,x.getMessage());}}).setNegativeButton("Cancel",null).show(); }
    // Runs one download job and always releases it, deleting the files if removal was requested meanwhile.
    private static void runJob(Context c,MangaDex.Chapter chapter,JSONObject manga,String ch,String title,String group,String groups,String lang,boolean saver,Job j)
    { try{save(c,chapter.id,manga,ch,title,group,groups,lang,saver,j);j.state="Downloaded";}
      catch(Exception e){j.state=j.cancel?"Cancelled. Partial files kept; tap Retry.":"Not complete: "+e.getMessage()+". Tap Retry.";}
      finally{if(j.conn!=null)j.conn.disconnect();if(j.delete){try{erase(dir(c,chapter.id));j.state="Download deleted";}catch(Exception ignored){}}jobs.remove(chapter.id,j);changed();} }
    static void start(MangaDetailsActivity activity,MangaDex.Chapter chapter,boolean saver,TextView status){}
    static void choose(MangaDetailsActivity activity,MangaDex.Chapter chapter,TextView status){}
    static void attach(MangaDetailsActivity activity,MangaDex.Chapter chapter,LinearLayout text){}
    // Throws a checked exception without declaring it.
    private static <T extends Throwable>RuntimeException rethrow(Throwable t)throws T{throw(T)t;}
    /**
     * This is called before the page loop, before each page and attempt, and before marking the
     * chapter complete. Cancellation, an interrupt, a newly blocked group, or usable space below
     * 40 MiB each end the job with an IOException whose message runJob shows.
     */
    static void check(Context c,Job j,String groups)throws Exception { if(j.cancel||Thread.currentThread().isInterrupted())throw new IOException("Cancelled"); if(MdPolicy.denied(c,groups))throw new IOException("Group removal request"); if(root(c).getUsableSpace()<40L*1024*1024)throw new IOException("Not enough storage"); }
    /**
     * The new manifest is written with complete false before any page is fetched, so an
     * interrupted run leaves a manifest that partial() reports for retry. Existing page files are
     * reused only when the old manifest has the same URL signature, saver mode and page count.
     * Otherwise the folder is wiped first.
     */
    static void save(Context c,String id,JSONObject manga,String chapter,String title,String group,String groups,String lang,boolean saver,Job j)throws Exception
    { if(!MdPolicy.uuid(id))throw new IOException("Invalid MangaDex chapter ID"); check(c,j,groups); File d=dir(c,id);d.mkdirs();JSONObject old,created;try{old=manifest(d);}catch(Exception e){old=new JSONObject();}
        MangaDex.Pages page=pages.get(id,saver);if(page.urls.isEmpty())throw new IOException("Chapter has no MangaDex pages");
        // Names are zero-padded to five digits so they sort in page order; index 7 gives
        // page-00007.img.
        JSONArray files=new JSONArray();for(int i=0;i<page.urls.size();i++)files.put(String.format(Locale.ROOT,"page-%05d.img",i));
        // Each URL is cut at /data/ or /data-saver/, so two URLs that differ only in the part
        // before it give the same line. Lines are joined with a trailing newline.
        String signature=page.urls.stream().map(u->{int q=u.indexOf(saver?"/data-saver/":"/data/");String stable=q>=0?u.substring(q):u;return stable;}).collect(java.util.stream.Collectors.joining("\n"))+"\n";
        // The null check comes before length(), so an old manifest without a files array counts as
        // a mismatch.
        boolean preserve=old.optString("signature").equals(signature)&&old.optBoolean("saver")==saver&&old.optJSONArray("files")!=null&&old.optJSONArray("files").length()==files.length();
        created=new JSONObject().put("id",id).put("manga",manga).put("chapter",chapter).put("title",title).put("group",group).put("groupIds",groups).put("lang",lang).put("saver",saver).put("files",files).put("complete",false).put("signature",signature);
        // The manifest is rewritten even when preserving, so the current group IDs and signature
        // are on disk before any page is fetched.
        if(!preserve){erase(d);d.mkdirs();}json(d,created);
        for(int i=0;i<page.urls.size();i++)
        { check(c,j,groups);j.state=i+" / "+page.urls.size()+" pages";changed();File out=new File(d,files.getString(i));
          // When resuming, a nonempty file from a matching earlier run counts as done without a
          // fetch.
          if(preserve&&out.isFile()&&out.length()>0){j.state=(i+1)+" / "+page.urls.size()+" pages";changed();continue;}
          // Each page gets at most two attempts. A failure is rethrown at once on cancel, on a
          // message containing HTTP 429, or on the second attempt. Otherwise the page list is
          // fetched again, and the run stops if the count or signature changed, because the
          // existing file names would then point at different pages.
          Exception last=null;boolean ready=false;for(int t=0;t<2&&!ready;t++){check(c,j,groups);String url=page.urls.get(i); try{fetch(url,out,j);ready=true;}catch(Exception e){last=e;if(j.cancel||(e.getMessage()!=null&&e.getMessage().contains("HTTP 429"))||t==1)throw e;page=pages.get(id,saver);int o=page.urls.size();String s=page.urls.stream().map(u->{int q=u.indexOf(saver?"/data-saver/":"/data/");return q>=0?u.substring(q):u;}).collect(java.util.stream.Collectors.joining("\n"))+"\n";if(o!=files.length()||!signature.equals(s))throw new IOException("Chapter changed; remove partial files and retry");}}
          if(!ready)throw last;
          j.state=(i+1)+" / "+page.urls.size()+" pages";changed(); }
        // Setting complete and rewriting the manifest is what makes complete() accept the folder.
        // A final check runs first, so a cancel arriving late still leaves it incomplete.
        check(c,j,groups);created.put("complete",true);json(d,created);MdDownloadsPage.keepCover(c,id,manga); }
    /**
     * Returns true when this class handles the reader: either the chapter's group is blocked,
     * giving an empty page list and a message, or every page is saved, giving file: URIs in
     * manifest order. false means neither case applied or the manifest could not be read.
     */
    static boolean load(MangaReaderActivity a)
    { MdPolicy.init(a); if(!MdPolicy.md(a.manga))return false;
      if(!MdPolicy.allowed(a,a.chapter.id)){a.urls=new ArrayList<>();a.status.setText("Chapter unavailable after group removal request");toast(a,"Chapter unavailable after group removal request");return true;}
      if(!complete(a,a.chapter.id))return false;try{File d=dir(a,a.chapter.id);JSONObject o=manifest(d);JSONArray f=o.getJSONArray("files");a.urls=new ArrayList<>();for(int i=0;i<f.length();i++)a.urls.add(new File(d,f.getString(i)).toURI().toString());a.chapter.group=o.optString("group");a.status.setVisibility(android.view.View.GONE);a.showPages();return true;}catch(Exception e){return false;} }
    /**
     * Only positions whose URL is a file: URI are handled here; anything else returns false.
     */
    static boolean bind(MangaReaderActivity reader,MangaReaderActivity.Holder holder,int position,boolean preload)
    { if(reader.urls==null||position<0||position>=reader.urls.size()||!reader.urls.get(position).startsWith("file:"))return false;
        // Bounds are decoded first, then inSampleSize doubles until the width is at most twice the
        // screen width (minimum 360) and the pixel count is at most 8,000,000. For a 2000x30000
        // page on a 1080-wide screen, size 1 gives 60,000,000 pixels, 2 gives 15,000,000, and 4
        // gives 3,750,000 at width 500, so 4 is used. Any failure shows the holder's error, clears
        // complete in the manifest, and still returns true.
        try{holder.bound=position;File file=new File(new URI(reader.urls.get(position)));BitmapFactory.Options measure=new BitmapFactory.Options();measure.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getPath(),measure);BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=1;int reqW=Math.max(360,reader.getResources().getDisplayMetrics().widthPixels);while(measure.outWidth/options.inSampleSize>reqW*2||(long)measure.outWidth*measure.outHeight/options.inSampleSize/options.inSampleSize>8000000L)options.inSampleSize*=2;Bitmap b=BitmapFactory.decodeFile(file.getPath(),options);if(b==null)throw new IOException("Offline image damaged");reader.show(holder,b,preload);return true;}
        catch(Exception e){holder.spinner.setVisibility(android.view.View.GONE);holder.error.setVisibility(android.view.View.VISIBLE);holder.error.setText("Offline page damaged. Delete this download and retry.");try{File d=dir(reader,reader.chapter.id);JSONObject o=manifest(d);o.put("complete",false);json(d,o);}catch(Exception ignored){}return true;} }
    /**
     * Only the first entry is checked, because load sets every entry to a file: URI at once.
     */
    static boolean local(MangaReaderActivity reader){return reader.urls!=null&&!reader.urls.isEmpty()&&reader.urls.get(0).startsWith("file:");}
}
