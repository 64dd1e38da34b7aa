package app.ixvovia.next;

import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small local addon helpers: URL identity, enabled filtering and row moves. */
public final class AddonManager {
    static String identity(String u){
        try{
            // Hex SHA-256 of the URL; empty marker if hashing fails.
            byte[] h=MessageDigest.getInstance("SHA-256").digest(u.getBytes("UTF-8"));
            // Gives 64 lowercase hex characters. The b&255 stops sign extension, so byte -1
            // becomes "ff".
            StringBuilder s=new StringBuilder(); for(byte b:h)s.append(String.format(Locale.ROOT,"%02x",b&255));
            return s.toString();
        }catch(Exception e){return "";}
    }

    /** Hashes each addon's URL. */
    static JSONArray identities(JSONArray in){
        JSONArray out=new JSONArray();
        // Non-object entries are skipped, so the output can be shorter than the input. A missing
        // url hashes the empty string.
        for(int i=0;i<in.length();i++){JSONObject a=in.optJSONObject(i); if(a!=null)out.put(identity(a.optString("url")));}
        return out;
    }

    /** Preserves source order and excludes only explicitly disabled addons. */
    static JSONArray enabled(JSONArray in){
        JSONArray out=new JSONArray();
        // An addon with no "enabled" field counts as enabled.
        for(int i=0;i<in.length();i++){JSONObject a=in.optJSONObject(i); if(a!=null&&a.optBoolean("enabled",true))out.put(a);}
        return out;
    }

    /** Swaps row i with row i+d when both are in range; null rows are dropped from the copy. */
    static JSONArray move(JSONArray in,int i,int d){
        // Null rows stay in the list until after the swap, so i and j index the input positions.
        ArrayList<JSONObject> rows=new ArrayList<>(); for(int k=0;k<in.length();k++)rows.add(in.optJSONObject(k));
        int j=i+d; if(i>=0&&j>=0&&i<rows.size()&&j<rows.size())Collections.swap(rows,i,j);
        JSONArray out=new JSONArray(); for(JSONObject o:rows)if(o!=null)out.put(o); return out;
    }

    /** Requires non-empty id, name and version plus resource and type arrays. */
    static boolean valid(JSONObject m){
        return !m.optString("id").trim().isEmpty()&&!m.optString("name").trim().isEmpty()&&!m.optString("version").trim().isEmpty()&&m.optJSONArray("resources")!=null&&m.optJSONArray("types")!=null;
    }
    static int count(JSONObject m,String key){JSONArray a=m.optJSONArray(key); return a==null?0:a.length();}

    /** Credential-free HTTPS configure URL built from a manifest URL; empty when not possible. */
    static String configure(String u){
        try{URI x=new URI(u);
            // Requires https, a host, no user info, no fragment, and a path ending in
            // /manifest.json.
            if("https".equals(x.getScheme())&&x.getHost()!=null&&x.getUserInfo()==null&&x.getFragment()==null&&x.getPath().endsWith("/manifest.json")){
                String p=u.substring(0,u.indexOf("/manifest.json"))+"/configure";
                return p+(x.getRawQuery()==null?"":"?"+x.getRawQuery());
            }}catch(Exception ignored){} return "";
    }
}
