/*
 * Runs a full-screen video player on a Media3 ExoPlayer, fed by intent extras (url, key, referer,
 * agent, type, videoId, episode, audioUrl) and an optional JSON player-context file. onCreate
 * builds one frame holding the video, subtitle label, control overlay, spinner, failure panel and
 * level HUD, then openMedia checks the URI and builds a fresh ExoPlayer whose listener drives the
 * buffering, ready, ended and error states. Shared fields such as prepared, failed, position, key,
 * altStreams, altIndex and panelRequest link resume saving, the side sheet (audio, subtitles,
 * sources, speed, sleep), in-place source switching, automatic failover, a stall watchdog and
 * next-episode auto-advance. All timed work goes through one main-thread Handler, and network
 * fetches run on plain threads that report back through runOnUiThread, where a panelRequest number
 * drops any stale result.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.google.common.collect.UnmodifiableIterator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle contract: onCreate builds the UI and starts playback; onPause and onStop save progress
 * and pause; onDestroy removes every posted runnable and releases the player, so each new Runnable
 * field needs a matching removeCallbacks there.
 */
public class PlatformPlayerActivity extends Activity {
    /**
     * The no-argument constructor binds to the looper of the thread creating the activity, the
     * main thread, so every posted runnable touches views safely.
     */
    Handler handler=new Handler();
    /**
     * Progress slot id: resume and duration are stored under "resume:"+key and "duration:"+key.
     * switchTo replaces it with "type:episodeId", and a launch without a key uses the empty
     * string.
     */
    String key="";
    /**
     * Position, duration, seeking and play/pause go through this view, while tracks, speed,
     * buffered position and playback state are read from media directly.
     */
    Media3Video video;
    /**
     * seek works in per-mille (max 1000) of the duration, not in milliseconds, and play carries
     * its Play/Pause/Replay state in its top compound drawable and content description rather than
     * its text.
     */
    TextView play,status,time,totalTime,subtitles;SeekBar seek;
    /**
     * speed and fit are the value labels inside their chips, set directly when speed or aspect
     * changes; episodeText is rewritten by switchTo.
     */
    TextView qualityBadge,speed,fit,episodeText;
    /**
     * refreshInfo writes short values (quality, language, subtitle state) into these chips after
     * track or size changes.
     */
    PlayerSkin.Chip audioChip,subsChip,speedChip,sourcesChip;
    /**
     * Created only when the device reports picture-in-picture support, so it may stay null.
     */
    View pipItem;
    // Locked state (touch disabled) and its unlock affordance.
    boolean locked=false; FrameLayout unlockButton;
    /**
     * Posted 2500 ms after showUnlock and removed in setLocked, so the unlock button fades out
     * unless tapped.
     */
    final Runnable hideUnlock=new Runnable(){public void run(){if(unlockButton!=null)unlockButton.setVisibility(View.GONE);}};
    // Sleep timer: pause playback after N minutes or at the end of the episode.
    long sleepAt=0; // SystemClock.elapsedRealtime target, 0=off
    /**
     * Consumed once by episodeEnded, which clears it and stops instead of offering the next
     * episode.
     */
    boolean sleepEndOfEpisode=false;
    /**
     * Posted by setSleep for the chosen number of minutes and removed whenever the timer is
     * changed or the activity is destroyed.
     */
    final Runnable sleepFire=new Runnable(){public void run(){sleepNow();}};

    /**
     * prepared turns true only at STATE_READY and false on every open, switch or failure; position
     * is the resume point in ms; rate is the last requested speed, which the speed sheet compares
     * within 0.01 to mark its row.
     */
    boolean failed=false,prepared=false,seeking=false,crop=false,autoStart=true;int position=0,subtitleTrack=-1;String sheetTab;float rate=1f;
    /**
     * Replaced on every openMedia; the listener captures the player it was added to and ignores
     * events once media points to a newer one.
     */
    ExoPlayer media;
    // Window-only brightness set by the gesture; -1 keeps the system brightness.
    float playerBrightness=-1f;

