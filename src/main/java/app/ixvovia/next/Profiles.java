/*
 * Keeps up to 12 local profiles as a JSON array in a private SharedPreferences file, alongside the
 * active profile id. Reads go through list, which validates the whole array and throws instead of
 * resetting when anything is malformed. find, used by most other methods, then throws for ids not
 * in the list. Writes replace the full array via commit, so a failed save surfaces as an
 * exception. Per-profile settings and cache folders are derived from the id, and the default
 * profile reuses the app's shared cache root.
 */
package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Registry and lifecycle for local presentation profiles. */
final class Profiles {
    static int epoch;

    static SharedPreferences registry(Context c){return c.getSharedPreferences("yoru_profiles_v1",Context.MODE_PRIVATE);}
    static JSONArray list(Context c){
        String raw=registry(c).getString("profiles","");
        // An empty registry yields a fresh array holding only the default profile; it is saved
        // only by a later saveList.
        if(raw.isEmpty())return new JSONArray().put(defaultProfile());
        // Rejects counts outside 1 to 12, duplicate or malformed ids, invalid names and arrays
        // lacking default. Every such case becomes one IllegalStateException and leaves stored
        // data untouched.
        try{JSONArray p=new JSONArray(raw);if(p.length()<1||p.length()>12)throw new Exception();HashSet<String> ids=new HashSet<>();
            for(int i=0;i<p.length();i++){JSONObject o=p.getJSONObject(i);String id=o.getString("id");if(!ProfilePolicy.valid(id)||!ids.add(id))throw new Exception();ProfilePolicy.name(o.getString("name"));}
            if(!ids.contains("default"))throw new Exception();return p;
        }catch(Exception corrupt){throw new IllegalStateException("Profile registry unreadable. Existing data has not been reset.");}
    }
    static JSONObject defaultProfile(){try{return new JSONObject().put("id","default").put("name","Default");}catch(Exception e){throw new IllegalStateException(e);}}
    /**
     * Scans linearly; a null id throws NullPointerException rather than IllegalArgumentException.
     */
    static JSONObject find(Context c,String id){JSONArray p=list(c);for(int i=0;i<p.length();i++){JSONObject o=p.optJSONObject(i);if(o!=null&&id.equals(o.optString("id")))return o;}throw new IllegalArgumentException("Unknown profile");}
    /**
     * The stored active id is checked against the list, so an id no longer listed makes this throw
     * instead of falling back.
     */
    static String active(Context c){String id=registry(c).getString("active","default");find(c,id);return id;}
    static String name(Context c,String id){return find(c,id).optString("name");}
    /**
     * Returns false for every listed profile; unknown ids throw.
     */
    static boolean locked(Context c,String id){find(c,id);return false;}
    static boolean allowed(Context c,String id){try{find(c,id);return true;}catch(Exception e){return false;}}
    /**
     * Swallows every exception, so a corrupt registry simply reads as not current.
     */
    static boolean current(Context c,String id){try{return id.equals(active(c))&&allowed(c,id);}catch(Exception ignored){return false;}}
    static void lockAll(){epoch++;}
    static void activate(Context c,String id){
        // commit is synchronous, so a failed write throws and the previous selection stays stored.
        find(c,id);if(!allowed(c,id))throw new SecurityException("Profile locked");if(!registry(c).edit().putString("active",id).commit())throw new IllegalStateException("Could not save profile selection");}
    static void saveList(Context c,JSONArray profiles){if(!registry(c).edit().putString("profiles",profiles.toString()).commit())throw new IllegalStateException("Could not save profile list");}
    static String create(Context c,String name)throws Exception{
        // The cap is checked against the current count: with 11 profiles a 12th is added, and with
        // 12 the next is refused.
        JSONArray profiles=list(c);if(profiles.length()>=12)throw new IllegalArgumentException("Up to 12 local profiles");
        // A UUID string without dashes is 32 lowercase hex characters, matching
        // ProfilePolicy.valid.
        String id=UUID.randomUUID().toString().replace("-","");
        // The name is validated before saveList, so an invalid name leaves the registry unchanged.
        profiles.put(new JSONObject().put("id",id).put("name",ProfilePolicy.name(name)));saveList(c,profiles);
        return id;
    }
    static void rename(Context c,String id,String name)throws Exception{
        if(!allowed(c,id))throw new SecurityException();
        // ProfilePolicy.name runs inside the loop, so a bad name throws before saveList. An
        // unknown id has already failed at allowed with SecurityException.
        JSONArray profiles=list(c);for(int i=0;i<profiles.length();i++)if(id.equals(profiles.getJSONObject(i).optString("id")))profiles.getJSONObject(i).put("name",ProfilePolicy.name(name));
        saveList(c,profiles);}
    /**
     * A missing or out-of-range stored avatar reads as 0.
     */
    static int avatar(Context c,String id){return ProfileVisuals.choice(find(c,id).optInt("avatar",0));}

    /** Validates before replacing name/avatar in the existing profile registry. */
    static void editAppearance(Context c,String id,String name,int avatar)throws Exception{
        // The name is validated up front, while the avatar is clamped rather than rejected, so 9
        // is stored as 0.
        String valid=ProfilePolicy.name(name);JSONArray profiles=list(c);
        for(int i=0;i<profiles.length();i++)if(id.equals(profiles.getJSONObject(i).optString("id"))){
            profiles.getJSONObject(i).put("name",valid).put("avatar",ProfileVisuals.choice(avatar));saveList(c,profiles);return;}
        throw new IllegalArgumentException("Unknown profile");
    }

    /** Returns the profile's own settings store; the default profile uses "yoru_local". */
    static SharedPreferences data(Context c,String id){find(c,id);return c.getSharedPreferences(ProfilePolicy.store(id),Context.MODE_PRIVATE);}
    /**
     * The default profile uses the cache root itself; other profiles get profiles/<id> beneath it,
     * created on demand.
     */
    static File cache(Context c,String id){find(c,id);File folder="default".equals(id)?c.getCacheDir():new File(c.getCacheDir(),"profiles/"+id);if(!folder.isDirectory()&&!folder.mkdirs())throw new IllegalStateException("Profile cache unavailable");return folder;}
}
