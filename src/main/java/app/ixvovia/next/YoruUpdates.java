/*
 * Looks for a newer build by fetching a small JSON release description, either on a daily schedule
 * or when the user asks, and offers to open its download link in a browser. resume and the
 * settings row both lead into check, which runs readMetadata and parse on a background thread and
 * posts the outcome back to the main thread, where show builds the dialog. The busy flag and the
 * preference keys lastAttempt, laterVersion and laterAt are the state shared between these steps.
 */
package app.ixvovia.next;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class YoruUpdates {
    static final String PACKAGE = "app.ixvovia.next.publicpreview";
    static final String HOST = "downloads.example";
    static final String ENDPOINT = "https://" + HOST + "/latest.json";
    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * True while a check is in flight; the main-thread result handler clears it, as does the early
     * return in check.
     */
    static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Main-thread handler used for the delayed automatic check and for delivering background
     * results to the UI.
     */
    static final Handler main = new Handler(Looper.getMainLooper());
    static SharedPreferences prefs(Context c){return c.getSharedPreferences("yoru_updates",0);}

    /**
     * A check or dialog proceeds only while the activity is usable, not showing the profile
     * picker, and has a profile and a content container.
     */
    static boolean alive(MainActivity a){return a!=null&&!a.isFinishing()&&!a.isDestroyed()&&!a.pendingProfilePicker&&a.profileId!=null&&a.content!=null;}
    /**
     * Due when nothing was recorded, when the clock is earlier than the stored time, or when a
     * full day has passed; e.g. now-last of 23 hours is not due, 24 hours is.
     */
    static boolean due(long now,long last){return last<=0||now<last||(now-last)>=DAY;}

    static void resume(MainActivity a){
        // Automatic checks run only for the expected package name and only once the daily interval
        // has passed since the last attempt.
        if(!alive(a)||!PACKAGE.equals(a.getPackageName())||!due(System.currentTimeMillis(),prefs(a).getLong("lastAttempt",0)))return;
        WeakReference<MainActivity> ref=new WeakReference<>(a);
        // The weak reference keeps the delayed task from holding a finished activity, and liveness
        // is tested again after the 2.2 second wait.
        main.postDelayed(()->{MainActivity x=ref.get();if(alive(x))check(x,false);},2200);
    }

    static void settings(MainActivity a){
        if(a.content==null)return;
        // Adding the row is idempotent: if a child already carries the tag, nothing is added a
        // second time.
        for(int i=0;i<a.content.getChildCount();i++)if("yoru_update_check".equals(a.content.getChildAt(i).getTag()))return;
        LinearLayout row=a.panel();
        row.setOrientation(LinearLayout.VERTICAL);
        row.setTag("yoru_update_check");
        row.setPadding(dp(a,18),dp(a,16),dp(a,18),dp(a,16));
        row.addView(a.text("Check for updates",18,a.INK,true));
        TextView helper=a.text("See if a newer version is available",14,a.MUTED,false);
        helper.setPadding(0,dp(a,5),0,0);
        row.addView(helper);
        row.setContentDescription("Check for updates. See if a newer version is available");
        row.setFocusable(true);
        // Tapping the row starts a manual check, which reports every outcome to the user.
        row.setOnClickListener(v->check(a,true));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
        params.topMargin=dp(a,12); params.bottomMargin=dp(a,12);
        a.content.addView(row,params);
    }

    static long installed(Context c)throws Exception{
        PackageInfo info=c.getPackageManager().getPackageInfo(c.getPackageName(),0);
        // API 28 and later expose the full long version code; older devices use the int field.
        return Build.VERSION.SDK_INT>=28?info.getLongVersionCode():info.versionCode;
    }

    static Release parse(String raw,String expectedPackage)throws Exception{
        JSONObject o=new JSONObject(raw);
        // The document must declare schema 1, the main channel and a package name matching both
        // the running package and the constant.
        if(o.optInt("schemaVersion",0)!=1||!PACKAGE.equals(expectedPackage)||!expectedPackage.equals(o.optString("packageName"))||!"main".equals(o.optString("channel")))throw new IOException("Wrong update channel");
        Object codeValue=o.get("versionCode"),bytesValue=o.get("apkBytes");
        // Rejects string or other non-numeric values before the typed getters could coerce them.
        if(!(codeValue instanceof Number)||!(bytesValue instanceof Number))throw new IOException("Invalid version");
        long code=o.getLong("versionCode"),bytes=o.getLong("apkBytes");
        // Comparing the double with the long rejects fractions, e.g. 5.5 reads as long 5 but
        // double 5.5, so it fails; size must be 1 byte to 1 GiB.
        if(code<1||code>Integer.MAX_VALUE||bytes<1||bytes>1024L*1024*1024||o.getDouble("versionCode")!=code||o.getDouble("apkBytes")!=bytes)throw new IOException("Invalid release");
        String version=o.getString("versionName").trim(),url=o.getString("apkUrl"),hash=o.getString("sha256");
        URI uri=new URI(url);
        // The download link must be plain https on the fixed host, with no credentials, port,
        // query or fragment, and a single-segment .apk path; the hash must be 64 lowercase hex
        // digits.
        if(!"https".equals(uri.getScheme())||!HOST.equals(uri.getHost())||uri.getUserInfo()!=null||uri.getPort()!=-1||uri.getFragment()!=null||uri.getQuery()!=null||uri.getPath()==null||!uri.getPath().matches("/[A-Za-z0-9._-]+\\.apk")||!hash.matches("[0-9a-f]{64}")||version.length()<1||version.length()>80)throw new IOException("Invalid download details");
        StringBuilder notes=new StringBuilder();
        JSONArray arr=o.optJSONArray("releaseNotes");
        // At most eight notes are taken, each trimmed and cut to 240 characters; blank entries are
        // dropped and the rest joined as bullets.
        if(arr!=null)for(int i=0;i<Math.min(8,arr.length());i++){
            String line=arr.optString(i,"").trim();
            if(line.length()>240)line=line.substring(0,240);
            if(!line.isEmpty()){if(notes.length()>0)notes.append("\n\n");notes.append("• ").append(line);}
        }
        if(notes.length()==0)notes.append("A newer Yoru version is available.");
        return new Release(code,bytes,version,url,hash,notes.toString());
    }

    static String readMetadata()throws Exception{
        HttpURLConnection link=(HttpURLConnection)new URL(ENDPOINT).openConnection();
        // Redirects are not followed, so any response other than 200 from the endpoint itself
        // counts as failure.
        link.setConnectTimeout(10000); link.setReadTimeout(12000); link.setInstanceFollowRedirects(false);
        link.setRequestProperty("Accept","application/json"); link.setRequestProperty("Cache-Control","no-cache");
        try{
            if(link.getResponseCode()!=200)throw new IOException("Update server unavailable");
            try(InputStream in=link.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){
                byte[] buffer=new byte[2048]; int read;
                // The size cap is checked before writing, so a body of exactly 32768 bytes is
                // accepted and one byte more throws.
                while((read=in.read(buffer))!=-1){if(out.size()+read>32768)throw new IOException("Update details too large");out.write(buffer,0,read);}
                return out.toString("UTF-8");
            }
        }finally{link.disconnect();}
    }

    /**
     * Manual checks report every outcome; automatic ones stay silent unless a dialog is due.
     */
    static void check(MainActivity source,boolean manual){
        if(!alive(source))return;
        // Only one check runs at a time; a second caller either gets a toast or returns silently.
        if(!busy.compareAndSet(false,true)){if(manual)Toast.makeText(source,"An update check is already running",Toast.LENGTH_SHORT).show();return;}
        // Re-tests the interval after taking the flag, so a check that became stale while waiting
        // releases it and stops.
        if(!manual&&!due(System.currentTimeMillis(),prefs(source).getLong("lastAttempt",0))){busy.set(false);return;}
        // The attempt is stamped before the network call, so a failed automatic check also waits a
        // full day.
        prefs(source).edit().putLong("lastAttempt",System.currentTimeMillis()).apply();
        if(manual)Toast.makeText(source,"Checking for updates…",Toast.LENGTH_SHORT).show();
        WeakReference<MainActivity> ref=new WeakReference<>(source); Context app=source.getApplicationContext();
        new Thread(()->{
            Release release=null; long code=-1; String problem=null;
            // Any failure in reading the version, fetching or parsing collapses into one
            // user-facing message.
            try{code=installed(app);release=parse(readMetadata(),app.getPackageName());}catch(Exception e){problem="Couldn't check for updates. Check your connection and try again.";}
            // Effectively final copies for the main-thread lambda; found is null only when error
            // is set.
            Release found=release; long current=code; String error=problem;
            main.post(()->{
                // The flag is cleared before the liveness test, so a destroyed activity cannot
                // leave it stuck.
                busy.set(false); MainActivity a=ref.get(); if(!alive(a))return;
                if(error!=null){if(manual)message(a,"Update check unavailable",error);return;}
                if(found.code<=current){if(manual)message(a,"You're up to date","No newer version is available for this Yoru build.");return;}
                // An automatic check stays quiet when this same version was dismissed less than a
                // day ago; manual checks always show it.
                if(!manual&&prefs(a).getLong("laterVersion",0)==found.code&&!due(System.currentTimeMillis(),prefs(a).getLong("laterAt",0)))return;
                show(a,found);
            });
        },"Yoru-update-check").start();
    }
    static void message(MainActivity a,String title,String body){if(alive(a))new AlertDialog.Builder(a).setTitle(title).setMessage(body).setPositiveButton("OK",null).show();}

    /**
     * Converts dp to pixels with rounding, e.g. 18 at density 2.75 gives 49.5, rounded to 50.
     */
    static int dp(Context c,int v){return Math.round(v*c.getResources().getDisplayMetrics().density);}
    static TextView label(Context c,String s,int size,int color,boolean bold){TextView t=new TextView(c);t.setText(s);t.setTextSize(size);t.setTextColor(color);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    static GradientDrawable shape(Context c,int fill,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(c,radius));if(stroke!=0)d.setStroke(dp(c,1),stroke);return d;}
    /**
     * The "Later" label gets the glass background regardless of fill; other actions get a rounded
     * shape in the fill color.
     */
    static TextView action(MainActivity a,String text,int fill,int textColor){TextView t=a.text(text,16,textColor,true);t.setGravity(Gravity.CENTER);t.setPadding(dp(a,8),dp(a,14),dp(a,8),dp(a,14));t.setMinHeight(dp(a,48));t.setBackground(text.equals("Later")?a.glass():shape(a,fill,0,32));t.setFocusable(true);return t;}
    // Picks black or white text from the relative luminance of the given color.
    static int contrast(int c){double l=0;for(int i=0;i<3;i++){double ch=((c>>(16-8*i))&255)/255.0;ch=ch<=.04045?ch/12.92:Math.pow((ch+.055)/1.055,2.4);l+=ch*(i==0?.2126:i==1?.7152:.0722);}return l>.179?Color.BLACK:Color.WHITE;}

    static AlertDialog show(MainActivity a,Release r){
        if(!alive(a))return null;
        LinearLayout body=a.panel();body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(a,20),dp(a,24),dp(a,20),dp(a,24));body.setBackground(a.glass());

        LinearLayout header=new LinearLayout(a);header.setGravity(Gravity.CENTER_VERTICAL);
        // Forces full opacity on the accent, e.g. 0x80AABBCC becomes 0xFFAABBCC; contrast reads
        // only the color bits.
        int lavish=0xFF000000|(a.LAV&0xFFFFFF); TextView icon=a.text("↑",26,contrast(a.LAV),true);icon.setGravity(Gravity.CENTER);icon.setBackground(shape(a,lavish,0,14));
        header.addView(icon,new LinearLayout.LayoutParams(dp(a,44),dp(a,44)));
        LinearLayout texts=new LinearLayout(a);texts.setOrientation(LinearLayout.VERTICAL);texts.setPadding(dp(a,14),0,0,0);
        texts.addView(a.text("Update available",22,a.INK,true));
        TextView ver=a.text("Version "+r.version,14,a.MUTED,false);ver.setPadding(0,dp(a,5),0,0);texts.addView(ver);
        header.addView(texts,new LinearLayout.LayoutParams(0,-2,1));body.addView(header);

        TextView whatLabel=a.text("What's new",18,a.INK,true);whatLabel.setPadding(0,dp(a,26),0,dp(a,14));body.addView(whatLabel);
        TextView notes=a.text(r.notes,16,a.INK,false);notes.setLineSpacing(dp(a,3),1);body.addView(notes);
        TextView footer=a.text("Install is your choice.",14,a.MUTED,false);footer.setPadding(0,dp(a,24),0,dp(a,25));body.addView(footer);

        LinearLayout buttons=new LinearLayout(a);
        // Download uses the same opaque accent as the icon, with text color chosen for contrast
        // against it.
        TextView later=action(a,"Later",Color.TRANSPARENT,a.INK), download=action(a,"Download",0xFF000000|(a.LAV&0xFFFFFF),contrast(a.LAV));
        LinearLayout.LayoutParams left=new LinearLayout.LayoutParams(0,-2,1);left.rightMargin=dp(a,10);
        buttons.addView(later,left); buttons.addView(download,new LinearLayout.LayoutParams(0,-2,1.2f)); body.addView(buttons);

        ScrollView scroll=new ScrollView(a);scroll.setFillViewport(false);scroll.addView(body);scroll.setBackgroundColor(Color.TRANSPARENT);
        // The scroll view keeps long notes reachable; tapping outside dismisses the dialog.
        AlertDialog dialog=new AlertDialog.Builder(a).create();dialog.setView(scroll,0,0,0,0);dialog.setCanceledOnTouchOutside(true);
        // Every dismissal records this version and time, whether from Later, an outside tap, back,
        // or a successful Download.
        dialog.setOnDismissListener(d->prefs(a).edit().putLong("laterVersion",r.code).putLong("laterAt",System.currentTimeMillis()).apply());
        later.setOnClickListener(v->dialog.dismiss());
        download.setOnClickListener(v->{
            try{
                // If no browser can handle the link, the toast appears and the dialog stays open.
                a.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(r.url)).addCategory(Intent.CATEGORY_BROWSABLE));
                dialog.dismiss();
            }catch(ActivityNotFoundException e){Toast.makeText(a,"No browser found. Open "+HOST+" in a browser.",Toast.LENGTH_LONG).show();}
        });
        dialog.show();
        Window w=dialog.getWindow();
        // Width is the smaller of 380dp and screen width minus 32dp, e.g. at density 2 on a 360dp
        // screen, 656px beats 760px; the dim is set to 0.65.
        if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);w.setLayout(Math.min(dp(a,380),a.getResources().getDisplayMetrics().widthPixels-dp(a,32)),-2);w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams lp=w.getAttributes();lp.dimAmount=.65f;w.setAttributes(lp);}
        return dialog;
    }

    /**
     * Immutable holder for the values accepted by parse.
     */
    static final class Release{final long code,bytes;final String version,url,hash,notes;Release(long c,long b,String v,String u,String h,String n){code=c;bytes=b;version=v;url=u;hash=h;notes=n;}}
}