    /**
     * Used only by the volume gesture; a device with fixed volume leaves the gesture disabled.
     */
    AudioManager volumeManager;
    /**
     * gestureStart holds a brightness fraction (0.05–1) for side 1, or the stream volume index for
     * the other side, captured when the gesture begins.
     */
    int volumeMin,volumeMax;float gestureStart=0f;
    /**
     * gestureAdjustable is cleared when volume can't be changed, which makes changeLevel a no-op;
     * hideLevel hides the HUD 750 ms after a gesture ends.
     */
    boolean gestureAdjustable=false;PlayerLevelHud levelHud;final Runnable hideLevel=new Runnable(){public void run(){if(levelHud!=null)levelHud.setVisibility(View.GONE);}};
    /**
     * Also assigned to holder, so the gesture layer is the root that every other view is added to.
     */
    PlayerGestureLayout gestureRoot;
    // Player control overlay; auto-hidden after a few seconds of inactivity.
    FrameLayout holder;LinearLayout overlay,transport,failure;TextView failureText;
    // Loading spinner, kept centred on the Play button.
    ProgressBar buffering;
    // Last Play button centre, reused while the controls are hidden.
    float[]lastPlayCentre;
    // True once the current source has reached STATE_READY; the stall
    // watchdog only runs before that.
    boolean everReady=false;
    // Stall watchdog: when no buffered progress is observed for STALL_MS during
    // the initial load, the source is treated as failed and the player moves to
    // the next compatible source instead of showing a spinner forever.
    long stallSince=0,lastBuffered=-1;
    /**
     * checkStall polls every 3000 ms and resets the clock whenever the buffered position grows by
     * more than 300 ms. Example: if buffering starts right after openMedia and nothing arrives,
     * checks at 3, 6, … 24 s pass and the 27 s check exceeds 25000 and fails the source.
     */
    final static long STALL_MS=25000;
    /**
     * Armed only while the player has never reached READY; STATE_READY, sourceFailed and openMedia
     * remove it.
     */
    final Runnable stallCheck=new Runnable(){public void run(){checkStall();}};
    /**
     * The sheet dialog and its rail, list and footer are rebuilt by ensureSheet. panelRequest is
     * bumped on dismiss and destroy, and any async result carrying an older number is dropped.
     */
    Dialog choiceSheet;LinearLayout sheetRail,sheetList,sheetFoot;ScrollView sheetScroll;TextView sheetTitle,sheetSub;int panelRequest=0;
    // Hides the controls once playback runs undisturbed.
    final Runnable hideControls=()->{if(prepared&&!failed&&!seeking&&!(choiceSheet!=null&&choiceSheet.isShowing())&&hasWindowFocus()&&video.isPlaying()&&buffering.getVisibility()!=View.VISIBLE)overlay.setVisibility(View.GONE);};
    // Updates the clock every second and saves progress every five seconds.
    final Runnable tick=new Runnable(){int n;public void run(){update();if(++n%5==0)save();handler.postDelayed(this,1000);}};
    /**
     * altStreams is the failover list: loadAltStreams fills it from the context's "streams" (at
     * most 100 with a URL) only when "streamsVideoId" equals the playing videoId. pendingAlt holds
     * a picked source list until Switch is confirmed. altTried holds the URLs attempted since the
     * last manual reset, and autoSkips counts automatic hops up to MAX_AUTO_SKIPS.
     */
    String profileId;JSONObject playerContext,nextPending;ArrayList<JSONObject> altStreams=new ArrayList<>(),pendingAlt=null;int altIndex=-1,pendingAltIndex=-1,autoSkips=0;final HashSet<String>altTried=new HashSet<>();final static int MAX_AUTO_SKIPS=6;
    /**
     * Each row is {id, rail label, icon name}; the order sets rail order, the id tags the rail row
     * for highlighting, and openSheetTab dispatches on it.
     */
    final static String[][]SHEET_TABS={{"audio","Audio","audio"},{"subs","Subtitles","subs"},{"sources","Sources","layers"},{"speed","Speed","speed"},{"sleep","Sleep","sleep"}};
    /**
     * sheetMarkIndex is the index of the playing stream in the next "Sources - choose" list, -1
     * when none; choices reads it once and resets it.
     */
    AlertDialog switchPanel;int sheetMarkIndex=-1;
    /**
     * gestureAllowed hit-tests headerZone and toolsZone; the safe* values cache the last cutout
     * insets so setSafe can skip repeated work.
     */
    View toolsZone,headerZone;int safeL,safeT,safeR,safeB;
    /**
     * The next-episode card is built on first use and then reused; nextCount is the seconds left
     * in its countdown.
     */
    LinearLayout nextCard;TextView nextCardTitle;View nextCardBar;int nextCount=0;
    /**
     * Reposted every second by tickNext until the count reaches zero or cancelNext removes it.
     */
    final Runnable nextTick=new Runnable(){public void run(){tickNext();}};
    /**
     * The spinner slot is 92 dp square, the same size as the Play button, so centring one on the
     * other lines them up exactly.
     */
    final static int BUFFER_SLOT_DP=92,BUFFER_ARC_DP=58;
    /**
     * False when no profile id was passed or another profile is active; async callbacks and
     * lifecycle methods bail out on false.
     */
    boolean profileCurrent(){return profileId!=null&&Profiles.current(this,profileId);}
    /**
     * Rounds to the nearest pixel, e.g. 10 dp at density 2.625 is 26.25 + 0.5 = 26.75, truncated
     * to 26 px.
     */
    int dp(int value){return(int)(value*getResources().getDisplayMetrics().density+.5f);}
    /**
     * Per-profile preferences holding resume points, durations, history and player settings.
     */
    SharedPreferences prefs(){return Profiles.data(this,profileId);}
    /**
     * Stores the base size in a tag so the user text-scale percent can be reapplied later, and
     * sizes the text through UiTextPolicy with the current percent.
     */
    TextView label(String text,int size){TextView view=new TextView(this);view.setText(text);view.setTextColor(AccentUi.current(this));float base=size;view.setTag(R.id.yoru_text_base_size,base);view.setTextSize(UiTextPolicy.size(base,UiTextScale.percent(this)));view.setPadding(dp(10),dp(8),dp(10),dp(8));return view;}
    /**
     * Minimum 52 dp high and 64 dp wide so each control keeps a usable touch target; the shadow
     * keeps text readable over bright video.
     */
    TextView control(String text,Runnable click){TextView view=label(text,14);view.setMinHeight(dp(52));view.setMinWidth(dp(64));view.setGravity(Gravity.CENTER);view.setBackgroundColor(Color.TRANSPARENT);view.setShadowLayer(dp(3),0,dp(1),0xee000000);view.setContentDescription(text);
        // Maps known labels to an icon name; any other label, such as "Retry source", maps to ""
        // and gets no drawable.
        String icon=text.equals("Back")?"back":text.equals("Pause")?"pause":text.equals("Audio")?"audio":text.equals("Subs")?"subtitles":text.equals("Episodes")?"episodes":text.equals("Sources")?"source":text.equals("-10 sec")?"rewind10":text.equals("+10 sec")?"forward10":"";
        // The icon is resolved by resource name at runtime and sized to 20 dp before it is
        // attached above the text.
        if(!icon.isEmpty()){Drawable drawable=getResources().getDrawable(getResources().getIdentifier("ic_yoru_".concat(icon),"drawable",getPackageName()),getTheme());drawable.setBounds(0,0,dp(20),dp(20));view.setCompoundDrawables(null,drawable,null,null);view.setCompoundDrawablePadding(dp(4));
            // Only the transport labels keep their icon.
            if(!text.equals("Back")&&!text.equals("Pause")&&!text.equals("-10 sec")&&!text.equals("+10 sec"))view.setCompoundDrawables(null,null,null,null);}
        // The click listener ignores the view and runs the supplied action.
        view.setOnClickListener(v->click.run());return view;}
    /**
     * A stale or missing profile finishes before any view is built, so the rest of onCreate can
     * assume a valid profile.
     */
    @Override public void onCreate(Bundle s){super.onCreate(s);profileId=getIntent().getStringExtra("profileId");if(!Profiles.current(this,profileId)){finish();return;}
    // Copies saved extras back into the intent, so later code reads everything from getIntent()
    // whether the activity is fresh or recreated.
    if(s!=null)for(String item:new String[]{"key","url","referer","agent","type","videoId","episode","audioUrl"})if(s.containsKey(item))getIntent().putExtra(item,s.getString(item));if(s!=null)autoStart=s.getBoolean("autoStart",true);
    // The context must be read before loadAltStreams, which takes its failover list from it; if
    // the content policy handles this launch, creation stops here with no UI.
    readContext();if(PublicContentPolicy.player(this))return;loadAltStreams();
    // A fresh start resumes from the stored progress, while a recreation uses the position
    // captured in onSaveInstanceState.
    key=getIntent().getStringExtra("key");if(key==null)key="";position=s==null?prefs().getInt("resume:"+key,0):s.getInt("position",0);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Only the saved brightness value is restored here; onResume applies it to the window.
    immersive();volumeManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);setVolumeControlStream(AudioManager.STREAM_MUSIC);if(s!=null)playerBrightness=s.getFloat("playerBrightness",-1f);
    // One gesture layer owns the video, overlay and empty space.
    gestureRoot=new PlayerGestureLayout(this,new PlayerGestureLayout.Listener(){public boolean allowed(float x,float y){return gestureAllowed(x,y);}public void begin(int kind){beginLevel(kind);}public void change(int kind,float reduction){changeLevel(kind,reduction);}public void finish(){finishLevel();}});holder=gestureRoot;holder.setBackgroundColor(0xff000000);
    // Children added to holder draw in insertion order: video, subtitles, overlay, spinner, unlock
    // button, failure panel, then the level HUD on top.
    video=new Media3Video(this);holder.addView(video,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
    // Plain subtitle label 110 dp above the bottom; openMedia clears it, and setSafe pads it clear
    // of the cutout.
    subtitles=label("",18);subtitles.setGravity(Gravity.CENTER);subtitles.setShadowLayer(3,1,1,0xff000000);FrameLayout.LayoutParams subParams=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM);subParams.bottomMargin=dp(110);holder.addView(subtitles,subParams);
    // buildSkin must run first because it creates overlay, status, seek and buffering, which
    // openMedia and the listeners use without null checks.
    buildSkin();failure=new LinearLayout(this);failure.setOrientation(LinearLayout.VERTICAL);failure.setGravity(Gravity.CENTER);failure.setPadding(dp(36),dp(16),dp(36),dp(16));failure.setBackgroundColor(0xee0b0911);failureText=label("",20);failureText.setGravity(Gravity.CENTER);failure.addView(failureText);
    // Retry resets the resume point, autoStart, autoSkips and altTried before reopening the same
    // URL; the loop then restyles both buttons as 48 dp glass pills.
    LinearLayout retry=new LinearLayout(this);retry.setGravity(Gravity.CENTER);retry.addView(control("Retry source",()-> {position=prefs().getInt("resume:"+key,0);autoStart=true;autoSkips=0;altTried.clear();openMedia();}));retry.addView(control("Other sources",()->showSourcePanel(getIntent().getStringExtra("type"),getIntent().getStringExtra("videoId"),getIntent().getStringExtra("episode"))));failure.addView(retry);for(int i=0;i<retry.getChildCount();i++){View button=retry.getChildAt(i);button.setBackground(PlayerSkin.ripple(PlayerSkin.glass(this,24)));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(48));lp.setMargins(dp(8),dp(16),dp(8),0);button.setLayoutParams(lp);button.setPadding(dp(20),0,dp(20),0);}failure.setVisibility(View.GONE);holder.addView(failure,new FrameLayout.LayoutParams(-1,-1));
    // Volume/brightness HUD above the overlay.
    levelHud=new PlayerLevelHud(this);holder.addView(levelHud,new FrameLayout.LayoutParams(-1,-1));setContentView(holder);
    // Taps on the video only reveal the unlock button while locked and do nothing on a failed
    // source.
    video.setOnClickListener(v->{
        if (locked) { showUnlock(); return; }
        if (failed) return;
        // Shows controls with a fresh auto-hide when hidden, otherwise hides them at once and
        // cancels the pending hide.
        if (overlay.getVisibility()!=View.VISIBLE) showControls();
        else { handler.removeCallbacks(hideControls); hideOverlay(); }
    });
    // Each layout change reapplies the Fit/Fill resize mode once a source is ready.
    holder.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{if(prepared)resize();});
    // tick reposts itself every second until onDestroy removes it, so the clock and five-second
    // saves keep running across sources.
    openMedia();handler.post(tick);}
    /**
     * Hides the controls without touching the auto-hide timer; callers remove it themselves when
     * needed.
     */
    void hideOverlay(){overlay.setVisibility(View.GONE);}

    /**
     * Called after each new player attaches and on resume, so subtitle preference changes take
     * effect without a restart.
     */
    void applySubtitleStyle(){
        if(video==null||profileId==null)return; SubtitleView subtitleView=video.getSubtitleView(); if(subtitleView==null)return;
        // With the override on, the stream's own caption styles and font sizes are ignored in
        // favour of the profile's size and colour.
        boolean override=prefs().getBoolean("subtitleOverride",false); subtitleView.setApplyEmbeddedStyles(!override); subtitleView.setApplyEmbeddedFontSizes(!override);
        // Override style: profile colour text on a transparent background with a black outline
        // edge.
        if(override){subtitleView.setFractionalTextSize(SubtitleStyle.fraction(prefs().getInt("subtitleSize",100)));subtitleView.setStyle(new CaptionStyleCompat(SubtitleStyle.colour(prefs().getString("subtitleColour","white")),Color.TRANSPARENT,Color.TRANSPARENT,CaptionStyleCompat.EDGE_TYPE_OUTLINE,Color.BLACK,null));}
        else{subtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION);subtitleView.setStyle(CaptionStyleCompat.DEFAULT);}
    }
    /**
     * Sequence: reset UI state, validate the URI, release any old player, build a new one, attach
     * the listener, set the source and prepare.
     */
    void openMedia(){
        // The content policy can veto the open before any state is reset.
        if(PublicContentPolicy.player(this))return;
        // The speed label and rate go back to 1x because each newly built player starts at normal
        // speed.
        prepared=false;failed=false;subtitleTrack=-1;subtitles.setText("");failure.setVisibility(View.GONE);buffering.setVisibility(View.VISIBLE);status.setVisibility(View.VISIBLE);status.setText("Loading selected source...");overlay.setVisibility(View.VISIBLE);speed.setText("1x");rate=1;seek.setEnabled(false);
        try{Uri uri=Uri.parse(getIntent().getStringExtra("url"));boolean offline=false;if("file".equalsIgnoreCase(uri.getScheme())&&uri.getPath()!=null){File file=new File(uri.getPath());if(Downloads.inside(this,file))offline=true;}if(!offline&&"content".equalsIgnoreCase(uri.getScheme())&&getIntent().getBooleanExtra("offline",false)&&Downloads.knownUri(this,uri.toString()))offline=true;if(!offline&&(!"https".equalsIgnoreCase(uri.getScheme())||uri.getHost()==null||uri.getUserInfo()!=null))throw new IllegalArgumentException();
        // Stop and release the previous player before building the new one.
        if(nextCard!=null)cancelNext();handler.removeCallbacks(stallCheck);everReady=false;lastBuffered=-1;stallSince=System.currentTimeMillis();altTried.add(uri.toString());final Media3Video view=video;ExoPlayer oldMedia=media;media=null;view.setPlayer(null);if(oldMedia!=null){try{oldMedia.stop();}catch(Exception ignored){}oldMedia.release();}media=PlayerEngine.build(this);view.setPlayer(media);applySubtitleStyle();final ExoPlayer activePlayer=media;
        // Only Referer and User-Agent from the intent become request headers; connect and read
        // timeouts are 15 s each.
        HashMap<String,String> headers=new HashMap<>();String referer=getIntent().getStringExtra("referer"),agent=getIntent().getStringExtra("agent");if(referer!=null)headers.put("Referer",referer);if(agent!=null)headers.put("User-Agent",agent);DataSource.Factory dataFactory=new DefaultDataSource.Factory(this,new DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)
            // Cross-protocol redirects are refused.
            .setConnectTimeoutMs(15000).setReadTimeoutMs(15000).setAllowCrossProtocolRedirects(false));DefaultMediaSourceFactory factory=new DefaultMediaSourceFactory(dataFactory);
        // first is per listener, so the resume seek and preferred-audio step run once per opened
        // source. Every state event is ignored once the profile changed, the player was replaced
        // or the activity is ending.
        media.addListener(new Player.Listener(){private boolean first=true;public void onPlaybackStateChanged(int state){if(!profileCurrent()||media!=activePlayer||isFinishing()||isDestroyed())return;if(state==Player.STATE_BUFFERING){
            // A stalled source can stay buffering without ever calling
            // onPlayerError, so arm the stall watchdog during the first load.
            if(!everReady){handler.removeCallbacks(stallCheck);handler.postDelayed(stallCheck,3000);}
            // On first READY the resume seek runs only if ResumePolicy allows it for this
            // duration. On ENDED the resume point is reset to 0, so reopening the episode starts
            // at the beginning, and the overlay stays up with a Replay icon before episodeEnded
            // decides what follows.
            buffering.setVisibility(View.VISIBLE);status.setVisibility(View.VISIBLE);status.setText("Buffering...");}else if(state==Player.STATE_READY){prepared=true;failed=false;everReady=true;handler.removeCallbacks(stallCheck);buffering.setVisibility(View.GONE);seek.setEnabled(true);transport.setVisibility(View.VISIBLE);if(first){first=false;if(ResumePolicy.shouldResume(position,video.getDuration()))video.seekTo(position);String audio=applyPreferredAudio();status.setText(audio);status.setVisibility(audio.isEmpty()?View.GONE:View.VISIBLE);resize();}else{status.setText("");status.setVisibility(View.GONE);}update();refreshInfo();showControls();}else if(state==Player.STATE_ENDED){prefs().edit().putInt("resume:"+key,0).apply();status.setVisibility(View.VISIBLE);overlay.setVisibility(View.VISIBLE);handler.removeCallbacks(hideControls);status.setText("Finished | choose another episode");play.setText("");play.setContentDescription("Replay");play.setCompoundDrawables(null,PlayerSkin.icon(PlatformPlayerActivity.this,"replay",Color.WHITE,54),null,null);episodeEnded();}}
            // Track changes refresh the chips and quality badge only for the active player.
            @Override public void onTracksChanged(Tracks tracks){if(media==activePlayer)refreshInfo();}
            // Resolution changes update the quality badge only for the active player.
            @Override public void onVideoSizeChanged(VideoSize size){if(media==activePlayer)refreshInfo();}
            // Logs the error code name, then asks PlayerEngine for a readable reason and whether
            // trying another source is worthwhile.
            @Override public void onPlayerError(PlaybackException error){if(!profileCurrent()||media!=activePlayer||isFinishing()||isDestroyed())return;Log.w("yoru_player","playback error "+error.getErrorCodeName(),error);sourceFailed(PlayerEngine.reason(error),PlayerEngine.worthNextSource(error));}});
        // A separate audio track is merged only when both the main source and the audio URI are
        // local downloads; the merged source adjusts period time offsets so both align. autoStart
        // decides whether playback begins on its own once ready.
        MediaSource source=factory.createMediaSource(MediaItem.fromUri(uri));String audio=offline?getIntent().getStringExtra("audioUrl"):null;if(audio!=null){Uri audioUri=Uri.parse(audio);boolean offlineAudio=false;if("file".equalsIgnoreCase(audioUri.getScheme())&&audioUri.getPath()!=null)offlineAudio=Downloads.inside(this,new File(audioUri.getPath()));if(!offlineAudio&&"content".equalsIgnoreCase(audioUri.getScheme())&&Downloads.knownUri(this,audioUri.toString()))offlineAudio=true;if(offlineAudio)source=new MergingMediaSource(true,source,factory.createMediaSource(MediaItem.fromUri(audioUri)));}media.setMediaSource(source);media.setPlayWhenReady(autoStart);media.prepare();
        }catch(Exception error){failed=true;buffering.setVisibility(View.GONE);overlay.setVisibility(View.GONE);failureText.setText("Could not open this supported direct HTTPS source.");failure.setVisibility(View.VISIBLE);}}
    /**
     * Every shown control set auto-hides after 3500 ms. Touch DOWN cancels the hide so controls
     * don't vanish mid-touch, and touch UP re-arms it when the overlay is visible.
     */
    void showControls(){ if(failed||locked||isInPictureInPictureMode())return;overlay.setVisibility(View.VISIBLE);handler.removeCallbacks(hideControls);handler.postDelayed(hideControls,3500);}    @Override public boolean dispatchTouchEvent(MotionEvent ev){if(ev.getAction()==MotionEvent.ACTION_DOWN)handler.removeCallbacks(hideControls);boolean handled=super.dispatchTouchEvent(ev);if(ev.getAction()==MotionEvent.ACTION_UP&&overlay!=null&&overlay.getVisibility()==View.VISIBLE){handler.removeCallbacks(hideControls);handler.postDelayed(hideControls,3500);}return handled;}
    // Focus loss cancels an active gesture; focus return re-arms the auto-hide
    // only when the controls are already visible.
    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);
        // Regaining focus, e.g. after a dialog or notification shade, reapplies the hidden system
        // bars.
        if(hasFocus)immersive();
        // Hides the HUD immediately instead of waiting for the delayed hide.
        if(!hasFocus&&gestureRoot!=null){gestureRoot.cancelGesture();handler.removeCallbacks(hideLevel);if(levelHud!=null)levelHud.setVisibility(View.GONE);}
        // Restarts the 3500 ms hide only when the controls are already showing.
        if(hasFocus&&overlay!=null&&overlay.getVisibility()==View.VISIBLE)showControls();
    }

    // ── Player gestures ──────────────────────────────────────────────────────
    // Gestures are refused while locked, over dialogs, near the screen edges and
    // over visible controls.
    boolean gestureAllowed(float x,float y){
        // Gestures need a ready, non-failed, focused source with no sheet or switch dialog open
        // and no seek drag in progress.
        if(locked||!prepared||failed||!hasWindowFocus()||isFinishing()||seeking||
           (choiceSheet!=null&&choiceSheet.isShowing())||(switchPanel!=null&&switchPanel.isShowing()))return false;
        // Touches within 24 dp of any edge are refused; at density 3 that is a 72 px band on each
        // side.
        float edge=dp(24);if(x<edge||y<edge||x>holder.getWidth()-edge||y>holder.getHeight()-edge)return false;
        // With controls visible, touches over the header, tool row, seek bar, time labels, status
        // or a clickable transport child go to those views, not to the gesture.
        if(overlay.getVisibility()==View.VISIBLE)return !(hit(headerZone,x,y)||hit(toolsZone,x,y)||hit(seek,x,y)||hit(time,x,y)||hit(totalTime,x,y)||hit(status,x,y)||clickableHit(transport,x,y));
        // With controls hidden, any point past the edge band starts a gesture.
        return true;
    }
    /**
     * Converts the view's own drawing rect into holder coordinates before testing the touch point.
     */
    boolean hit(View item,float x,float y){if(item==null||item.getVisibility()!=View.VISIBLE)return false;Rect bounds=new Rect();item.getDrawingRect(bounds);holder.offsetDescendantRectToMyCoords(item,bounds);return bounds.contains((int)x,(int)y);}
    /**
     * Recurses so only clickable descendants count; empty space inside the transport row still
     * allows gestures.
     */
    boolean clickableHit(View item,float x,float y){if(item==null||item.getVisibility()!=View.VISIBLE)return false;if(item.isClickable()&&hit(item,x,y))return true;if(item instanceof ViewGroup){ViewGroup group=(ViewGroup)item;for(int i=0;i<group.getChildCount();i++)if(clickableHit(group.getChildAt(i),x,y))return true;}return false;}
    // Side 1 adjusts brightness, any other side the music volume.
    void beginLevel(int side){handler.removeCallbacks(hideLevel);handler.removeCallbacks(hideControls);gestureAdjustable=true;if(side==1){gestureStart=playerBrightness>=0?playerBrightness:Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,128)/255f;gestureStart=Math.max(.05f,Math.min(1f,gestureStart));return;}
        // Fixed-volume devices show a notice with a zero level and disable the gesture.
        if(volumeManager==null||volumeManager.isVolumeFixed()){gestureAdjustable=false;levelHud.show("Volume fixed by device",0);return;}
        // getStreamMinVolume exists from Android P, so older devices use 0; a max not above the
        // min leaves nothing to adjust and disables the gesture.
        volumeMin=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?volumeManager.getStreamMinVolume(AudioManager.STREAM_MUSIC):0;volumeMax=volumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);gestureStart=volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC);if(volumeMax<=volumeMin){gestureAdjustable=false;levelHud.show("Volume fixed by device",0);}
    }
    /**
     * Brightness is applied to this window only and shown as a percentage, e.g. a level of 0.437
     * shows "Brightness  44%".
     */
    void changeLevel(int side,float reduction){if(!gestureAdjustable)return;float level;if(side==1){playerBrightness=PlayerGesture.level(gestureStart,reduction,.05f,1f);applyBrightness(playerBrightness);level=playerBrightness;levelHud.show("Brightness  "+Math.round(level*100)+"%",level);return;}
        // The target volume is rounded to a step and set only when it differs, then read back so
        // the HUD shows the real result. Example: min 0, max 15, volume 9 gives 9/15 = 60%;
        // Math.max(1, …) keeps a zero range from dividing by zero.
        try{int volume=Math.round(PlayerGesture.level(gestureStart,reduction,volumeMin,volumeMax));if(volume!=volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC))volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);volume=volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC);level=(float)(volume-volumeMin)/Math.max(1,volumeMax-volumeMin);levelHud.show("Volume  "+Math.round(level*100)+"%",level);}
        catch(IllegalArgumentException|SecurityException ignored){gestureAdjustable=false;levelHud.show("Volume limited by device",0);}
    }
    /**
     * The HUD stays visible 750 ms after the finger lifts.
     */
    void finishLevel(){
        // Remove the pending hide before posting a fresh one.
        handler.removeCallbacks(hideLevel);handler.postDelayed(hideLevel,750);
        // beginLevel removed the controls' auto-hide, so it is re-armed here if the controls are
        // still up.
        if(overlay!=null&&overlay.getVisibility()==View.VISIBLE){handler.removeCallbacks(hideControls);handler.postDelayed(hideControls,3500);}
    }
    /**
     * A value of -1 means no override, so the window falls back to the system brightness.
     */
    void applyBrightness(float level){WindowManager.LayoutParams params=getWindow().getAttributes();params.screenBrightness=level;getWindow().setAttributes(params);}
    /**
     * Reapplies per-window brightness and subtitle style, which may have changed while the
     * activity was in the background.
     */
    @Override protected void onResume(){super.onResume();if(!profileCurrent()){finish();return;}if(playerBrightness>=0)applyBrightness(playerBrightness);applySubtitleStyle();immersive();}

    // Full screen, drawn into the display cutout, with hidden system bars.
    void immersive(){
        // Every path ends with hidden system bars; only the API used differs by Android version.
        Window window=getWindow();
        try{
            // Short-edge cutout mode exists from Android P and lets the video extend into the
            // notch area.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                WindowManager.LayoutParams params=window.getAttributes();
                // Window attributes are written only when the mode differs, avoiding a relayout on
                // every focus change.
                if(params.layoutInDisplayCutoutMode!=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES){params.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;window.setAttributes(params);}
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            // From Android R the insets controller hides the bars, and swipes show them only
            // transiently.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController controller=window.getInsetsController();
                if(controller!=null){
                    controller.hide(WindowInsets.Type.statusBars()|WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
                // Returns so the legacy flags below are not also applied on R and later.
                return;
            }
            // Pre-R devices use sticky immersive flags for the same effect.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }catch(Throwable ignored){window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}
    }
    /**
     * Fill uses zoom mode and crops the edges, while Fit letterboxes. skip clamps the target to
     * [0, duration], e.g. at 5 s a -10000 ms skip lands on 0.
     */
    void resize(){video.setResizeMode(crop?AspectRatioFrameLayout.RESIZE_MODE_ZOOM:AspectRatioFrameLayout.RESIZE_MODE_FIT);}    void skip(int delta){if(prepared){video.seekTo(Math.max(0,Math.min(video.getDuration(),video.getCurrentPosition()+delta)));update();}}
    /**
     * Uses h:mm:ss from one hour up, else mm:ss, with negatives clamped to 0. Example: 3725000 ms
     * is 3725 s, shown as "1:02:05"; 65000 ms shows "01:05".
     */
    String clock(int ms){int seconds=Math.max(0,ms/1000);return String.format(Locale.ROOT,seconds>=3600?"%d:%02d:%02d":"%02d:%02d",seconds>=3600?new Object[]{seconds/3600,seconds/60%60,seconds%60}:new Object[]{seconds/60,seconds%60});}
    /**
     * Does nothing until the source is ready; the play-icon block below redraws only when the
     * wanted state differs from the current description or the drawable is missing.
     */
    void update(){if(!prepared)return;try{int current=video.getCurrentPosition(),total=video.getDuration();time.setText(clock(current));totalTime.setText(clock(total));
        // After the end the Replay icon stays.
        if(media!=null&&media.getPlaybackState()==Player.STATE_ENDED){}else{boolean pause=wantsPlay();String wanted=pause?"Pause":"Play";if(!wanted.contentEquals(play.getContentDescription()==null?"":play.getContentDescription())||play.getCompoundDrawables()[1]==null){play.setContentDescription(wanted);play.setText("");play.setCompoundDrawables(null,PlayerSkin.icon(this,pause?"pause":"play",Color.WHITE,58),null,null);}}
        // Both bars use per-mille of the total. Example: 90 s buffered of 600 s gives 150 as
        // secondary progress; the main progress is left alone while the user drags.
        if(media!=null&&total>0)seek.setSecondaryProgress((int)Math.min(1000,media.getBufferedPosition()*1000L/total));if(!seeking&&total>0)seek.setProgress((int)((long)current*1000/total));}catch(Exception ignored){}}
    /**
     * Stores the value ResumePolicy derives from position and total, not the raw position,
     * together with the duration; it is skipped before the source is ready.
     */
    void save(){if(profileId!=null&&prepared)try{position=video.getCurrentPosition();int total=video.getDuration();prefs().edit().putInt("resume:"+key,ResumePolicy.savePosition(position,total)).putInt("duration:"+key,total).apply();}catch(Exception ignored){}}
    // Tells the caller which episode the player settled on.
    void publishSelection(){Intent result=new Intent();result.putExtra("videoId",getIntent().getStringExtra("videoId"));result.putExtra("episode",getIntent().getStringExtra("episode"));setResult(RESULT_OK,result);}
    /**
     * The name must match letters, digits and hyphens plus ".json", so the path can't leave the
     * player-context folder. The file is capped at 2 MiB both by length and while reading, and any
     * failure leaves playerContext null.
     */
    void readContext(){try{String name=getIntent().getStringExtra("contextFile");if(name==null||!name.matches("[a-zA-Z0-9-]+\\.json"))return;File file=new File(new File(Profiles.cache(this,profileId),"player-context"),name);if(file.length()>2097152)throw new Exception();ByteArrayOutputStream bytes=new ByteArrayOutputStream();FileInputStream in=new FileInputStream(file);byte[] buffer=new byte[8192];int n;while((n=in.read(buffer))!=-1){if(bytes.size()+n>2097152)throw new Exception();bytes.write(buffer,0,n);}in.close();playerContext=DataBounds.parse(new String(bytes.toByteArray(),"UTF-8"));}catch(Exception ignored){playerContext=null;}}
    /**
     * Short user notice through the app's toast helper.
     */
    void message(String value){YoruToast.show(this,value);}
    /**
     * Form without the extra "Change provider" action.
     */
    void choices(String title,String[]values,DialogInterface.OnClickListener click){choices(title,values,click,null);}
    void choices(String title,String[]values,DialogInterface.OnClickListener click,Runnable other){
        // Only source lists highlight a rail tab; episode lists leave no tab selected.
        String tab=title.startsWith("Sources")?"sources":null;
        ArrayList<SheetRow> rows=new ArrayList<>();
        // Only the source chooser gets row numbers, quality badges, heavy-stream warnings and the
        // playing marker.
        boolean pickingSource=title.equals("Sources - choose");
        // Splits "label | sub" and strips a leading "Current | " (10 characters). Example:
        // "Current | S1 E2 | Pilot" becomes title "S1 E2", sub "Pilot", and a selected row.
        for(int i=0;i<values.length;i++){String text=values[i];boolean current=text.startsWith("Current | ");if(current)text=text.substring(10);int separator=text.indexOf(" | ");String label=separator>=0?text.substring(0,separator):text;String sub=separator>=0?text.substring(separator+3):"";SheetRow row=new SheetRow(label.replaceAll("\\s+"," ").trim(),sub.replaceAll("\\s+"," ").trim());row.number=pickingSource?String.valueOf(i+1):null;row.selected=current||(pickingSource&&i==sheetMarkIndex);row.playing=pickingSource&&i==sheetMarkIndex;if(pickingSource){row.badge=PlayerEngine.qualityTag(text);row.warn=PlayerEngine.heavyHint(PlatformPlayerActivity.this,text);}rows.add(row);}
        // Reset so a later list isn't marked with an old index.
        sheetMarkIndex=-1;
        // Both source steps share one "Sources" heading.
        String tabTitle=title.equals("Sources - provider")||title.equals("Sources - choose")?"Sources":title;
        // Example subtitle: a chooser with 7 rows reads "7 found · tap to switch".
        String sub=title.equals("Sources - provider")?"Pick a provider":(pickingSource?rows.size()+" found · tap to switch":(title.equals("Episodes")?rows.size()+" episodes":""));
        // A provided action adds a "Change provider" row above the list; close is false so the
        // sheet stays open for the next step.
        showSheet(tab,tabTitle,sub,rows,click,other==null?null:"Change provider",other,false);
    }
    // ── Side sheet ───────────────────────────────────────────────────────────
    // A panel slides in from the right with a tab rail (Audio / Subtitles /
    // Sources / Speed / Sleep) beside the row list.
    void ensureSheet(){
        // An open sheet is reused, so changing tabs only swaps its content.
        if(choiceSheet!=null&&choiceSheet.isShowing()&&sheetList!=null)return;
        // A sheet left in a broken state is dismissed before a new one is built.
        if(choiceSheet!=null)choiceSheet.dismiss();
        // The controls stay put while the sheet is open.
        handler.removeCallbacks(hideControls);
        // choiceSheet is set before the dismiss listener is attached, which lets that listener
        // tell whether it still belongs to the current sheet.
        Dialog dialog=new Dialog(this);choiceSheet=dialog;dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root=new LinearLayout(this);
        // Left-to-right gradient, more transparent near the video and darker at the right.
        GradientDrawable rootFill=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xb80e101a,0xe80a0c14,0xee0a0c14});
        // With cross-window blur the fills are lighter so the blurred video shows.
        boolean contentBlur=Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&crossWindowBlur();
        // Lighter alphas let the blurred video show through.
        if(contentBlur)rootFill.setColors(new int[]{0x4d0e101a,0x940a0c14,0x9e0a0c14});
        // The second layer draws a 1 dp light line along the sheet's left edge.
        LayerDrawable rootBackground=new LayerDrawable(new Drawable[]{rootFill,new ColorDrawable(0x47ffffff)});rootBackground.setLayerWidth(1,Math.max(1,dp(1)));rootBackground.setLayerGravity(1,Gravity.START|Gravity.FILL_VERTICAL);root.setBackground(rootBackground);
        // Vertical tab rail with transparent fill.
        sheetRail=new LinearLayout(this);sheetRail.setOrientation(LinearLayout.VERTICAL);sheetRail.setPadding(dp(10),dp(18),dp(10),dp(18));GradientDrawable railFill=new GradientDrawable();railFill.setColor(Color.TRANSPARENT);
        // Each rail row is tagged with its tab id, which showSheet matches to highlight the active
        // tab.
        for(String[]tab:SHEET_TABS){final String id=tab[0];LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);row.setGravity(Gravity.CENTER);row.setTag(tab[0]);ImageView ic=PlayerSkin.iconView(this,tab[2],0x9effffff,20);row.addView(ic,new LinearLayout.LayoutParams(dp(20),dp(20)));
            TextView lb=PlayerSkin.text(this,tab[1],11.5f,true,0x9effffff);LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(-2,-2);ll.topMargin=dp(4);row.addView(lb,ll);PlayerSkin.click(row,()->openSheetTab(id),tab[1]);
            LinearLayout.LayoutParams rail=new LinearLayout.LayoutParams(-1,dp(52));rail.bottomMargin=dp(6);sheetRail.addView(row,rail);}
        // The rail is 118 dp wide; the body takes the remaining width.
        root.addView(sheetRail,new LinearLayout.LayoutParams(dp(118),-1));
        View divider=new View(this);divider.setBackgroundColor(0x1affffff);root.addView(divider,new LinearLayout.LayoutParams(Math.max(1,dp(1)),-1));
        LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(18),dp(18),dp(18),dp(14));
        LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);LinearLayout left=new LinearLayout(this);left.setOrientation(LinearLayout.VERTICAL);
        // Title and optional subtitle stacked at top left.
        sheetTitle=PlayerSkin.text(this,"",18,true,0xffffffff);left.addView(sheetTitle);sheetSub=PlayerSkin.text(this,"",11.5f,false,0x99ffffff);LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(-2,-2);sl.topMargin=dp(2);left.addView(sheetSub,sl);
        // Close dismisses the sheet, which runs the dismiss listener below.
        head.addView(left,new LinearLayout.LayoutParams(0,-2,1));FrameLayout close=new FrameLayout(this);close.setBackground(PlayerSkin.ripple(PlayerSkin.pill(this,0x1fffffff,0x38ffffff,16)));ImageView xv=PlayerSkin.iconView(this,"close",0xffffffff,17);close.addView(xv,new FrameLayout.LayoutParams(dp(17),dp(17),Gravity.CENTER));PlayerSkin.click(close,()->dialog.dismiss(),"Close");head.addView(close,new LinearLayout.LayoutParams(dp(32),dp(32)));body.addView(head);
        // The list scrolls and takes the remaining height through weight 1; the footer below it
        // holds the Sources tab's auto-switch toggle.
        sheetScroll=new ScrollView(this);sheetScroll.setVerticalScrollBarEnabled(false);sheetList=new LinearLayout(this);sheetList.setOrientation(LinearLayout.VERTICAL);sheetScroll.addView(sheetList,new FrameLayout.LayoutParams(-1,-2));LinearLayout.LayoutParams slist=new LinearLayout.LayoutParams(-1,0,1f);slist.topMargin=dp(12);body.addView(sheetScroll,slist);sheetFoot=new LinearLayout(this);sheetFoot.setOrientation(LinearLayout.VERTICAL);body.addView(sheetFoot,new LinearLayout.LayoutParams(-1,-2));root.addView(body,new LinearLayout.LayoutParams(0,-1,1f));dialog.setContentView(root);
        // Clears sheet references only if this dialog is still current, and bumps panelRequest so
        // a fetch started from it can't reopen results after closing.
        dialog.setOnDismissListener(d->{if(choiceSheet==dialog){sheetList=null;sheetTab=null;}if(choiceSheet==dialog){panelRequest++;choiceSheet=null;}
            // Restores the controls unless the activity is closing.
            if(!isFinishing()&&!isDestroyed())showControls();});
        // Sheet width is 60% of the screen, clamped to 320–470 dp and then to the screen. Example:
        // 2400 px at density 3 gives 1440 px, within 960–1410, so 1410 px.
        Window window=dialog.getWindow();window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));GlassPopup.overVideo(window);window.setDimAmount(0.38f);if(contentBlur)try{window.setBackgroundBlurRadius(dp(28));}catch(Throwable ignored){}window.setGravity(Gravity.END);int screenW=getResources().getDisplayMetrics().widthPixels,sheetW=Math.min(dp(470),Math.max(dp(320),(int)(screenW*.60f)));window.setLayout(Math.min(screenW,sheetW),-1);dialog.getWindow().getDecorView().setPadding(0,0,0,0);dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Controls are hidden while the sheet covers them, and the size is set again after show.
        overlay.setVisibility(View.GONE);dialog.show();window.setLayout(Math.min(screenW,sheetW),-1);
        // Slide in from the right edge.
        root.setTranslationX(sheetW);root.animate().translationX(0).setDuration(180).start();}
    /**
     * Blur is used only when the device has it turned on; any failure counts as unavailable.
     */
    boolean crossWindowBlur(){try{if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S)return false;WindowManager manager=getSystemService(WindowManager.class);return manager!=null&&manager.isCrossWindowBlurEnabled();}catch(Throwable ignored){return false;}}
    /**
     * Unknown ids do nothing.
     */
    void openSheetTab(String id){if("audio".equals(id))tracks(true);else if("subs".equals(id))tracks(false);else if("sources".equals(id))openSourcePanel();else if("speed".equals(id))showSpeedSheet();else if("sleep".equals(id))sleepSheet();}
    /**
     * close decides whether tapping a row dismisses the sheet before the callback runs.
     */
    void showSheet(String tab,String title,String sub,ArrayList<SheetRow>rows,DialogInterface.OnClickListener click,String addLabel,Runnable addClick,boolean close){
        // ensureSheet guarantees the rail, list and footer exist before they are filled.
        ensureSheet();final Dialog dialog=choiceSheet;sheetTab=tab;
        // Highlight the opened tab.
        for(int i=0;i<sheetRail.getChildCount();i++){LinearLayout v=(LinearLayout)sheetRail.getChildAt(i);boolean on=v.getTag()!=null&&v.getTag().equals(tab);v.setBackground(PlayerSkin.ripple(on?PlayerSkin.pill(this,0x1fffffff,0x47ffffff,14):null));((ImageView)v.getChildAt(0)).setColorFilter(on?0xffa9c8ff:0x9effffff);((TextView)v.getChildAt(1)).setTextColor(on?0xffffffff:0x9effffff);}
        // An empty or null subtitle hides the subtitle line.
        sheetTitle.setText(title);sheetSub.setText(sub==null?"":sub);sheetSub.setVisibility(sub==null||sub.isEmpty()?View.GONE:View.VISIBLE);
        // Rows are rebuilt on every call, so no old click handlers survive.
        sheetList.removeAllViews();
        // The optional action row sits above the rows and does not take an index.
        if(addClick!=null){TextView add=PlayerSkin.text(this,addLabel,13.5f,true,AccentUi.current(this));add.setPadding(dp(4),dp(6),dp(4),dp(10));PlayerSkin.click(add,addClick,addLabel);sheetList.addView(add);}
        // The index passed back is the position in rows, which matches the caller's values array.
        for(int i=0;i<rows.size();i++){final int idx=i;sheetList.addView(sheetRowView(rows.get(i),()->{if(close)dialog.dismiss();if(click!=null)click.onClick(dialog,idx);}));}
        // Each new list starts at the top.
        sheetScroll.scrollTo(0,0);
        // The auto-switch toggle appears only under the Sources tab.
        sheetFoot.removeAllViews();if("sources".equals(tab))sheetFoot.addView(autoSwitchRow());
    }
    /**
     * Single disabled row carrying a message, used for empty or unavailable states.
     */
    void sheetInfo(String tab,String title,String message){ArrayList<SheetRow>r=new ArrayList<>();SheetRow s=new SheetRow(message,"");s.disabled=true;r.add(s);showSheet(tab,title,"",r,null,null,null,false);}
    // Sheet row: title and meta, "● Playing" on the live stream or a quality
    // badge, plus an amber warning line.
    View sheetRowView(SheetRow row,Runnable click){
        // Row at least 52 dp tall.
        LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(12),dp(10),dp(12),dp(10));r.setMinimumHeight(dp(52));
        // Selected rows get a violet fill and border.
        r.setBackground(PlayerSkin.ripple(PlayerSkin.pill(this,row.selected?0x29a97bff:0x0fffffff,row.selected?0x99bea0ff:0x1affffff,14)));
        // Numbered rows show a number chip; unnumbered selected rows show a check icon instead.
        if(row.number!=null){TextView index=PlayerSkin.text(this,row.number,13,true,Color.WHITE);index.setGravity(Gravity.CENTER);index.setBackground(row.selected?PlayerSkin.selected(this,9):PlayerSkin.pill(this,0x1fffffff,Color.TRANSPARENT,9));LinearLayout.LayoutParams n=new LinearLayout.LayoutParams(dp(30),dp(30));n.rightMargin=dp(12);r.addView(index,n);}
        else if(row.selected){ImageView c=PlayerSkin.iconView(this,"check",0xffa9c8ff,20);LinearLayout.LayoutParams ck=new LinearLayout.LayoutParams(dp(20),dp(20));ck.rightMargin=dp(12);r.addView(c,ck);}
        LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);
        // Disabled rows use dimmer non-bold text; the title wraps to at most two lines.
        TextView t=PlayerSkin.text(this,row.title,13.5f,!row.disabled,row.disabled?0xb3ffffff:0xffffffff);t.setSingleLine(false);t.setMaxLines(2);col.addView(t);
        // Warning line in amber under the title.
        if(row.warn!=null){TextView w=PlayerSkin.text(this,"⚠ "+row.warn,11,false,0xffffc46b);LinearLayout.LayoutParams wl=new LinearLayout.LayoutParams(-2,-2);wl.topMargin=dp(2);col.addView(w,wl);}
        // Meta text wraps to at most three lines.
        if(row.sub!=null&&!row.sub.isEmpty()){TextView s=PlayerSkin.text(this,row.sub,11,false,0x9effffff);s.setSingleLine(false);s.setMaxLines(3);LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(-2,-2);sl.topMargin=dp(2);col.addView(s,sl);}
        r.addView(col,new LinearLayout.LayoutParams(0,-2,1));
        // The playing marker replaces the quality badge.
        if(row.playing){TextView p=PlayerSkin.text(this,"● Playing",10.5f,true,0xff5ee08a);LinearLayout.LayoutParams pl=new LinearLayout.LayoutParams(-2,-2);pl.leftMargin=dp(8);r.addView(p,pl);}
        else if(row.badge!=null&&!row.badge.isEmpty()){TextView b=PlayerSkin.text(this,row.badge,10,true,Color.WHITE);b.setPadding(dp(7),dp(3),dp(7),dp(3));b.setBackground(PlayerSkin.pill(this,0x24ffffff,0x33ffffff,7));LinearLayout.LayoutParams bl=new LinearLayout.LayoutParams(-2,-2);bl.leftMargin=dp(8);r.addView(b,bl);}
        // Disabled rows get no click handler.
        if(!row.disabled&&click!=null)PlayerSkin.click(r,click,row.title);
        LinearLayout.LayoutParams q=new LinearLayout.LayoutParams(-1,-2);q.bottomMargin=dp(6);r.setLayoutParams(q);return r;
    }
    // Auto-switch-source toggle; flips the autoNextSource preference.
    boolean autoNextOn(){return prefs().getBoolean("autoNextSource",true);}
    /**
     * Footer row for the "autoNextSource" preference that tryNextSource reads.
     */
    View autoSwitchRow(){
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(12),dp(10),dp(12),dp(10));
        row.setBackground(PlayerSkin.pill(this,0x47000000,0x1fffffff,14));
        LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);
        col.addView(PlayerSkin.text(this,"Auto-switch source",12.5f,true,Color.WHITE));
        TextView sub=PlayerSkin.text(this,"If a source can't play, try the next one",10.8f,false,0x9effffff);LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(-2,-2);sl.topMargin=dp(1);col.addView(sub,sl);
        row.addView(col,new LinearLayout.LayoutParams(0,-2,1));
        // The switch itself ignores taps, so the whole row is one target and the preference stays
        // the only source of truth.
        IosSwitch toggle=new IosSwitch(this);toggle.setChecked(autoNextOn());toggle.setOnClickListener(null);toggle.setClickable(false);row.addView(toggle,new LinearLayout.LayoutParams(dp(44),dp(26)));
        // Reads the stored value again, flips it and saves it, then updates the switch.
        PlayerSkin.click(row,()->{boolean now=!autoNextOn();prefs().edit().putBoolean("autoNextSource",now).apply();toggle.setChecked(now);},"Auto-switch source");
        LinearLayout.LayoutParams m=new LinearLayout.LayoutParams(-1,-2);m.topMargin=dp(8);row.setLayoutParams(m);return row;
    }
    // Dismiss the dialog, then run the action or pick.
    static void dismissThenRun(Dialog dialog,Runnable action){dialog.dismiss();action.run();}
    /**
     * Dismisses the dialog before forwarding the pick with its index.
     */
    static void dismissThenPick(Dialog dialog,DialogInterface.OnClickListener click,int which,View ignored){dialog.dismiss();click.onClick(dialog,which);}
    // Episode picker built from the player context's meta.videos.
    public void showEpisodes(){JSONObject context=playerContext;if(context==null){message("Episode context is unavailable. Playback stays here; use Back to reopen title details when ready.");return;}JSONObject shown=context.optJSONObject("meta");JSONArray videos=shown==null?null:PublicContentPolicy.array(shown,"videos");if(videos==null||videos.length()==0){message("No episode list supplied for this title. Movie playback stays here.");return;}final ArrayList<JSONObject>episodes=new ArrayList<>();final ArrayList<String>labels=new ArrayList<>();final ArrayList<Boolean>hidden=new ArrayList<>();
        // At most 300 entries are examined; entries without an id are skipped.
        for(int i=0;i<Math.min(videos.length(),300);i++){JSONObject item=videos.optJSONObject(i);if(item==null||item.optString("id").isEmpty())continue;
            // SpoilerPolicy decides from the spoiler-free setting and this episode's watched flag,
            // keyed by addon URL, type, titleId and episode id.
            boolean hide=SpoilerPolicy.hidden(prefs().getBoolean("spoilerFree",false),prefs().getBoolean(Watched.key(context.optJSONObject("addon")==null?"":this.playerContext.optJSONObject("addon").optString("url"),this.playerContext.optString("type"),this.playerContext.optString("titleId"),item.optString("id")),false),false);
            // Example label: "Current | S1 E3 | Title" for the playing episode, or "S1 E4 |
            // Spoiler hidden" when hidden.
            episodes.add(item);hidden.add(hide);labels.add((item.optString("id").equals(getIntent().getStringExtra("videoId"))?"Current | ":"")+"S"+item.optString("season","unknown")+" E"+item.optString("episode","unknown")+(hide?" | Spoiler hidden":" | "+item.optString("title",item.optString("name","Episode"))));}
        // Hidden episodes get a dialog offering sources or a reveal; others go straight to the
        // provider list with the label plus title.
        choices("Episodes",labels.toArray(new String[0]),(dialog,which)->{final JSONObject selected=episodes.get(which);final String label="S"+selected.optString("season","?")+" E"+selected.optString("episode","?");if(hidden.get(which)){new AccentDialogBuilder(this).setTitle(label+" - spoilers hidden").setMessage("Continue to sources without showing the episode title, or reveal it first. Playback stays here.").setNegativeButton("Close",null).setPositiveButton("Choose sources",(choice,ignored)->showSourcePanel(playerContext.optString("type"),selected.optString("id"),label)).setNeutralButton("Reveal title",(choice,ignored)->new AccentDialogBuilder(this).setTitle(label).setMessage(selected.optString("title",selected.optString("name","Episode"))).setNegativeButton("Close",null).setPositiveButton("Choose sources",(action,later)->showSourcePanel(playerContext.optString("type"),selected.optString("id"),label)).show()).show();return;}showSourcePanel(playerContext.optString("type"),selected.optString("id"),label+(selected.optString("title","").isEmpty()?"":" · "+selected.optString("title")));});}
    /**
     * Source list for the episode now playing.
     */
    void openSourcePanel(){showSourcePanel(getIntent().getStringExtra("type"),getIntent().getStringExtra("videoId"),getIntent().getStringExtra("episode"));}
    /**
     * Lists providers for the given episode; the label travels along so the new source can be
     * titled.
     */
    public void showSourcePanel(String type,String episodeId,String label){
        // A missing title or episode stops here.
        if(playerContext==null||type==null||episodeId==null){sheetInfo("sources","Sources","Source list isn't available for this video (offline file or opened without a title). Playback stays here.");return;}
        // Providers come from the context's "providers" array.
        final ArrayList<JSONObject>providers=new ArrayList<>();JSONArray stored=PublicContentPolicy.array(playerContext,"providers");final ArrayList<String>names=new ArrayList<>();
        // At most 20 providers are scanned, and only those whose manifest supports streams for
        // this type and episode are kept.
        if(stored!=null)for(int i=0;i<Math.min(stored.length(),20);i++){JSONObject addon=stored.optJSONObject(i),manifest=addon==null?null:addon.optJSONObject("manifest");if(manifest==null||!AddonProtocol.supports(manifest,"stream",type,episodeId))continue;providers.add(addon);names.add(manifest.optString("name","Provider"));}
        if(providers.isEmpty()){sheetInfo("sources","Sources","No installed provider supports this exact episode. Playback is unchanged.");return;}
        // Picking a provider starts the network fetch for its streams.
        choices("Sources - provider",names.toArray(new String[0]),(dialog,which)->fetchSources(providers.get(which),type,episodeId,label));}
    void fetchSources(JSONObject provider,String type,String episodeId,String label){
        // The request number is taken from panelRequest but assigned only after sheetInfo has
        // built or reused the sheet, so an increment during setup can't outdate this request.
        if(PublicContentPolicy.deny(this,provider))return;int request=panelRequest+1;sheetInfo("sources","Finding sources...","Asking "+(provider.optJSONObject("manifest")==null?"the provider":provider.optJSONObject("manifest").optString("name","the provider"))+". Current playback is unchanged.");panelRequest=request;
        // The network call runs off the main thread.
        new Thread(()->fetchSourceList(provider,type,episodeId,request,label)).start();}
    void fetchSourceList(JSONObject provider,final String type,final String episodeId,final int request,final String label){
        JSONObject result=null;
        // Redirects are not followed, both timeouts are 15 s, only HTTP 200 is read, and the body
        // is capped at 2 MiB; any failure leaves result null.
        try{String endpoint=AddonProtocol.endpoint(provider.optString("url"),"stream",type,episodeId,"");HttpURLConnection connection=(HttpURLConnection)new URL(endpoint).openConnection();connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(15000);connection.setReadTimeout(15000);connection.setRequestProperty("Accept","application/json");try{if(connection.getResponseCode()!=200)throw new Exception();ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(InputStream stream=connection.getInputStream()){byte[] buffer=new byte[8192];int read;while((read=stream.read(buffer))!=-1){if(bytes.size()+read>2097152)throw new Exception();bytes.write(buffer,0,read);}}result=DataBounds.parse(new String(bytes.toByteArray(),"UTF-8"));}finally{connection.disconnect();}}catch(Exception ignored){}
        // Result handling is passed back to the main thread.
        final JSONObject loaded=result;runOnUiThread(()->applySourceList(request,loaded,type,episodeId,label));}
    // Invalidate a pending source request.
    void cancelRequest(DialogInterface dialog,int which){panelRequest++;}
    /**
     * Bumps panelRequest so any pending result is ignored.
     */
    void cancelRequestOnDismiss(DialogInterface dialog){panelRequest++;}
    void applySourceList(int request,JSONObject loaded,String type,String episodeId,String label){
        // Drops results from an older request, a closed activity or a switched profile.
        if(!profileCurrent()||isFinishing()||isDestroyed()||request!=panelRequest)return;if(switchPanel!=null)switchPanel.dismiss();
        // Keeps at most 100 streams, skipping unsupported ones and any that ask for an Origin
        // header; each name is "name | description" cut to 500 characters.
        if(loaded==null){message("Could not load sources. Current playback is unchanged.");return;}JSONArray streams=PublicContentPolicy.array(loaded,"streams");ArrayList<JSONObject>playable=new ArrayList<>();ArrayList<String>names=new ArrayList<>();if(streams!=null)for(int i=0;i<Math.min(streams.length(),100);i++){JSONObject stream=streams.optJSONObject(i);if(stream==null)continue;if(!AddonProtocol.unsupported(stream).isEmpty())continue;boolean auth=false;for(String header:AddonProtocol.headers(stream).keySet())if(header.equalsIgnoreCase("Origin"))auth=true;if(auth)continue;playable.add(stream);String value=stream.optString("name","Source")+" | "+stream.optString("description",stream.optString("title",""));names.add(value.substring(0,Math.min(value.length(),500)));}
        if(playable.isEmpty()){sheetInfo("sources","Sources","No playable sources returned by this provider. Playback is unchanged.");return;}String current=getIntent().getStringExtra("url");sheetMarkIndex=-1;
        // Marks the row whose URL equals the playing one; with duplicates the last match wins.
        for(int i=0;i<playable.size();i++)if(current!=null&&current.equals(playable.get(i).optString("url")))sheetMarkIndex=i;
        // The list is copied as pending failover and adopted only when Switch is confirmed;
        // "Change provider" returns to the provider list.
        choices("Sources - choose",names.toArray(new String[0]),(dialog,which)->{pendingAlt=new ArrayList<>(playable);pendingAltIndex=which;confirmSwitch(playable.get(which),type,episodeId,label);},()->showSourcePanel(type,episodeId,label));
    }
    // Choosing a source switches in place; confirm first so a stray tap can't
    // silently swap a playing stream.
    void confirmSwitch(JSONObject stream,String type,String episodeId,String label){
        // The content policy can refuse the stream before any dialog appears.
        if(PublicContentPolicy.deny(this,stream))return;
        // The message names only the host of the stream URL.
        new AccentDialogBuilder(this).setTitle("Switch in this player?").setMessage("Requests media from "+Uri.parse(stream.optString("url")).getHost()+". Current movie/episode: tries current timestamp. Different episode: uses its saved progress, never the old episode's timestamp. Cuts/editions may differ; seek accuracy and format support vary. Old playback stops only after Switch. If the new source fails, open Sources again; automatic rollback is not promised.").setNegativeButton("Cancel",null).
            setPositiveButton("Switch",(p,w)->{
                // Adopt the confirmed source list as the failover list.
                if(pendingAlt!=null){altStreams=pendingAlt;altIndex=pendingAltIndex;pendingAlt=null;}
                // A manual switch resets the automatic skip count and tried URLs, so failover
                // starts fresh from the chosen source.
                autoSkips=0;altTried.clear();switchTo(type,episodeId,label,stream,false);
            }).show();}
    /** Switches stream in place, keeping the UI. PlayerSwitch decides whether
     *  the current timestamp or the target episode's saved progress is used. */
    void switchTo(String type,String episodeId,String label,JSONObject stream,boolean autoFailover){
        // The content policy can take over the switch, leaving playback untouched.
        if(PublicContentPolicy.switchItem(this,type,episodeId,label,stream))return;
        // Progress is saved under the old key before key and position change.
        if(choiceSheet!=null)choiceSheet.dismiss();save();boolean wasPlaying=prepared&&video.isPlaying();
        // PlayerSwitch picks between the current position and the target episode's saved progress.
        String next=type+":"+episodeId;int resume=PlayerSwitch.position(getIntent().getStringExtra("type"),getIntent().getStringExtra("videoId"),type,episodeId,position,prefs().getInt("resume:"+next,0));
        // The new source autostarts if the old one was playing, had failed, or this is automatic.
        video.stopPlayback();prepared=false;key=next;position=resume;autoStart=wasPlaying||failed||autoFailover;
        // The intent becomes the single record of what is playing, so restore, failover and the
        // Sources tab all see the new stream; old headers are removed first.
        getIntent().putExtra("key",key).putExtra("type",type).putExtra("videoId",episodeId).putExtra("episode",label).putExtra("url",stream.optString("url"));getIntent().removeExtra("referer");getIntent().removeExtra("agent");
        // Carry the new stream's own request headers, else its URL plays without them.
        Map<String,String>switchedHeaders=AddonProtocol.headers(stream);for(Map.Entry<String,String>header:switchedHeaders.entrySet()){if(header.getKey().equalsIgnoreCase("Referer"))getIntent().putExtra("referer",header.getValue());if(header.getKey().equalsIgnoreCase("User-Agent"))getIntent().putExtra("agent",header.getValue());}
        // Updates the visible episode label, history and activity result before opening the new
        // stream.
        episodeText.setText(label);rememberSwitch(type,episodeId,label);publishSelection();openMedia();}
    // ── Player skin + HUD ────────────────────────────────────────────────────
    void buildSkin(){
        // Full-frame overlay with a scrim background; setSafe later adds the cutout insets to its
        // padding.
        overlay=new LinearLayout(this);overlay.setOrientation(LinearLayout.VERTICAL);overlay.setPadding(dp(22),dp(16),dp(22),dp(10));overlay.setBackground(PlayerSkin.scrimsB(this));holder.addView(overlay,new FrameLayout.LayoutParams(-1,-1));
        // Top bar: back · title (+episode) · quality badge · lock · pip · more.
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.TOP);headerZone=top;
        // Back closes the player.
        top.addView(PlayerSkin.iconButton(this,"back",26,40,PlatformPlayerActivity.this::finish,"Back"),new LinearLayout.LayoutParams(dp(40),dp(40)));
        // Title comes from the "title" extra and is not changed by switches.
        LinearLayout titleCol=new LinearLayout(this);titleCol.setOrientation(LinearLayout.VERTICAL);TextView name=PlayerSkin.text(this,getIntent().getStringExtra("title"),20,true,0xffffffff);name.setLetterSpacing(-0.015f);name.setShadowLayer(dp(3),0,dp(1),0x80000000);titleCol.addView(name);
        episodeText=PlayerSkin.text(this,getIntent().getStringExtra("episode"),12.5f,false,0xb8ffffff);episodeText.setShadowLayer(dp(3),0,dp(1),0x80000000);LinearLayout.LayoutParams epl=new LinearLayout.LayoutParams(-2,-2);epl.topMargin=dp(3);titleCol.addView(episodeText,epl);LinearLayout.LayoutParams tcl=new LinearLayout.LayoutParams(0,-2,1);tcl.leftMargin=dp(10);tcl.rightMargin=dp(12);tcl.topMargin=dp(5);top.addView(titleCol,tcl);
        LinearLayout icons=new LinearLayout(this);icons.setGravity(Gravity.CENTER_VERTICAL);
        qualityBadge=PlayerSkin.badgeB(this);LinearLayout.LayoutParams qb=new LinearLayout.LayoutParams(-2,-2);qb.rightMargin=dp(10);icons.addView(qualityBadge,qb);
        // Lock hides controls and blocks gestures; the PiP button exists only on supporting
        // devices.
        icons.addView(PlayerSkin.iconButton(this,"lock",24,44,()->setLocked(true),"Lock"));if(pipSupported())icons.addView(pipItem=PlayerSkin.iconButton(this,"pip",24,44,this::enterPip,"PiP"));
        // Overflow opens the sleep sheet; its tab rail reaches tracks, sources and speed.
        icons.addView(PlayerSkin.iconButton(this,"more",24,44,PlatformPlayerActivity.this::sleepSheet,"More: sleep timer, audio, subtitles, sources, speed"));
        // The quality badge stays hidden until refreshInfo has a resolution.
        qualityBadge.setVisibility(View.GONE);
        // Top bar fixed at 44 dp of icons.
        top.addView(icons,new LinearLayout.LayoutParams(-2,dp(44)));overlay.addView(top);
        // Status text is reused for loading, buffering, audio and speed notices.
        status=PlayerSkin.text(this,"Loading source...",12,true,0xffffffff);status.setMaxLines(2);status.setSingleLine(false);status.setGravity(Gravity.CENTER);status.setShadowLayer(dp(3),0,dp(1),0xff000000);
        // The spinner belongs to holder, not the overlay, so it stays visible while controls are
        // hidden.
        buffering=new BufferSpinner(this);holder.addView(buffering,new FrameLayout.LayoutParams(dp(BUFFER_SLOT_DP),dp(BUFFER_SLOT_DP),Gravity.CENTER));
        // Centre transport: -10s · play · +10s.
        LinearLayout centre=new LinearLayout(this);centre.setGravity(Gravity.CENTER);
        // Skip buttons are 72 dp and Play is 92 dp with 46 dp side margins.
        centre.addView(skipIcon(false),new LinearLayout.LayoutParams(dp(72),dp(72)));
        // Tapping pauses when playing or when playback is wanted but buffering; otherwise it
        // starts. It then redraws the icon and restarts the auto-hide.
        play=new TextView(this);play.setGravity(Gravity.CENTER);play.setBackground(PlayerSkin.halo(this,46));play.setTextColor(0xffffffff);play.setTextSize(0,1);play.setIncludeFontPadding(false);play.setCompoundDrawablePadding(0);play.setPadding(0,dp(17),0,0);play.setContentDescription("Pause");play.setOnClickListener(v->{if(!prepared)return;if(video.isPlaying()||wantsPlay()&&isBuffering())video.pause();else video.start();update();showControls();});LinearLayout.LayoutParams playlp=new LinearLayout.LayoutParams(dp(92),dp(92));playlp.leftMargin=dp(46);playlp.rightMargin=dp(46);centre.addView(play,playlp);
        // The transport row becomes visible on READY and is hidden on failure.
        centre.addView(skipIcon(true),new LinearLayout.LayoutParams(dp(72),dp(72)));transport=centre;
        // Keep the buffering spinner centred on the Play button.
        play.addOnLayoutChangeListener((v,left,top2,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{alignBufferSpinner();});
        // Holder layout changes can move Play too, so the spinner is realigned then as well.
        holder.addOnLayoutChangeListener((v,left,top2,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{alignBufferSpinner();});
        // The centre frame takes all height between the top bar and bottom rail.
        FrameLayout centreFrame=new FrameLayout(this);centreFrame.addView(centre,new FrameLayout.LayoutParams(-1,-1));FrameLayout.LayoutParams statusLp=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);statusLp.bottomMargin=dp(8);centreFrame.addView(status,statusLp);overlay.addView(centreFrame,new LinearLayout.LayoutParams(-1,0,1));
        // Bottom rail: elapsed · progress · total, then one chip row —
        // Speed · Episodes · Subtitles · Audio · Sources · Aspect.
        LinearLayout bottom=new LinearLayout(this);bottom.setOrientation(LinearLayout.VERTICAL);
        // Elapsed time, seek bar and total on one line.
        LinearLayout progress=new LinearLayout(this);progress.setGravity(Gravity.CENTER_VERTICAL);
        // Tabular digits keep the clock width steady as digits change.
        time=PlayerSkin.text(this,"00:00",12.5f,true,0xffffffff);totalTime=PlayerSkin.text(this,"--:--",12.5f,true,0xb3ffffff);time.setFontFeatureSettings("tnum");totalTime.setFontFeatureSettings("tnum");
        // Dragging previews the target time; the seek happens only on release. Example: progress
        // 250 on a 600000 ms source seeks to 150000 ms.
        seek=new SeekBar(this);seek.setMax(1000);PlayerSkin.styleSeekB(this,seek);seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar bar,int progress,boolean user){if(user&&prepared&&video.getDuration()>0)time.setText(clock((int)(video.getDuration()*(progress/1000.0))));}public void onStartTrackingTouch(SeekBar b){seeking=true;}public void onStopTrackingTouch(SeekBar b){if(prepared&&video.getDuration()>0)video.seekTo((int)(video.getDuration()*(b.getProgress()/1000.0)));seeking=false;}});
        // The seek bar takes the remaining width between the two time labels.
        progress.addView(time);LinearLayout.LayoutParams seekLp=new LinearLayout.LayoutParams(0,dp(30),1);seekLp.leftMargin=dp(2);seekLp.rightMargin=dp(2);progress.addView(seek,seekLp);progress.addView(totalTime);bottom.addView(progress);
        LinearLayout tools=new LinearLayout(this);tools.setGravity(Gravity.CENTER_VERTICAL);
        // Aspect toggles crop and switches the label between Fit and Fill.
        speedChip=PlayerSkin.textButton(this,"speed","Speed","1x",PlatformPlayerActivity.this::showSpeedSheet);speed=speedChip.value;PlayerSkin.Chip eps=PlayerSkin.textButton(this,"eps","Episodes",null,PlatformPlayerActivity.this::showEpisodes);subsChip=PlayerSkin.textButton(this,"subs","Subtitles",null,()->tracks(false));audioChip=PlayerSkin.textButton(this,"audio","Audio",null,()->tracks(true));sourcesChip=PlayerSkin.textButton(this,"layers","Sources",null,PlatformPlayerActivity.this::openSourcePanel);PlayerSkin.Chip fitChip=PlayerSkin.textButton(this,"aspect","Aspect","Fit",()->{crop=!crop;resize();fit.setText(crop?"Fill":"Fit");});fit=fitChip.value;fitChip.root.setContentDescription("Aspect: Fit / Fill");
        PlayerSkin.Chip[] toolButtons={speedChip,eps,subsChip,audioChip,sourcesChip,fitChip};
        // Equal-weight spacers spread the chips across the row when it's wider than its content.
        for(int i=0;i<toolButtons.length;i++){if(i>0)tools.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));
            LinearLayout.LayoutParams chip=new LinearLayout.LayoutParams(-2,dp(38));if(i>0)chip.leftMargin=dp(6);tools.addView(toolButtons[i].root,chip);}
        // Negative margins let the chip row extend slightly past the overlay padding; the scroller
        // handles narrow screens.
        HorizontalScrollView toolScroll=new HorizontalScrollView(this);toolScroll.setHorizontalScrollBarEnabled(false);toolScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);toolScroll.setFillViewport(true);toolScroll.addView(tools,new FrameLayout.LayoutParams(-1,-2));LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(-1,-2);tl.topMargin=dp(6);tl.leftMargin=-dp(8);tl.rightMargin=-dp(8);bottom.addView(toolScroll,tl);toolsZone=bottom;overlay.addView(bottom,new LinearLayout.LayoutParams(-1,-2));
        // Unlock button shown while locked, floating at mid-left.
        unlockButton=PlayerSkin.iconButton(this,"lock",22,48,()->setLocked(false),"Unlock");unlockButton.setBackground(PlayerSkin.ripple(PlayerSkin.pill(this,0x73000000,0x40ffffff,24)));unlockButton.setVisibility(View.GONE);FrameLayout.LayoutParams ul=new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.CENTER_VERTICAL|Gravity.START);ul.leftMargin=dp(28);holder.addView(unlockButton,ul);applySafeInsets();}
    /**
     * The forward icon is the replay icon mirrored; the "10" label sits just below centre.
     */
    FrameLayout skipIcon(boolean forward){FrameLayout wrap=new FrameLayout(this);wrap.setBackground(PlayerSkin.halo(this,36));ImageView replay=PlayerSkin.iconView(this,"replay",Color.WHITE,44);if(forward)replay.setScaleX(-1);wrap.addView(replay,new FrameLayout.LayoutParams(dp(44),dp(44),Gravity.CENTER));TextView ten=PlayerSkin.text(this,"10",10,true,0xffffffff);FrameLayout.LayoutParams tl=new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER);tl.topMargin=dp(3);wrap.addView(ten,tl);PlayerSkin.click(wrap,()->{if(forward)skip(10000);else skip(-10000);},forward?"Forward 10 seconds":"Back 10 seconds");return wrap;}
    /**
     * The spinner's visibility doubles as the buffering flag.
     */
    boolean isBuffering(){return buffering!=null&&buffering.getVisibility()==View.VISIBLE;}
    /**
     * INVISIBLE keeps Play's layout slot, so the spinner can still align to it. When buffering
     * ends the icon is refreshed and the auto-hide re-armed if the controls are up.
     */
    void syncPlayButton(){
        // The spinner takes Play's place while buffering.
        if(play==null)return;boolean buffering=isBuffering();play.setVisibility(buffering?View.INVISIBLE:View.VISIBLE);play.setEnabled(!buffering);if(!buffering){update();alignBufferSpinner();if(overlay!=null&&overlay.getVisibility()==View.VISIBLE&&!locked&&!failed){handler.removeCallbacks(hideControls);handler.postDelayed(hideControls,3500);}}}
    /**
     * Uses the player's state when available, else the view's playing flag; any exception counts
     * as not playing.
     */
    boolean wantsPlay(){try{return media!=null?pauseIcon(media.getPlaybackState(),media.getPlayWhenReady()):video!=null&&video.isPlaying();}catch(Exception ignored){return false;}}
    /**
     * True means show Pause: playback is wanted and the player is neither idle nor ended.
     */
    static boolean pauseIcon(int state,boolean playWhenReady){return state!=Player.STATE_ENDED&&state!=Player.STATE_IDLE&&playWhenReady;}
    /**
     * In PiP the spinner is centred at half scale. Otherwise it waits for both views to be laid
     * out, finds Play's centre in holder coordinates minus Play's own translation, and moves the
     * spinner there.
     */
    void alignBufferSpinner(){if(buffering==null||play==null||holder==null)return;if(isInPictureInPictureMode()){buffering.setTranslationX(0);buffering.setTranslationY(0);buffering.setScaleX(.5f);buffering.setScaleY(.5f);return;}buffering.setScaleX(1f);buffering.setScaleY(1f);if(play.getWidth()==0||buffering.getWidth()==0)return;int[]playInWindow=new int[2],holderInWindow=new int[2];play.getLocationInWindow(playInWindow);holder.getLocationInWindow(holderInWindow);float targetCenterX=playInWindow[0]-holderInWindow[0]+play.getWidth()/2f-play.getTranslationX();float targetCenterY=playInWindow[1]-holderInWindow[1]+play.getHeight()/2f-play.getTranslationY();float boxCenterX=buffering.getLeft()+buffering.getWidth()/2f,boxCenterY=buffering.getTop()+buffering.getHeight()/2f;
        // While the controls are hidden, reuse the last known Play centre.
        if(overlay!=null&&overlay.getVisibility()!=View.VISIBLE&&play.getWidth()>0&&lastPlayCentre!=null){targetCenterX=lastPlayCentre[0];targetCenterY=lastPlayCentre[1];}else{lastPlayCentre=new float[]{targetCenterX,targetCenterY};}buffering.setTranslationX(targetCenterX-boxCenterX);buffering.setTranslationY(targetCenterY-boxCenterY);}
    // Keep the controls clear of the display cutout.
    void applySafeInsets(){
        // Only the display cutout's safe insets are used; system bars are hidden anyway.
        holder.setOnApplyWindowInsetsListener((view,insets)->{
            int left=0,top=0,right=0,bottom=0;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&insets.getDisplayCutout()!=null){
                DisplayCutout cut=insets.getDisplayCutout();left=cut.getSafeInsetLeft();top=cut.getSafeInsetTop();right=cut.getSafeInsetRight();bottom=cut.getSafeInsetBottom();
            }
            // Called on every inset dispatch; setSafe skips repeats.
            setSafe(left,top,right,bottom);
            // Insets are returned unconsumed so children still receive them.
            return insets;
        });
        // Forces a first dispatch so the padding is right before any cutout change.
        holder.requestApplyInsets();
    }
    /**
     * Skips work unless the insets or the overlay padding differ. It shifts the overlay, unlock
     * button, HUD and subtitle label clear of the cutout.
     */
    void setSafe(int left,int top,int right,int bottom){if(left==safeL&&top==safeT&&right==safeR&&bottom==safeB&&overlay.getPaddingTop()==dp(16)+top)return;safeL=left;safeT=top;safeR=right;safeB=bottom;overlay.setPadding(dp(22),dp(16)+top,dp(22),dp(10)+bottom);if(unlockButton!=null){FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)unlockButton.getLayoutParams();lp.leftMargin=dp(28)+left;unlockButton.setLayoutParams(lp);}if(levelHud!=null)levelHud.setSafe(left,right);if(subtitles!=null){FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)subtitles.getLayoutParams();lp.leftMargin=left;lp.rightMargin=right;subtitles.setLayoutParams(lp);}}
    /** A labelled tappable group: an icon and/or a label, with a single hit target. */
    LinearLayout clusterItem(String icon,String text,Runnable click){
        LinearLayout group=new LinearLayout(this);group.setGravity(Gravity.CENTER_VERTICAL);group.setPadding(dp(11),0,dp(11),0);
        if(icon!=null)group.addView(PlayerSkin.iconView(this,icon,0xffffffff,20),new LinearLayout.LayoutParams(dp(20),dp(20)));
        if(text!=null){TextView tv=PlayerSkin.text(this,text,12.5f,true,0xffffffff);LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(-2,-2);tl.leftMargin=dp(6);group.addView(tv,tl);}
        if(click!=null){group.setBackground(PlayerSkin.ripple(null));PlayerSkin.click(group,click,text==null?"":text);}
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(32));group.setLayoutParams(lp);return group;
    }
    /**
     * Circle-styled variant of skipIcon: mirrored replay icon for forward, and skip by 10000 ms.
     */
    FrameLayout skipCircle(boolean forward){FrameLayout wrap=PlayerSkin.circle(this,"replay",58,30,()->{if(forward)skip(10000);else skip(-10000);},forward?"Forward 10 seconds":"Back 10 seconds");if(forward)wrap.getChildAt(0).setScaleX(-1);TextView ten=PlayerSkin.text(this,"10",8.5f,true,0xffffffff);FrameLayout.LayoutParams tl=new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER);tl.topMargin=dp(2);wrap.addView(ten,tl);return wrap;}
    // Fills the quality badge and the Sources/Audio/Subtitles chip values from
    // the current video format, audio format and selected text track.
    void refreshInfo(){if(media==null||qualityBadge==null)return;try{Format v=media.getVideoFormat();String q=v==null?"":PlayerSkin.qualityLabel(v.width,v.height);qualityBadge.setText((q.equals("720p")||q.equals("1080p")||q.equals("1440p"))?"HD "+q:q);View holderView=(View)qualityBadge.getTag();qualityBadge.setVisibility(q.isEmpty()?View.GONE:View.VISIBLE);if(holderView!=null)holderView.setVisibility(q.isEmpty()?View.GONE:View.VISIBLE);PlayerSkin.chipValue(sourcesChip,q);
        // An undetermined "und" language shows blank; others are upper-cased and cut to 3
        // characters, e.g. "pt-br" becomes "PT-".
        Format a=media.getAudioFormat();String lang=a==null||a.language==null||"und".equals(a.language)?"":a.language.toUpperCase(Locale.ROOT);PlayerSkin.chipValue(audioChip,lang.length()>3?lang.substring(0,3):lang);
        // "Off" unless a text track is selected; a selected track shows its language, or "On"
        // without one. The last selected track wins.
        String sub="Off";for(Tracks.Group g:media.getCurrentTracks().getGroups())if(g.getType()==C.TRACK_TYPE_TEXT&&g.isSelected())for(int i=0;i<g.length;i++)if(g.isTrackSelected(i)){Format f=g.getTrackFormat(i);sub=f.language!=null&&!f.language.isEmpty()?f.language.toUpperCase(Locale.ROOT):"On";}
        // Any exception while reading tracks leaves the chips as they were.
        PlayerSkin.chipValue(subsChip,sub.length()>3?sub.substring(0,3):sub);}catch(Exception ignored){}}
    // Locking hides the controls and blocks gestures until unlocked.
    void setLocked(boolean value){locked=value;handler.removeCallbacks(hideUnlock);if(value){handler.removeCallbacks(hideControls);overlay.setVisibility(View.GONE);if(gestureRoot!=null)gestureRoot.cancelGesture();showUnlock();}else{unlockButton.setVisibility(View.GONE);showControls();}}
    /**
     * Each call restarts the 2500 ms hide timer.
     */
    void showUnlock(){unlockButton.setVisibility(View.VISIBLE);handler.removeCallbacks(hideUnlock);handler.postDelayed(hideUnlock,2500);}
    /**
     * Back is swallowed while locked and only reveals the unlock button.
     */
    @Override public void onBackPressed(){if(locked){showUnlock();return;}super.onBackPressed();}
    // ── Picture-in-picture ───────────────────────────────────────────────────
    boolean pipSupported(){try{return getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE);}catch(Exception ignored){return false;}}
    /**
     * Any failure to enter PiP is reported in the status line instead of crashing.
     */
    void enterPip(){
        if(!pipSupported())return;try{
            PictureInPictureParams.Builder params=new PictureInPictureParams.Builder();
            // Match the video's aspect, clamped to 0.42–2.38.
            Format v=media==null?null:media.getVideoFormat();
            // Rotated video swaps width and height before the ratio is taken; ratios outside
            // 0.42–2.38 are clamped. Example: 3840x1600 is 2.4, so 238:100 is used.
            if(v!=null&&v.width>0&&v.height>0){int w=v.width,h=v.height;if(v.rotationDegrees==90||v.rotationDegrees==270){int t=w;w=h;h=t;}float ar=(float)w/h;if(ar>2.38f){w=238;h=100;}if(ar<.42f){w=42;h=100;}params.setAspectRatio(new Rational(w,h));}
            // Controls are hidden before the window shrinks.
            overlay.setVisibility(View.GONE);enterPictureInPictureMode(params.build());
        }catch(Exception ignored){status.setVisibility(View.VISIBLE);status.setText("Picture-in-picture isn't available here.");}
    }
    /**
     * Entering PiP hides every overlay piece and closes the sheet; leaving restores immersive mode
     * and the controls unless failed or locked.
     */
    @Override public void onPictureInPictureModeChanged(boolean active,Configuration config){super.onPictureInPictureModeChanged(active,config);alignBufferSpinner();if(active){handler.removeCallbacks(hideControls);overlay.setVisibility(View.GONE);if(choiceSheet!=null)choiceSheet.dismiss();if(levelHud!=null)levelHud.setVisibility(View.GONE);if(unlockButton!=null)unlockButton.setVisibility(View.GONE);}else{immersive();if(!failed&&!locked)showControls();}}
    // Going to background pauses the player, so sound does not continue behind
    // the app. The watch position is saved first.
    @Override protected void onStop(){super.onStop();if(media!=null&&!isChangingConfigurations()){save();media.pause();}
        // The widget refreshes on every stop, so it can show the newly saved progress.
        YoruWidget.refresh(this);}
    // ── Sleep timer ──────────────────────────────────────────────────────────
    void sleepSheet(){
        // 0 means off and -1 means end of episode; both arrays are read by the same index.
        final int[]mins={0,15,30,45,60,-1};final String[]labels={"Off","15 min","30 min","45 min","60 min","End of episode"};
        // Remaining milliseconds, never negative.
        ArrayList<SheetRow>rows=new ArrayList<>();long left=sleepAt==0?0:Math.max(0,sleepAt-SystemClock.elapsedRealtime());
        // Minutes left round up by one, e.g. 14 min 20 s shows "15 min left".
        for(int i=0;i<6;i++){SheetRow row=new SheetRow(labels[i],"");if(mins[i]==0)row.selected=sleepAt==0&&!sleepEndOfEpisode;else if(mins[i]==-1)row.selected=sleepEndOfEpisode;if(row.selected&&left>0)row.sub=(left/60000+1)+" min left";rows.add(row);}
        // While a timed sleep runs, the "Off" row also shows the remaining time.
        if(sleepAt>0&&left>0)rows.get(0).sub="Timer running: "+(left/60000+1)+" min left";
        // close is true, so a pick dismisses the sheet before setSleep runs.
        showSheet("sleep","Sleep timer","Pauses playback when it runs out",rows,(d,w)->setSleep(mins[w],labels[w]),null,null,true);
    }
    /**
     * Any change cancels the old timer first; elapsedRealtime keeps counting while the device
     * sleeps.
     */
    void setSleep(int minutes,String label){handler.removeCallbacks(sleepFire);sleepAt=0;sleepEndOfEpisode=minutes==-1;if(minutes>0){sleepAt=SystemClock.elapsedRealtime()+(long)minutes*60000;handler.postDelayed(sleepFire,(long)minutes*60000);}Toast.makeText(this,minutes==0?"Sleep timer off":"Sleep timer: "+label,Toast.LENGTH_SHORT).show();}
    /**
     * Pauses, keeps the overlay visible with no auto-hide, and updates the icon.
     */
    void sleepNow(){sleepAt=0;if(media!=null)media.pause();update();status.setVisibility(View.VISIBLE);status.setText("Sleep timer: paused");overlay.setVisibility(View.VISIBLE);handler.removeCallbacks(hideControls);}
    // "End of episode": halt instead of auto-advancing when the current episode
    // finishes; otherwise offer the next episode.
    void episodeEnded(){if(sleepEndOfEpisode){sleepEndOfEpisode=false;status.setText("Sleep timer: stopped at the end of the episode");return;}if(prefs().getBoolean("autoNextEpisode",true)&&!getIntent().getBooleanExtra("offline",false)){JSONObject next=nextEpisode();if(next!=null)showNextCard(next);}}
    // ── Next episode ─────────────────────────────────────────────────────────
    JSONObject nextEpisode(){try{JSONObject meta=playerContext==null?null:playerContext.optJSONObject("meta");JSONArray videos=meta==null?null:PublicContentPolicy.array(meta,"videos");String current=getIntent().getStringExtra("videoId");if(videos==null||current==null)return null;JSONObject now=null;for(int i=0;i<videos.length();i++){JSONObject v=videos.optJSONObject(i);if(v!=null&&current.equals(v.optString("id")))now=v;}if(now==null)return null;int seas=now.optInt("season",0),epi=now.optInt("episode",0);JSONObject best=null;int bs=Integer.MAX_VALUE,be=Integer.MAX_VALUE;for(int i=0;i<videos.length();i++){JSONObject v=videos.optJSONObject(i);if(v==null||v.optString("id").isEmpty()||current.equals(v.optString("id")))continue;int s=v.optInt("season",0),e=v.optInt("episode",0);boolean after=(s!=0||seas==0)&&(s>seas||(s==seas&&e>epi));if(after&&(s<bs||(s==bs&&e<be))){best=v;bs=s;be=e;}}return best;}catch(Exception ignored){return null;}}
    /**
     * Label form "S2 E5", with "?" for missing fields.
     */
    String episodeLabel(JSONObject episode){return"S"+episode.optString("season","?")+" E"+episode.optString("episode","?");}
    /**
     * The next episode comes from nextEpisode: the smallest (season, episode) pair after the
     * current one. Season 0 entries are skipped unless the current season is 0. Example: at S1 E8,
     * entries S0 E1, S1 E9 and S2 E1 give S1 E9.
     */
    void showNextCard(JSONObject next){
        nextPending=next;
        if(nextCard==null){
            // Card built once and reused for later episodes.
            LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(14),dp(10),dp(14),dp(10));card.setBackground(PlayerSkin.panel(this,18));
            nextCardTitle=PlayerSkin.text(this,"",13.5f,true,0xffffffff);card.addView(nextCardTitle);
            // Progress bar scales from its left edge as the countdown runs.
            View bar=new View(this);bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xff6ea8ff,0xffa97bff}));bar.setPivotX(0);LinearLayout.LayoutParams bl=new LinearLayout.LayoutParams(-1,dp(3));bl.topMargin=dp(6);card.addView(bar,bl);nextCardBar=bar;
            // Auto-advance can be cancelled or started immediately.
            LinearLayout actions=new LinearLayout(this);actions.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);TextView cancel=PlayerSkin.text(this,"Cancel",13,true,0xb3ffffff);cancel.setPadding(dp(12),dp(8),dp(12),dp(8));cancel.setBackground(PlayerSkin.ripple(null));PlayerSkin.click(cancel,PlatformPlayerActivity.this::cancelNext,"Cancel next episode");TextView play2=PlayerSkin.text(this,"Play now",13,true,0xff10121a);play2.setPadding(dp(14),dp(8),dp(14),dp(8));play2.setBackground(PlayerSkin.ripple(PlayerSkin.pill(this,0xebffffff,0,16)));PlayerSkin.click(play2,PlatformPlayerActivity.this::playNextNow,"Play next episode now");actions.addView(cancel);LinearLayout.LayoutParams spacer=new LinearLayout.LayoutParams(-2,-2);spacer.leftMargin=dp(6);actions.addView(play2,spacer);LinearLayout.LayoutParams al=new LinearLayout.LayoutParams(-1,-2);al.topMargin=dp(8);card.addView(actions,al);
            // Fixed at the bottom right, 130 dp up so it clears the bottom rail.
            FrameLayout.LayoutParams cl=new FrameLayout.LayoutParams(dp(250),-2,Gravity.BOTTOM|Gravity.END);cl.rightMargin=dp(20);cl.bottomMargin=dp(130);nextCard=card;holder.addView(card,cl);
        }
        // Countdown starts at 5 seconds.
        nextCount=5;nextCard.setVisibility(View.VISIBLE);tickNext();
    }
    /**
     * Shows 5, 4, 3, 2, 1 with the bar at 5/5 down to 1/5, then plays about five seconds after the
     * card appeared.
     */
    void tickNext(){if(nextPending==null||nextCard==null)return;if(nextCount<=0){playNextNow();return;}nextCardTitle.setText("Next episode in "+nextCount+"…  ·  "+episodeLabel(nextPending));nextCardBar.setScaleX(nextCount/5f);nextCount--;handler.postDelayed(nextTick,1000);}
    /**
     * openMedia also calls this, so any switch cancels a pending auto-advance.
     */
    void cancelNext(){handler.removeCallbacks(nextTick);nextPending=null;if(nextCard!=null)nextCard.setVisibility(View.GONE);}
    /**
     * Reads the pending episode before cancelNext clears it.
     */
    void playNextNow(){
        JSONObject next=nextPending;cancelNext();if(next==null||playerContext==null)return;
        // Type comes from the context, falling back to the intent.
        String type=playerContext.optString("type",getIntent().getStringExtra("type")),id=next.optString("id"),label=episodeLabel(next)+(next.optString("title","").isEmpty()?"":" · "+next.optString("title"));
        // Prefer the current addon, else the first provider that supports the episode.
        JSONObject choice=null,manifest=playerContext.optJSONObject("addon");JSONArray providers=PublicContentPolicy.array(playerContext,"providers");
        // The addon the title was opened from wins if it serves this episode.
        if(manifest!=null&&manifest.optJSONObject("manifest")!=null&&AddonProtocol.supports(manifest.optJSONObject("manifest"),"stream",type,id))choice=manifest;
        for(int i=0;providers!=null&&i<providers.length()&&choice==null;i++){JSONObject provider=providers.optJSONObject(i);if(provider!=null&&provider.optJSONObject("manifest")!=null&&AddonProtocol.supports(provider.optJSONObject("manifest"),"stream",type,id))choice=provider;}
        // Without a matching provider the user picks manually.
        if(choice==null){showSourcePanel(type,id,label);return;} // No provider: the user picks a source for the new episode.
        status.setVisibility(View.VISIBLE);status.setText("Loading "+episodeLabel(next)+"...");buffering.setVisibility(View.VISIBLE);
        // Prefer a source with the same name as the one now playing.
        String want=altIndex>=0&&altIndex<altStreams.size()?altStreams.get(altIndex).optString("name"):"";
        // Pre-incrementing panelRequest means any later sheet action or dismiss makes this result
        // stale.
        final JSONObject provider=choice;int request=++panelRequest;new Thread(()->{JSONObject list=loadStreams(provider,type,id);runOnUiThread(()->nextLoaded(request,list,provider,type,id,label,want));}).start();
    }
    /**
     * Same limits as fetchSourceList: no redirects, 15 s timeouts, HTTP 200 only, 2 MiB cap, and
     * null on any failure.
     */
    JSONObject loadStreams(JSONObject provider,String type,String id){HttpURLConnection connection=null;try{connection=(HttpURLConnection)new URL(AddonProtocol.endpoint(provider.optString("url"),"stream",type,id,"")).openConnection();connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(15000);connection.setReadTimeout(15000);connection.setRequestProperty("Accept","application/json");if(connection.getResponseCode()!=200)return null;ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(InputStream stream=connection.getInputStream()){byte[]buffer=new byte[8192];int read;while((read=stream.read(buffer))!=-1){if(bytes.size()+read>2097152)return null;bytes.write(buffer,0,read);}}return DataBounds.parse(new String(bytes.toByteArray(),"UTF-8"));}catch(Exception ignored){return null;}finally{if(connection!=null)connection.disconnect();}}
    void nextLoaded(int request,JSONObject loaded,JSONObject provider,String type,String episodeId,String label,String want){
        // The filter matches applySourceList's, but also drops streams without a URL and tests for
        // Origin by text.
        if(!profileCurrent()||isFinishing()||isDestroyed()||request!=panelRequest)return;buffering.setVisibility(View.GONE);ArrayList<JSONObject>playable=new ArrayList<>();JSONArray streams=loaded==null?null:PublicContentPolicy.array(loaded,"streams");if(streams!=null)for(int i=0;i<Math.min(streams.length(),100);i++){JSONObject stream=streams.optJSONObject(i);if(stream==null||stream.optString("url").isEmpty()||!AddonProtocol.unsupported(stream).isEmpty()||AddonProtocol.headers(stream).keySet().toString().toLowerCase(Locale.ROOT).contains("origin"))continue;playable.add(stream);}
        // Without playable streams the manual provider fetch takes over. Otherwise the first
        // stream with the same name as the playing one is chosen, or index 0.
        if(playable.isEmpty()){fetchSources(provider,type,episodeId,label);return;}int index=0;for(int i=0;i<playable.size();i++){if(!want.isEmpty()&&want.equals(playable.get(i).optString("name"))){index=i;break;}}
        // The episode's list becomes the failover list; autoFailover true makes the new source
        // start on its own.
        altStreams=playable;altIndex=index;autoSkips=0;altTried.clear();position=0;switchTo(type,episodeId,label,playable.get(index),true);
    }
    /** A source failed: try the next one when allowed, else show the failure
     *  panel with the reason and the number of automatic retries. */
    void sourceFailed(String detail,boolean recoverableStart){handler.removeCallbacks(stallCheck);prepared=false;failed=true;buffering.setVisibility(View.GONE);seek.setEnabled(false);if(recoverableStart&&tryNextSource())return;transport.setVisibility(View.INVISIBLE);overlay.setVisibility(View.GONE);String more=autoSkips>0?"\n\nAlso tried "+autoSkips+" other source"+(autoSkips==1?"":"s")+" automatically.":"";failureText.setText("This source could not play\n\n"+detail+more+"\n\nRetry, or pick another source.");failure.setVisibility(View.VISIBLE);}
    /** Auto-failover to the next untried source of this episode when Auto-switch
     *  source is on. Bounded by the streams present, the tried URLs and
     *  MAX_AUTO_SKIPS. Returns true when a retry starts. */
    boolean tryNextSource(){if(!autoNextOn()||altStreams==null||altStreams.isEmpty()||autoSkips>=MAX_AUTO_SKIPS||isFinishing()||isDestroyed())return false;final String type=getIntent().getStringExtra("type"),id=getIntent().getStringExtra("videoId"),label=getIntent().getStringExtra("episode");if(type==null||id==null||getIntent().getBooleanExtra("offline",false))return false;for(int step=1,n=altStreams.size();step<=n;step++){final int index=((altIndex<0?-1:altIndex)+step)%n<0?((altIndex<0?-1:altIndex)+step)%n+n:((altIndex<0?-1:altIndex)+step)%n;final JSONObject next=altStreams.get(index);String nextUrl=next==null?"":next.optString("url");if(nextUrl.isEmpty()||altTried.contains(nextUrl))continue;
        // Steps cyclically from altIndex + 1 and skips URLs already tried. Example: altIndex 2
        // with 5 streams tries 3, 4, 0, 1, 2; an unset index starts at 0. The toast shows a
        // 1-based position, such as "(4/5)".
        autoSkips++;altIndex=index;altTried.add(nextUrl);failure.setVisibility(View.GONE);buffering.setVisibility(View.VISIBLE);status.setVisibility(View.VISIBLE);status.setText("Next source...");Toast.makeText(this,"Next source... ("+((index+1))+"/"+n+")",Toast.LENGTH_SHORT).show();
        // switchTo replaces the player; run it after the failing callback returns.
        handler.post(()->{if(!isFinishing()&&!isDestroyed()&&profileCurrent())switchTo(type,id,label,next,true);});return true;}
        // Every stream was tried or has no URL, so the failure panel is shown.
        return false;}
    /** Watchdog: if nothing has buffered for STALL_MS while still initially
     *  loading, the source is stuck — treat it as a failed source. */
    void checkStall(){if(media==null||everReady||failed||isFinishing()||isDestroyed())return;long now=System.currentTimeMillis();long buf=media.getBufferedPosition();if(buf>lastBuffered+300){lastBuffered=buf;stallSince=now;}if(media.getPlaybackState()==Player.STATE_BUFFERING&&now-stallSince>STALL_MS){Log.w("yoru_player","source stuck loading for "+(now-stallSince)+" ms");try{media.stop();}catch(Exception ignored){}sourceFailed("The source stopped loading (stuck buffering).",true);return;}if(media.getPlaybackState()==Player.STATE_BUFFERING||media.getPlaybackState()==Player.STATE_IDLE)handler.postDelayed(stallCheck,3000);}
    /** Failover list from the player context, used only when it belongs to
     *  the video being played. */
    void loadAltStreams(){try{if(playerContext==null)return;JSONArray raw=PublicContentPolicy.array(playerContext,"streams");String listVideoId=playerContext.optString("streamsVideoId","");if(raw==null||!listVideoId.equals(getIntent().getStringExtra("videoId")))return;ArrayList<JSONObject>list=new ArrayList<>();for(int i=0;i<Math.min(raw.length(),100);i++){JSONObject item=raw.optJSONObject(i);if(item!=null&&!item.optString("url").isEmpty())list.add(item);}altStreams=list;altIndex=playerContext.optInt("streamIndex",-1);String current=getIntent().getStringExtra("url");if(altIndex<0&&current!=null)for(int i=0;i<list.size();i++)if(current.equals(list.get(i).optString("url")))altIndex=i;}catch(Exception ignored){}}
    /** Records a switch made inside the player at the top of the history list. */
    void rememberSwitch(String type,String episodeId,String label){try{if(playerContext==null)return;JSONObject item=new JSONObject();JSONObject meta=playerContext.optJSONObject("meta");item.put("key",key).put("name",meta==null?"Title":meta.optString("name","Title")).put("episode",label).put("type",type).put("titleId",playerContext.optString("titleId")).put("videoId",episodeId).put("addon",playerContext.optJSONObject("addon")).put("meta",meta);JSONArray previous=new JSONArray(prefs().getString("history","[]"));JSONArray rows=new JSONArray();rows.put(item);for(int i=0;i<previous.length()&&rows.length()<20;i++){JSONObject old=previous.optJSONObject(i);if(old!=null&&!key.equals(old.optString("key")))rows.put(old);}// Drop the oldest entries until the list fits the size limit.
            // The list keeps at most 20 entries, with this key first and older entries for the
            // same key dropped.
            while(rows.length()>1&&rows.toString().length()>2097152)rows.remove(rows.length()-1);if(rows.toString().length()<=2097152)prefs().edit().putString("history",rows.toString()).apply();}catch(Exception ignored){}}
    /**
     * Plain row model: number, badge and playing are for the source chooser; a disabled row has no
     * click handler.
     */
    static final class SheetRow{String title,sub,badge,warn,number;boolean selected,playing,disabled;SheetRow(String title,String sub){this.title=title;this.sub=sub;}}
    // ── Playback speed sheet ─────────────────────────────────────────────────
    public void showSpeedSheet(){if(!prepared){sheetInfo("speed","Playback speed","Speed can be changed once the video has loaded.");return;}final float[]values={0.5f,0.75f,1f,1.25f,1.5f,2f};final String[]labels={"0.5x","0.75x","1x","1.25x","1.5x","2x"};ArrayList<SheetRow>rows=new ArrayList<>();for(int i=0;i<values.length;i++){SheetRow r=new SheetRow(labels[i],i==2?"Normal":"");r.selected=Math.abs(values[i]-rate)<0.01f;rows.add(r);}showSheet("speed","Playback speed","Now "+speed.getText(),rows,(d,w)->{try{boolean playing=video.isPlaying();media.setPlaybackSpeed(values[w]);if(!playing)video.pause();rate=values[w];speed.setText(labels[w]);status.setVisibility(View.VISIBLE);status.setText("Speed requested: "+labels[w]);}catch(Exception ignored){status.setText("Speed changes not supported for this source/device.");}},null,null,true);}
    /**
     * Returns the status text to show, or "" when no preference is set; the override applies to
     * the current player only.
     */
    String applyPreferredAudio(){String requested=AudioPreference.language(prefs().getString("preferredAudio",""));if(requested.isEmpty())return "";media.setTrackSelectionParameters(media.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(requested).build());return AudioPreference.label(prefs().getString("preferredAudio",""))+" audio requested. Use Audio to check; availability varies.";}
    // Audio or subtitle track sheet; items hold an override, null for "Off" or
    // "unsupported" for an audio track the device can't decode.
    void tracks(boolean audio){if(!prepared||media==null){sheetInfo(audio?"audio":"subs",audio?"Audio":"Subtitles","Tracks show here once the video has loaded.");return;}int type=audio?C.TRACK_TYPE_AUDIO:C.TRACK_TYPE_TEXT;final ArrayList<Object>items=new ArrayList<>();final ArrayList<String>labels=new ArrayList<>();if(!audio){items.add(null);labels.add("Off");}UnmodifiableIterator<Tracks.Group>groups=media.getCurrentTracks().getGroups().iterator();int count=0;while(groups.hasNext()){Tracks.Group group=groups.next();if(group.getType()!=type)continue;for(int i=0;i<group.length;i++){Format format=group.getTrackFormat(i);String label;if(audio){count++;label=PlayerEngine.audioRow(format,count);if(!group.isTrackSupported(i,true))label+=" (not supported on this phone)";else if(group.isTrackSelected(i))label="✓ "+label;items.add(group.isTrackSupported(i,true)?new TrackSelectionOverride(group.getMediaTrackGroup(),i):"unsupported");}else if(group.isTrackSupported(i)){label="Subtitle "+(format.language==null?"language unspecified":format.language)+(format.label==null||format.label.isEmpty()?"":" | "+format.label);items.add(new TrackSelectionOverride(group.getMediaTrackGroup(),i));}else continue;labels.add(label);}}
    // An empty audio list means the source has only its default track.
    if(audio&&labels.isEmpty()){sheetInfo("audio","Audio","This source reports no separate audio tracks. If you hear sound, it is the only one.");return;}
    // One entry means only "Off" exists.
    if(!audio&&labels.size()==1){sheetInfo("subs","Subtitles","No embedded subtitle tracks in this source. Burned-in subtitles can't be turned off.");return;}
    // Strips the "✓ " marker and the 30-character unsupported suffix, then splits on " · " into
    // title and meta. Subtitle selection is read live from the player's current tracks; audio uses
    // the marker.
    ArrayList<SheetRow>rows=new ArrayList<>();boolean any=false;for(int i=0;i<labels.size();i++){String raw=labels.get(i);boolean on=raw.startsWith("✓ ");if(on)raw=raw.substring(2);String warn="";if(raw.endsWith(" (not supported on this phone)")){raw=raw.substring(0,raw.length()-30);warn="Not supported on this phone";}int dot=raw.indexOf(" · ");SheetRow row=new SheetRow(dot>0?raw.substring(0,dot):raw,dot>0?raw.substring(dot+3)+(warn.isEmpty()?"":" · "+warn):warn);row.disabled=!warn.isEmpty();if(!audio&&items.get(i)!=null){TrackSelectionOverride item=(TrackSelectionOverride)items.get(i);Tracks.Group selectedGroup=findGroup(item);row.selected=selectedGroup!=null&&selectedGroup.isTrackSelected(item.trackIndices.get(0));any|=row.selected;}else row.selected=on;rows.add(row);}
    // Marks "Off" when no subtitle track is selected.
    if(!audio&&!any)rows.get(0).selected=true;
    // After a pick the chips are refreshed, so their values reflect the request at once.
    String tab=audio?"audio":"subs",title=audio?"Audio":"Subtitles",sub=audio?rows.size()+(rows.size()==1?" track":" tracks"):"Embedded subtitles";final int trackType=type;showSheet(tab,title,sub,rows,(d,w)->{applyTrackChoice(trackType,items,labels,d,w);refreshInfo();},null,null,true);
    }
    /**
     * Matches on the media track group, since group order can change between track events.
     */
    Tracks.Group findGroup(TrackSelectionOverride item){if(media==null)return null;UnmodifiableIterator<Tracks.Group>iterator=media.getCurrentTracks().getGroups().iterator();while(iterator.hasNext()){Tracks.Group group=iterator.next();if(group.getMediaTrackGroup().equals(item.mediaTrackGroup))return group;}return null;}
    /**
     * Clears earlier overrides of this type; "Off" disables the whole type, and a chosen track
     * re-enables it with the override. "unsupported" entries only show a message.
     */
    void applyTrackChoice(int type,ArrayList<Object>items,ArrayList<String>labels,DialogInterface d,int w){if(media==null)return;if("unsupported".equals(items.get(w))){status.setVisibility(View.VISIBLE);status.setText("That audio track can't be decoded on this phone.");return;}TrackSelectionParameters.Builder parameters=media.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type);if(items.get(w)==null)parameters.setTrackTypeDisabled(type,true);else parameters.setTrackTypeDisabled(type,false).setOverrideForType((TrackSelectionOverride)items.get(w));media.setTrackSelectionParameters(parameters.build());status.setVisibility(View.VISIBLE);status.setText("Requested: "+labels.get(w).replace("✓ ",""));}
    /**
     * Bumping panelRequest makes any fetch that finishes after destroy a no-op.
     */
    @Override protected void onDestroy(){if(choiceSheet!=null)choiceSheet.dismiss();panelRequest++;if(switchPanel!=null)switchPanel.dismiss();
        // The context file belongs to this launch; remove it when the player closes for good.
        if(profileId!=null&&isFinishing()){String name=getIntent().getStringExtra("contextFile");if(name!=null&&name.matches("[a-zA-Z0-9-]+\\.json"))new File(new File(Profiles.cache(this,profileId),"player-context"),name).delete();}
        // Every posted runnable is removed so none touches views after destroy.
        handler.removeCallbacks(tick);handler.removeCallbacks(hideControls);handler.removeCallbacks(hideLevel);handler.removeCallbacks(stallCheck);handler.removeCallbacks(sleepFire);handler.removeCallbacks(nextTick);handler.removeCallbacks(hideUnlock);
        // The player is released last and nulled so late callbacks see no player.
        if(media!=null){media.release();media=null;}super.onDestroy();}
    /**
     * In PiP playback continues. Otherwise the gesture and HUD are cleared, window brightness goes
     * back to the system value, progress is saved and the player paused.
     */
    @Override protected void onPause(){if(isInPictureInPictureMode()){super.onPause();return;}if(gestureRoot!=null)gestureRoot.cancelGesture();handler.removeCallbacks(hideLevel);if(levelHud!=null)levelHud.setVisibility(View.GONE);applyBrightness(-1f);handler.removeCallbacks(hideControls);save();if(media!=null)media.pause();super.onPause();}
    /**
     * autoStart stores whether playback was running, so a recreated player resumes in the same
     * state.
     */
    @Override protected void onSaveInstanceState(Bundle state){save();state.putString("profileId",profileId);state.putFloat("playerBrightness",playerBrightness);state.putInt("position",position);state.putBoolean("autoStart",prepared?video.isPlaying():autoStart);for(String item:new String[]{"key","url","referer","agent","type","videoId","episode","audioUrl"})state.putString(item,getIntent().getStringExtra(item));super.onSaveInstanceState(state);}
    /**
     * Indeterminate spinner drawn with SpinArc over a soft radial scrim; it takes no touches.
     */
    final class BufferSpinner extends ProgressBar{
        BufferSpinner(Context context){super(context);setIndeterminate(true);setIndeterminateDrawable(new SpinArc(context.getResources().getDisplayMetrics().density*4.5f));int pad=dp(17);setPadding(pad,pad,pad,pad);GradientDrawable scrim=new GradientDrawable();scrim.setShape(GradientDrawable.OVAL);scrim.setGradientType(GradientDrawable.RADIAL_GRADIENT);scrim.setGradientRadius(dp(46));scrim.setColors(new int[]{0x47000000,0x1f000000,0x00000000});setBackground(scrim);setContentDescription("Buffering");setClickable(false);setFocusable(false);}
        /**
         * Syncs the Play button only on real visibility changes, so repeated calls with the same
         * value cost nothing.
         */
        @Override public void setVisibility(int visibility){boolean changed=visibility!=getVisibility();super.setVisibility(visibility);if(changed)syncPlayButton();}
    }
    /** Indeterminate arc that spins and breathes while running. */
    static final class SpinArc extends Drawable implements Animatable{
        /**
         * t0 is the animation origin; running controls whether draw schedules another frame.
         */
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);final RectF rect=new RectF();boolean running;long t0=SystemClock.uptimeMillis();
        /**
         * Round-capped white stroke with a soft shadow.
         */
        SpinArc(float stroke){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(stroke);paint.setStrokeCap(Paint.Cap.ROUND);paint.setColor(Color.WHITE);paint.setShadowLayer(stroke,0,0,0x66000000);}
        /**
         * One full turn per 1000 ms, while the sweep breathes between 90° and 270° over 1600 ms.
         * Example: at 400 ms start is 144°, ease is 0.5 and sweep 180°, drawn centred 90° before
         * the start angle.
         */
        @Override public void draw(Canvas canvas){Rect bounds=getBounds();float inset=paint.getStrokeWidth()*1.5f;rect.set(bounds.left+inset,bounds.top+inset,bounds.right-inset,bounds.bottom-inset);long elapsed=SystemClock.uptimeMillis()-t0;float start=(elapsed%1000)/1000f*360f;double ease=(1-Math.cos((elapsed%1600)/1600.0*Math.PI*2))*.5;float sweep=90f+180f*(float)ease;canvas.drawArc(rect,start-90f-sweep/2f,sweep,false,paint);if(running)invalidateSelf();}
        /**
         * Starting triggers the first redraw; draw keeps requesting more while running.
         */
        @Override public void start(){if(!running){running=true;invalidateSelf();}}
        /**
         * Stopping ends the redraw loop after the current frame.
         */
        @Override public void stop(){running=false;}
        @Override public boolean isRunning(){return running;}
        /**
         * Alpha and colour filter act on the stroke paint only.
         */
        @Override public void setAlpha(int alpha){paint.setAlpha(alpha);}
        @Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);}
        /**
         * Reported translucent because the arc covers only part of its bounds.
         */
        @Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;}
    }
}
