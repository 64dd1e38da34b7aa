/*
 * Builds and checks watched-entry preference keys of the form watched:<user hash>:<entry hash>,
 * each a SHA-256 hex digest. mayAdd caps valid keys at MAX, and removedKeys lists one owner's keys
 * for cloud removal.
 */
package app.ixvovia.next;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Hashed key rules for locally stored watched entries. */
public final class Watched {
    public static final int MAX = 5000;
    /**
     * Each part is prefixed with its length, so (ab, c) and (a, bc) hash differently.
     */
    private static String hash(String... parts){ try { StringBuilder b=new StringBuilder(); for (String p:parts) b.append(p.length()).append(':').append(p);
            byte[] d=MessageDigest.getInstance("SHA-256").digest(b.toString().getBytes("UTF-8")); StringBuilder h=new StringBuilder(); for(byte x:d)h.append(String.format(Locale.ROOT,"%02x",x&255)); return h.toString();}catch(Exception e){throw new IllegalArgumentException(e);} }
    /**
     * An empty prefix marks a missing user, and key then returns empty too.
     */
    public static String prefix(String user){ return user==null||user.isEmpty()?"":"watched:"+hash(user)+":"; }
    public static String key(String user,String type,String id,String season){ return prefix(user).isEmpty()||type==null||type.isEmpty()||id==null||id.isEmpty()||season==null||season.isEmpty()?"":prefix(user)+hash(type,id,season); }
    /**
     * Accepts only lowercase 64-digit hex hashes, the form hash produces.
     */
    public static boolean valid(String key){ return key!=null&&key.matches("watched:[0-9a-f]{64}:[0-9a-f]{64}"); }
    /** Always permits an update of an existing entry, so replacing one fixed record cannot grow the set. */
    public static boolean mayAdd(Map<String,?> raw,String key){ if(!valid(key))return false; if(raw.containsKey(key))return true; int count=0; for(String name:raw.keySet())if(valid(name)&&++count>=MAX)return false; return true; }
    /**
     * Returns an empty list unless cloud is set and owner is non-empty.
     */
    public static List<String> removedKeys(Map<String,?> raw,String owner,boolean cloud){ ArrayList<String> out=new ArrayList<>(); String p=prefix(owner); if(!cloud||p.isEmpty())return out; for(String name:raw.keySet())if(valid(name)&&name.startsWith(p))out.add(name); return out; }
}
