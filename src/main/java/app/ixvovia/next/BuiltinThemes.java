/*
 * Maps built-in theme ids to drawable resource names and resource URIs, and recognizes wallpaper
 * strings that point at them. A wallpaper is first canonicalized by LegacyThemes, then rewritten
 * so URIs from the other listed packages become this package's URI, which selected and
 * wallpaperLabel compare against. retired flags resource URIs with the theme prefix whose id is
 * not in IDS, and dropRetired clears such wallpapers from every profile. name and accent read
 * ThemeSet arrays by the index found in IDS, so those arrays must stay aligned with IDS.
 */
package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

// Domínio dos ids de tema embutidos: nome e acento vêm de ThemeSet.
public final class BuiltinThemes {
  static final String[] IDS = ThemeSet.IDS;

  /**
   * Linear search that returns -1 for null or unknown ids, which every caller treats as the
   * unknown signal.
   */
  static int index(String id) {
    if (id == null) return -1;
    for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
    return -1;
  }

  static boolean known(String id) {
    return index(id) >= 0;
  }

  static String resource(String id) {
    // Unknown ids throw, so uri also throws for them; canonicalUri and wallpaperLabel only pass
    // entries of IDS.
    if (!known(id)) throw new IllegalArgumentException("Unknown theme");
    return "yoru_theme_" + id;
  }

  static String uri(String id) {
    return "android.resource://app.ixvovia.next.publicpreview/drawable/" + resource(id);
  }

  static String canonicalUri(String wallpaper) {
    String canonical = LegacyThemes.canonical(wallpaper);
    // A null canonical form propagates, and selected then returns false because uri(id) is never
    // null.
    if (canonical == null) return null;
    String result = canonical.replace("android.resource://app.ixvovia.next/drawable/",
        "android.resource://app.ixvovia.next.publicpreview/drawable/");
    // URIs de outros pacotes passam para o tema equivalente deste pacote.
    for (String id : IDS) {
      // Only the first matching id is used; the break stops the scan.
      if (("android.resource://app.ixvovia.profiletest/drawable/" + resource(id)).equals(result)
          || ("android.resource://app.ixvovia.personal/drawable/" + resource(id)).equals(result)) {
        result = uri(id);
        break;
      }
    }
    return result;
  }

  // Compara com a forma canônica do papel de parede.
  static boolean selected(String wallpaper, String id) {
    return uri(id).equals(canonicalUri(wallpaper));
  }

  static String name(String id) {
    int i = index(id);
    if (i < 0) throw new IllegalArgumentException("Unknown theme");
    return ThemeSet.NAMES[i];
  }

  static int accent(String id) {
    int i = index(id);
    if (i < 0) throw new IllegalArgumentException("Unknown theme");
    return ThemeSet.ACCENTS[i];
  }

  static boolean retired(String wallpaper) {
    // URIs LegacyThemes still knows are never retired. Otherwise, for example, a resource URI
    // ending in the theme prefix plus an id absent from IDS returns true.
    if (LegacyThemes.knownUri(wallpaper)) return false;
    if (wallpaper == null || !wallpaper.startsWith("android.resource://")) return false;
    final String marker = "/drawable/yoru_theme_";
    int i = wallpaper.indexOf(marker);
    if (i < 0) return false;
    return !known(wallpaper.substring(i + marker.length()));
  }

  static void dropRetired(Context c) {
    // Best-effort: qualquer falha ao varrer os perfis é ignorada.
    try {
      JSONArray profiles = Profiles.list(c);
      for (int i = 0; i < profiles.length(); i++) {
        SharedPreferences data =
            Profiles.data(c, profiles.getJSONObject(i).getString("id"));
        // A missing wallpaper reads as the empty string, which retired rejects because it lacks
        // the resource scheme.
        String w = data.getString("wallpaper", "");
        if (retired(w)) data.edit().remove("wallpaper").apply();
      }
    } catch (Throwable ignored) {}
  }
  static String wallpaperLabel(String wallpaper){
    // Null or empty wallpaper shows the default label instead of scanning the themes.
    if(wallpaper==null||wallpaper.isEmpty())return"Default: Rainy moon · static";
    for(String id:IDS)
      if(selected(wallpaper,id))
        return name(id)+" | theme wallpaper";
    return"Custom still image | motion applies only to aurora";
  }
}
