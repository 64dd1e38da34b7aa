/*
 * Detects provider JSON items that carry explicit sexual markers and keeps them out of lists,
 * cards, search and playback. blocked checks boolean flag keys, then label keys whose string,
 * array or object-name values equal a fixed set of terms, then recurses into wrapper objects up to
 * depth 4. filter and array drop blocked entries from lists. The deny-based helpers show a toast
 * and return true so callers can stop, and player also closes the player screen.
 */
package app.ixvovia.next;

import android.content.Context;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hides items that providers mark as explicit sexual content. */
public final class PublicContentPolicy {
    /**
     * A flag counts only when its value is Boolean true; the string "true" does not trigger it.
     */
    static final String[] FLAGS={"isPorn","porn","isPornographic","pornographic","isErotica","isHentai","sexuallyExplicit","explicitSexualContent"};
    static final String[] LABELS={"contentRating","content_rating","sexualContentRating","rating","sexualRating","contentType","classification","category","categories","genre","genres","tags","type"};
    private PublicContentPolicy(){}
    static boolean label(Object value){return label(value,0);}
    static boolean label(Object value,int depth){
        if(depth>4)return false;
        if(value instanceof JSONArray){JSONArray values=(JSONArray)value;for(int i=0;i<values.length();i++)if(label(values.opt(i),depth+1))return true;return false;}
        // Objects are judged by their name field alone; for example, {"name":"Hentai"} matches.
        if(value instanceof JSONObject)return label(((JSONObject)value).opt("name"),depth+1);
        if(!(value instanceof String))return false;
        // Matching is on the whole value after trimming and lowercasing, so " Porn " matches but
        // "soft porn" does not.
        String normalized=((String)value).trim().toLowerCase(Locale.ROOT);
        return normalized.equals("porn")||normalized.equals("pornography")||normalized.equals("pornographic")
                ||normalized.equals("erotica")||normalized.equals("hentai")||normalized.equals("explicit sexual content");
    }
    public static boolean blocked(JSONObject object){return blocked(object,0);}
    static boolean blocked(JSONObject object,int depth){
        if(object==null||depth>4)return false;
        for(String flag:FLAGS)if(Boolean.TRUE.equals(object.opt(flag)))return true;
        for(String label:LABELS)if(label(object.opt(label)))return true;
        // Each wrapper key recurses only if it holds an object, and the shared depth counter
        // limits how deep wrappers can nest.
        for(String nested:new String[]{"meta","manifest","addon","provider","metadata","attributes","behaviorHints"})if(blocked(object.optJSONObject(nested),depth+1))return true;
        return false;
    }
    public static JSONArray filter(JSONArray items){
        // Returns the input array itself when nothing is blocked; a copy is started only at the
        // first blocked item.
        if(items==null)return null;JSONArray filtered=null;
        for(int i=0;i<items.length();i++){Object item=items.opt(i);boolean deny=item instanceof JSONObject&&blocked((JSONObject)item);
            // Earlier items are copied once, so [a,b,X,c] becomes [a,b,c]. Non-object entries are
            // never blocked and are kept.
            if(deny&&filtered==null){filtered=new JSONArray();for(int copy=0;copy<i;copy++)filtered.put(items.opt(copy));}
            if(!deny&&filtered!=null)filtered.put(item);
        }
        return filtered!=null?filtered:items;
    }
    public static JSONArray array(JSONObject root,String key){
        JSONArray values=root.optJSONArray(key);
        // Only metas, streams and videos lists are filtered; other keys pass through, including
        // null for a missing key.
        return "metas".equals(key)||"streams".equals(key)||"videos".equals(key)?filter(values):values;
    }
    /**
     * Returns null both for a blocked item and for an index holding no object.
     */
    public static JSONObject visibleItem(JSONArray items,int index){JSONObject item=items.optJSONObject(index);return blocked(item)?null:item;}

    public static boolean deny(Context context,JSONObject item){
        // A null item is not blocked, so a missing item never shows the notice.
        if(!blocked(item))return false;
        notice(context);
        return true;
    }
    public static void notice(Context context){
        YoruToast.show(context,"This item is unavailable in the public version (provider-marked explicit sexual content). Saved records are kept.");
    }
    public static boolean active(MainActivity activity,JSONObject candidate){
        // Evaluation stops at the first blocked object, so at most one toast appears.
        return deny(activity,candidate)||deny(activity,activity.activeMeta)||deny(activity,activity.activeAddon);
    }
    public static boolean pair(MainActivity activity,JSONObject first,JSONObject second){
        return deny(activity,first)||deny(activity,second);
    }
    public static boolean metadata(MainActivity activity,JSONObject pageMeta){
        return deny(activity,pageMeta)||deny(activity,activity.activeAddon);
    }
    public static boolean activeOnly(MainActivity activity){
        // Passing null makes the candidate check pass, leaving only the active meta and addon to
        // decide.
        return active(activity,null);
    }
    public static boolean switchItem(PlatformPlayerActivity activity,String type,String id,String name,JSONObject selected){
        // type, id and name are not consulted; only the selected item and the player context
        // decide.
        return deny(activity,selected)||deny(activity,activity.playerContext);
    }
    public static boolean player(PlatformPlayerActivity activity){
        // The player is finished only after deny has already shown the toast.
        if(!deny(activity,activity.playerContext))return false;activity.finish();return true;
    }
    public static boolean cardAllowed(JSONObject meta,JSONArray source,int index){
        // Checks both the card meta and the source entry at the same index; a null source checks
        // the meta alone.
        JSONObject original=source==null?null:source.optJSONObject(index);return !blocked(meta)&&!blocked(original);
    }
    public static boolean searchAllowed(JSONObject[] metas){
        // A null array is allowed, while any single blocked meta rejects the whole result without
        // a toast.
        if(metas==null)return true;for(JSONObject meta:metas)if(blocked(meta))return false;return true;
    }
}
