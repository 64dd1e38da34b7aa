/*
 * Builds a user-facing addon error text from a stage key, an HTTP status, an exception and a short
 * request hash.
 */
package app.ixvovia.next;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class AddonDiagnostic {
    public static String stage(String key){
        if("meta".equals(key))return "Show details";
        if("catalog".equals(key))return "Catalog";
        if("manifest".equals(key))return "Manifest";
        return "Addon data";
    }

    public static String reason(String stage,int status,Throwable failure){
        // Any status from 100 to 599 except 200 takes priority over the exception and the stage; 0
        // or 200 falls through.
        if(status>=100&&status<=599&&status!=200)return "HTTP "+status;
        if(failure instanceof SSLException)return "TLS connection failed";
        if(failure instanceof SocketTimeoutException)return "Request timed out";
        if(failure instanceof UnknownHostException)return "Server name could not be reached";
        if("url".equals(stage))return "Invalid HTTPS URL";
        if("size".equals(stage))return "Response exceeded 1 MB";
        if("json".equals(stage))return "Response was not supported JSON";
        return "Network request failed";
    }

    public static String message(String stage,String reason,int status,Throwable failure,String urlHash){
        // message passes its reason argument to reason() as the stage key. For example,
        // message("catalog","size",0,null,"abc12345") yields Catalog, Response exceeded 1 MB and
        // Request: abc12345. A hash that is not exactly eight lowercase hex digits shows unknown.
        String ref = urlHash!=null&&urlHash.matches("[0-9a-f]{8}") ? urlHash : "unknown";
        return stage(stage)+"\n"+reason(reason,status,failure)+"\nRequest: "+ref+"\n\nThis does not confirm the cause or a fix. Private URLs, response text and credentials are not included. Your saved data is unchanged.";
    }
}
