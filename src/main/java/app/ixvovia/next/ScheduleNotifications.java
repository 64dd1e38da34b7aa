/*
 * Turns a fetched schedule payload into per-profile notifications and keeps the background check
 * job in step with each profile's opt-in flags. reconcile schedules or cancels one persisted
 * periodic job. evaluate runs with a payload and its snapshot time and rejects stale data. It then
 * finds newly listed entries and reminders due for items in the profile's library, and on a first
 * run saves a baseline without counting anything. post shows the result under the profile id as
 * tag, with id 1 for reminders and 2 for listings. All of this state lives in the profile's
 * SharedPreferences, and the mutating methods are synchronized on the class.
 */
package app.ixvovia.next;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScheduleNotifications {
  /**
   * Channel id shared by creation, lookup and posting; Android keeps the user's channel settings
   * under this id.
   */
  static final String CHANNEL = "yoru_schedule_v1";
  /**
   * One job id is used for schedule, cancel and getPendingJob, so all profiles share a single job.
   */
  static final int JOB = 58_101;
  /**
   * One hour in milliseconds (3,600,000); a reminder is sent only if it fell due within this
   * window.
   */
  static final long GRACE = 60 * 60_000L;
  /**
   * Twenty-four hours in milliseconds (86,400,000), the oldest snapshot or source timestamp
   * evaluate accepts.
   */
  static final long MAX_AGE = 24 * 60 * 60_000L;
  static final boolean SOURCE_VERIFIED = true;

  /**
   * apply writes asynchronously, so a read straight after may still see the old status.
   */
  static void status(Context c, String p, String s, long at) { Profiles.data(c,p).edit().putString("scheduleAutoStatus",s).putLong("scheduleAutoChecked",at).apply(); }
  /**
   * Builds three lines: the last check time in Schedule.INDIA (day, short month, 12-hour time), or
   * a placeholder while the stored time is 0; then the status text; then both baseline flags.
   */
  static String status(Context c,String p){ SharedPreferences x=Profiles.data(c,p); long l=x.getLong("scheduleAutoChecked",0); return (l==0?"No automatic check yet":java.time.Instant.ofEpochMilli(l).atZone(Schedule.INDIA).format(java.time.format.DateTimeFormatter.ofPattern("d MMM, h:mm a",java.util.Locale.ENGLISH))+" IST")+"\n"+x.getString("scheduleAutoStatus","Waiting for your opt-in; both controls default OFF")+"\nListings baseline: "+(x.getBoolean("scheduleBaseline",false)?"saved":"not yet saved")+" | Linked reminders baseline: "+(x.getBoolean("scheduleEpisodeBaseline",false)?"saved":"not yet saved"); }
  /**
   * Called before every permission check and job change, so the channel exists before it is looked
   * up or posted to.
   */
  static void channel(Context c) {
    NotificationManager m = c.getSystemService(NotificationManager.class);
    NotificationChannel ch = new NotificationChannel(CHANNEL, "Schedule reminders", NotificationManager.IMPORTANCE_DEFAULT);
    ch.setDescription("Source-listed times and newly listed series, not confirmed releases");
    ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    m.createNotificationChannel(ch);
  }
  /**
   * Needs the runtime permission on API 33 and later, app-level notifications enabled, and a
   * channel not set to IMPORTANCE_NONE.
   */
  static boolean permitted(Context c) {
    channel(c); NotificationManager m=c.getSystemService(NotificationManager.class); if(Build.VERSION.SDK_INT>=33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) return false; NotificationChannel ch=m.getNotificationChannel(CHANNEL); return m.areNotificationsEnabled() && ch.getImportance()!=NotificationManager.IMPORTANCE_NONE;
  }
  static void reconcile(Context c) {
    channel(c); JobScheduler js=c.getSystemService(JobScheduler.class);
    // A broken profile is skipped; the job stays wanted while any profile opted in.
    boolean any=false; try{JSONArray a=Profiles.list(c); for(int i=0;i<a.length();i++){try{SharedPreferences p=Profiles.data(c,a.getJSONObject(i).getString("id")); any|=(p.getBoolean("scheduleEpisodeAlerts",false)||p.getBoolean("scheduleListingAlerts",false)||p.getBoolean("newEpisodeAlerts",false));}catch(Exception ignored){}}}catch(Exception ignored){}
    // The job is cancelled when no profile opted in, or when neither this class nor EpisodeAlerts
    // may post.
    if(!any||(!permitted(c)&&!EpisodeAlerts.permitted(c))){js.cancel(JOB);return;}
    // An already pending job is left alone so its period is not restarted. The queued or rejected
    // status is written only to schedule-opted profiles that have never recorded a check.
    if(js.getPendingJob(JOB)==null){ int queued=js.schedule(new JobInfo.Builder(JOB,new ComponentName(c,ScheduleNotificationJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(60*60_000L,15*60_000L).setPersisted(true).build()); try{JSONArray a=Profiles.list(c); for(int i=0;i<a.length();i++){SharedPreferences p=Profiles.data(c,a.getJSONObject(i).getString("id")); if((p.getBoolean("scheduleEpisodeAlerts",false)||p.getBoolean("scheduleListingAlerts",false))&&p.getLong("scheduleAutoChecked",0)==0) p.edit().putString("scheduleAutoStatus",queued==JobScheduler.RESULT_SUCCESS?"Hourly background check queued; Android decides delivery time":"Android rejected background job; switch OFF and retry").apply();}}catch(Exception ignored){} }
  }
  /**
   * commit is synchronous, so reconcile below already sees the flag as false. Both notification
   * ids for the profile are cancelled whichever key was turned off.
   */
  static synchronized void off(Context c,String p,String key){
    SharedPreferences.Editor ed=Profiles.data(c,p).edit().putBoolean(key,false);
    if(key.equals("scheduleEpisodeAlerts")) ed.remove("scheduleEpisodeBaseline");
    if(key.equals("scheduleListingAlerts")) ed.remove("scheduleBaseline");
    ed.putString("scheduleAutoStatus","Alert control turned OFF; matching notices cancelled").commit(); c.getSystemService(NotificationManager.class).cancel(p,1); c.getSystemService(NotificationManager.class).cancel(p,2); reconcile(c);
  }
  static synchronized void evaluate(Context c,String p,JSONObject payload,long snapshotAt,long now) throws Exception {
    // Returns without writing a status when posting is not allowed.
    if(!permitted(c)) return;
    // The snapshot must be no older than a day and not in the future; for example, a snapshot 25
    // hours old is refused.
    if(now-snapshotAt>MAX_AGE || now<snapshotAt) { status(c,p,"Source snapshot stale; no alerts sent",now); return; }
    // Profiles below source version 2 lose all seen, delivered and baseline data once, so the next
    // pass builds a new baseline.
    SharedPreferences prefs=Profiles.data(c,p); if(prefs.getInt("scheduleSourceVersion",0)<2) prefs.edit().remove("scheduleBaseline").remove("scheduleSeen").remove("scheduleEpisodeBaseline").remove("scheduleDelivered").putInt("scheduleSourceVersion",2).commit(); JSONArray library=new JSONArray(prefs.getString("library","[]")); JSONObject seen=new JSONObject(prefs.getString("scheduleSeen","{}")); boolean baseline=prefs.getBoolean("scheduleBaseline",false);
    // The source's own timestamp must be within a day old and at most five minutes ahead.
    ScheduleAlertPolicy.baseline(payload); long generated=OffsetDateTime.parse(payload.getString("generated_at")).toInstant().toEpochMilli(); if(now-generated>MAX_AGE || generated>now+300_000L){ status(c,p,"Source timestamp stale or invalid; no alerts sent",now); return; }
    // fresh is computed against seen before the merge. If saving the merged seen map fails,
    // evaluate returns and the reminder section is skipped too.
    if(prefs.getBoolean("scheduleListingAlerts",false)) { JSONArray fresh=ScheduleAlertPolicy.newlyListed(seen,payload,baseline); if(!prefs.edit().putString("scheduleSeen",ScheduleAlertPolicy.mergeSeen(seen,payload).toString()).putBoolean("scheduleBaseline",true).commit()) return; if(!baseline) status(c,p,"New-listings baseline saved; no old entries notified",now); if(fresh.length()>0) post(c,p,2,"New Schedule listings",fresh.length()+" new source entries listed. Open Schedule to review; availability is not confirmed."); }
    if(prefs.getBoolean("scheduleEpisodeAlerts",false)) {
      // Forget delivered reminders older than thirty days.
      JSONObject delivered=new JSONObject(prefs.getString("scheduleDelivered","{}")); java.util.Iterator<String>it=delivered.keys(); ArrayList<String>stale=new ArrayList<>(); while(it.hasNext()){String k=it.next(); if(now-delivered.optLong(k,now)>30L*24*60*60_000L) stale.add(k);} for(String k:stale) delivered.remove(k);
      // "Today" is taken in the Schedule.INDIA zone. Without a saved baseline, matches are marked
      // delivered but not counted.
      boolean baseParsed=prefs.getBoolean("scheduleEpisodeBaseline",false); LocalDate today=java.time.Instant.ofEpochMilli(now).atZone(Schedule.INDIA).toLocalDate(); int count=0;
      // Rows run from yesterday to tomorrow to cover times near midnight. due must lie within
      // [now−GRACE, now]: at 20:00, 19:30 qualifies and 18:59 does not. eventKey stops a repeat,
      // and only rows linked to a library entry count.
      for(Schedule.Row r:Schedule.between(payload,today.minusDays(1),today.plusDays(1),false)){long due=ScheduleAlertPolicy.reminderAt(r,java.time.Instant.ofEpochMilli(now-GRACE-1)); if(due<0||due>now||now-due>GRACE)continue; String key=ScheduleAlertPolicy.eventKey(p,r); if(delivered.has(key))continue; boolean mine=false; for(int i=0;i<library.length();i++){JSONObject f=library.optJSONObject(i); if(f!=null&&ScheduleAlertPolicy.linked(f,r.item)){mine=true;break;}} if(mine){delivered.put(key,now); if(baseParsed)count++;} }
      // A first pass saves delivered and the baseline and posts nothing. Later passes save and
      // post only when the count is positive, the ledger has at most 5000 keys, the flag is still
      // on and the commit succeeds.
      if(!baseParsed){ prefs.edit().putString("scheduleDelivered",delivered.toString()).putBoolean("scheduleEpisodeBaseline",true).commit(); status(c,p,"Linked reminder baseline saved; no old reminders sent",now); } if(count>0 && delivered.length()<=5000 && prefs.getBoolean("scheduleEpisodeAlerts",false) && prefs.edit().putString("scheduleDelivered",delivered.toString()).commit()) post(c,p,1,"Scheduled episode reminder",count+" linked show time(s) were listed near now. Release availability is not confirmed.");
    }
  }
  /**
   * Permission and the matching flag are checked again, since the flag may be off by now. The tag
   * plus id replaces an earlier notice without re-alerting. The request code differs per profile
   * and id.
   */
  static synchronized void post(Context c,String p,int id,String title,String text){ if(!permitted(c)||!Profiles.data(c,p).getBoolean(id==1?"scheduleEpisodeAlerts":"scheduleListingAlerts",false))return; Intent i=new Intent(c,ProfileActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK); NotificationManager manager=c.getSystemService(NotificationManager.class); manager.notify(p,id,new Notification.Builder(c,CHANNEL).setSmallIcon(R.drawable.ic_yoru_schedule).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(PendingIntent.getActivity(c,(p+id).hashCode(),i,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setOnlyAlertOnce(true).build()); status(c,p,"Posted "+(id==1?"linked reminder":"new-listing notice")+" to Android; visible delivery needs confirmation",System.currentTimeMillis()); }
}
