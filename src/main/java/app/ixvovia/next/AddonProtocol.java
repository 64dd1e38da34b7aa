/*
 * Builds request URLs for an addon service from its manifest URL, and reads the manifest's JSON to
 * decide whether the addon offers a resource for a given type and id, or a search catalog. Streams
 * returned by an addon are screened by unsupported, which gives a reason string, or an empty one
 * when the stream is a plain HTTPS URL. headers then picks the request headers that may travel
 * with such a stream. All methods are static and hold no state.
 */
package app.ixvovia.next;

import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AddonProtocol{

public static String encode(String v){
// URLEncoder uses form encoding, so spaces become "+" and "~" becomes "%7E"; the replacements turn
// these into path-style "%20" and a literal tilde. Example: "a b~" gives "a+b%7E", which becomes
// "a%20b~".
try{return URLEncoder.encode(v,"UTF-8").replace("+","%20").replace("%7E","~");}
catch(Exception e){throw new IllegalArgumentException();}
}

public static String endpoint(String manifestUrl,String resource,
String type,String videoId,String extraQuery) {
try {
URI u=new URI(manifestUrl);
// Only https URLs with a host and no user info are accepted; any failure here or below is rethrown
// as one IllegalArgumentException with a fixed message.
if(!"https".equals(u.getScheme())||u.getHost()==null||u.getRawUserInfo()!=null)
throw new IllegalArgumentException();

String path=u.getRawPath();
if(!u.getPath().endsWith("/manifest.json"))
throw new IllegalArgumentException();

// The base is the raw path with "manifest.json" cut off, so it keeps its trailing slash.
String base=path.substring(0,
path.length()-"manifest.json".length());
String endpointPath = base + resource + "/"
+ encode(type) + "/" + encode(videoId);
// extraQuery is appended without encoding, unlike type and videoId.
if (!extraQuery.isEmpty()) endpointPath += "/" + extraQuery;
endpointPath += ".json";
// The manifest's own query string is carried over to the endpoint unchanged.
String rawQuery=u.getRawQuery();
return u.getScheme()+"://"+u.getRawAuthority()
+endpointPath+(rawQuery!=null?"?"+rawQuery:"");
}catch(Exception e){throw new IllegalArgumentException("Invalid HTTPS addon URL");}
}

/**
 * A resource entry is either a bare name, which uses the manifest-level types and idPrefixes, or
 * an object with a name and optional lists of its own. The first entry that matches on all three
 * checks returns true; a missing resources array gives false.
 */
public static boolean supports(JSONObject m, String resource, String type, String videoId) {
JSONArray r=m.optJSONArray("resources");
if(r==null) return false;
for(int i=0;i<r.length();i++){
Object obj=r.opt(i);
if(obj instanceof String){
if(resource.equals(obj)&&includes(m.optJSONArray("types"),type)
&&prefix(m.optJSONArray("idPrefixes"),videoId)) return true;
}else if(obj instanceof JSONObject) {
JSONObject res=(JSONObject)obj;
// per-resource types/idPrefixes override the manifest-level ones
if(resource.equals(res.optString("name"))
&&includes(res.optJSONArray("types")!=null
?res.optJSONArray("types"):m.optJSONArray("types"),type)
&&prefix(res.optJSONArray("idPrefixes")!=null
?res.optJSONArray("idPrefixes"):m.optJSONArray("idPrefixes"),videoId))
return true;
}
}
return false;
}
/**
 * An absent or empty list matches anything; otherwise v must equal one entry exactly.
 */
static boolean includes(JSONArray a,String v){
if(a==null||a.length()==0)return true;
for(int i=0;i<a.length();i++) if(v.equals(a.optString(i))) return true;
return false;
}
/**
 * Same rule as includes, except v only has to start with one of the entries.
 */
static boolean prefix(JSONArray a,String v){
if(a==null||a.length()==0)return true;
for(int i=0;i<a.length();i++) if(v.startsWith(a.optString(i))) return true;
return false;
}

/**
 * A case-insensitive substring test using Locale.ROOT; only the query is trimmed, so an empty or
 * blank query matches every title.
 */
public static boolean matchesTitle(String title, String query) {
return title.toLowerCase(java.util.Locale.ROOT)
.contains(query.trim().toLowerCase(java.util.Locale.ROOT));
}

/**
 * Searchable only if a "search" extra is declared and every required extra is either search or a
 * genre that lists at least one option; any other required extra rejects the catalog at once.
 */
public static boolean searchable(JSONObject m) {
JSONArray e=m.optJSONArray("extra");
if(e==null)return false;
boolean search=false;
for(int i=0;i<e.length();i++){
JSONObject o=e.optJSONObject(i);
if(o==null)continue;
String n=o.optString("name");
if(n.equals("search"))search=true;
if(o.optBoolean("isRequired")&&!n.equals("search")&&!n.equals("genre"))
return false;
if(o.optBoolean("isRequired")&&n.equals("genre")
&&(o.optJSONArray("options")==null
||o.optJSONArray("options").length()==0))
return false;
}
return search;
}

/**
 * Returns the options of the first required genre extra, or an empty array when there is none or
 * it has no options.
 */
public static String[] requiredGenres(JSONObject m) {
JSONArray e=m.optJSONArray("extra");
if(e!=null)for(int i=0;i<e.length();i++){
JSONObject o=e.optJSONObject(i);
if(o!=null&&o.optString("name").equals("genre")
&&o.optBoolean("isRequired")){
JSONArray a=o.optJSONArray("options");
String[] g=new String[a==null?0:a.length()];
for(int j=0;j<g.length;j++)g[j]=a.optString(j);
return g;
}
}
return new String[0];
}

/**
 * The checks run in order and the first hit wins, so a stream with an infoHash reports the torrent
 * message even if its url is HTTPS. An empty result means the stream is accepted, and a URL that
 * fails to parse gives "Invalid stream URL."
 */
public static String unsupported(JSONObject s) {
String url = s.optString("url");
if (!s.optString("infoHash").isEmpty() || url.startsWith("magnet:"))
return "Torrent streams are not supported.";
if (s.has("ytId")) return "YouTube-specific streams are not supported.";
if (!s.optString("externalUrl").isEmpty())
return "External web-player streams are not supported.";
if (url.isEmpty()) return "No direct video URL supplied.";
try {
URI u = new URI(url);
if(!"https".equalsIgnoreCase(u.getScheme()) || u.getHost()==null)
return "Only direct HTTPS streams are supported.";
if(u.getUserInfo()!=null)
return "Only direct HTTPS streams are supported.";
} catch(Exception e){ return "Invalid stream URL.";}
JSONObject hints = s.optJSONObject("behaviorHints");
// Only response-header rewriting rejects a stream; request headers are handled by headers.
if(hints!=null&&hints.optJSONObject("proxyHeaders")!=null){
JSONObject r=hints.optJSONObject("proxyHeaders").optJSONObject("response");
if(r!=null&&r.length()>0)return "Response-header rewriting is not supported.";
}
if (s.has("drm") || s.has("drmInfo"))
return "DRM streams are not supported.";
return "";
}

/**
 * Reads behaviorHints.proxyHeaders.request, and a missing level at any point gives an empty map.
 * Keys keep their original spelling, and non-string values are turned into text by optString.
 */
public static Map<String, String> headers(JSONObject s) {
HashMap<String, String> out=new HashMap<>();
JSONObject hints=s.optJSONObject("behaviorHints");
JSONObject request=hints==null?null:
hints.optJSONObject("proxyHeaders");
JSONObject h=request==null?null:request.optJSONObject("request");
if(h==null)return out;
Iterator<String> i=h.keys();
while(i.hasNext()){
String k=i.next(), v=h.optString(k);
// only a few safe request headers, without CR/LF injection
if((k.equalsIgnoreCase("Referer")||k.equalsIgnoreCase("Origin")
||k.equalsIgnoreCase("User-Agent"))
&&!v.contains("\r")&&!v.contains("\n")) out.put(k,v);
}
return out;
}
}
