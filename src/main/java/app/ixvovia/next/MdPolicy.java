/*
 * Tracks which scanlation groups made each chapter and which groups the user has blocked, and
 * spaces out MangaDex API calls. capture takes chapter-to-group links from API JSON into the
 * static groups map and the md-chapter-groups preferences, and init reloads them. denied, allowed
 * and filter compare those links against the set stored in md-removals. block adds to that set and
 * then has MdOffline.purge delete matching saved chapters.
 */
package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class MdPolicy {
    /**
     * Values are comma-joined group IDs per chapter ID. context is the application context so it
     * can outlive an activity.
     */
    static final Map<String,String> groups=new ConcurrentHashMap<>(); static Context context;
    static long apiNext,homeNext,cooldown;
    static void init(Context c){context=c.getApplicationContext();SharedPreferences p=context.getSharedPreferences("md-chapter-groups",0);for(java.util.Map.Entry<String,?>e:p.getAll().entrySet())if(e.getValue()instanceof String)groups.put(e.getKey(),(String)e.getValue());}
    static void capture(JSONObject o){if(o==null)return;try{String chapter=o.optString("id");JSONArray rel=o.optJSONArray("relationships");if(rel!=null)for(int i=0;i<rel.length();i++){JSONObject r=rel.optJSONObject(i);if(r!=null&&"scanlation_group".equals(r.optString("type")))record(chapter,r.optString("id"));}if(context!=null)context.getSharedPreferences("md-chapter-groups",0).edit().putString(chapter,ids(chapter)).apply();}catch(Exception ignored){}}
    /**
     * Sleeps until the latest of the next API slot, any cooldown and, for /at-home/server/ paths,
     * the next at-home slot. It then books the next slots 260 ms and 1550 ms after now. Because
     * the method is synchronized, two calls at the same moment run about 260 ms apart.
     */
    static synchronized void pace(String path)throws Exception{long now=System.currentTimeMillis(),wait=Math.max(apiNext,cooldown);if(path.startsWith("/at-home/server/"))wait=Math.max(wait,homeNext);if(wait>now)Thread.sleep(wait-now);now=System.currentTimeMillis();apiNext=now+260;if(path.startsWith("/at-home/server/"))homeNext=now+1550;}
    /**
     * The cooldown only moves later; an earlier value is ignored.
     */
    static synchronized void cool(long value){cooldown=Math.max(cooldown,value);}
    static boolean uuid(String id){return id!=null&&id.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");}
    static boolean md(MangaDex.Manga m){return m!=null&&uuid(m.id)&&!m.opds()&&!OnlineSources.own(m.id)&&!"mangafire".equals(m.via);}
    static String ids(String chapter){synchronized(groups){String v=groups.get(chapter);return v==null?"":v;}}
    /**
     * Appends only if the group is not already listed. Old "a" plus "b" gives "a,b", and adding
     * "b" again changes nothing.
     */
    static void record(String chapter,String group){synchronized(groups){String old=ids(chapter);if(!Arrays.asList(old.split(",")).contains(group))groups.put(chapter,old.isEmpty()?group:old+","+group);}}
    static Set<String> blocked(Context c){return new HashSet<>(c.getSharedPreferences("md-removals",0).getStringSet("groups",Collections.emptySet()));}
    /**
     * An empty list splits into one empty element, which matches no stored entry because block
     * only stores values that pass the UUID pattern.
     */
    static boolean denied(Context c,String list){for(String id:list.split(","))if(blocked(c).contains(id))return true;return false;}
    static boolean allowed(Context c,String chapter){return !denied(c,ids(chapter));}
    static List<MangaDex.Chapter> filter(Context c,List<MangaDex.Chapter>chapters){if(chapters==null)return null;List<MangaDex.Chapter>out=new ArrayList<>();for(MangaDex.Chapter ch:chapters)if(allowed(c,ch.id))out.add(ch);return out;}
    static void block(Context c,String id) throws Exception {
        if(!id.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))
            throw new IOException("Enter a MangaDex group UUID");
        // blocked returns a copy, which is then extended. commit writes synchronously, so purge
        // below sees the new entry.
        Set<String> v=blocked(c);v.add(id.toLowerCase(Locale.ROOT));
        c.getSharedPreferences("md-removals",0).edit().putStringSet("groups",v).commit();
        MdOffline.purge(c);
    }
    /**
     * True for any host outside mangadex.org and its subdomains. A malformed URL gives false.
     */
    static boolean reportable(String url){try{return!new URL(url).getHost().toLowerCase(Locale.ROOT).matches("(^|.*\\.)mangadex\\.org");}catch(Exception e){return false;}}
}
