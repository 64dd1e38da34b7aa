/*
 * Builds parts of the title and source screens: a manual add button, a choice of provider that
 * honours a pinned identity and then a saved initial order (enabled providers only), status text
 * with a retry button, and recent searches shown as chips. Recent searches are capped at ten,
 * newest first. Click handlers capture the profile at render time and ignore taps once it has
 * changed.
 */
package app.ixvovia.next;

import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublicDaily210 {
    static final String RECENT = "recentSearches210";
    /**
     * Padding and minimum width are set to zero so the "+" glyph fits inside the fixed 48dp
     * square.
     */
    public static void addManualButton(final MainActivity a, LinearLayout row) {
        TextView add=a.button("+", new View.OnClickListener(){public void onClick(View v){a.editTitle(-1);}});
        add.setContentDescription("Add title"); add.setPadding(0,0,0,0); add.setMinWidth(0);
        row.addView(add,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
    }
    /**
     * Returns fallback when nothing is pinned, or when the pinned provider is disabled or not in
     * the list.
     */
    public static JSONObject preferred(MainActivity a, JSONObject fallback) {
        String pin=a.prefs().getString("sourcePin192",""); if(pin.isEmpty())return fallback;
        for(JSONObject p:a.providers())if(pin.equals(Usability192.ident(p))&&a.addonEnabled(p))return p;
        return fallback;
    }
    /**
     * The outer loop walks the saved order, so a position in the order wins over a position in the
     * list. With order [b, a] and both enabled, b is returned even if a comes first in providers.
     */
    public static JSONObject initial(MainActivity a, JSONObject fallback) {
        List<JSONObject> providers=a.providers();
        String pin=a.prefs().getString("sourcePin192","");
        for(JSONObject p:providers)if(pin.equals(Usability192.ident(p))&&a.addonEnabled(p))return p;
        JSONArray order=Usability192.arr(a.prefs().getString("sourceInitialOrder","[]"));
        for(int i=0;i<order.length();i++)for(JSONObject p:providers)if(order.optString(i).equals(Usability192.ident(p))&&a.addonEnabled(p))return p;
        return fallback;
    }
    public static void afterSources(final MainActivity a){
        if(a.sourcesLoading)return; TextView hint=a.text("Long-press a provider above to pin or unpin it. Pinning never enables a disabled provider.",12,a.MUTED,false);
        a.content.addView(hint); final JSONObject chosen=a.selectedProvider;
        if(chosen==null){a.content.addView(a.text("No enabled compatible provider for this title. Check Addons; catalog-only addons may not supply video.",14,a.MUTED,false));return;}
        // When an error is set, the view showing its raw text is relabelled with a generic message
        // instead of being removed.
        String err=a.sourcesError==null?"":a.sourcesError; if(!err.isEmpty()){View old=Usability193.findLabel(a.content,err);if(old instanceof TextView)((TextView)old).setText("This provider could not load streams.");} JSONArray streams=a.sourceData==null?null:a.sourceData.optJSONArray("streams");
        if(!err.isEmpty()||streams==null||streams.length()==0)a.content.addView(a.text("No playable result from this provider. It may be unavailable, not support this ID, or return no usable stream. Retry it or choose another provider. Your saved progress is unchanged.",13,a.MUTED,false));
        // An existing Retry button is reused, and a button is only added when it has no parent, so
        // repeated calls do not stack buttons. The click acts only while profile, type, episode
        // and provider identity still match on the sources page. A disabled or policy-blocked
        // provider gets a toast instead of a reload.
        final String pid=a.profileId,pidentity=Usability192.ident(chosen),type=a.activeType,episode=a.activeEpisode; View found=Usability193.findLabel(a.content,"Retry");TextView retry=found instanceof TextView?(TextView)found:a.button("Retry selected provider",null);
        retry.setText("Retry selected provider");retry.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(Objects.equals(pid,a.profileId)&&"sources".equals(a.page)&&Objects.equals(type,a.activeType)&&Objects.equals(episode,a.activeEpisode)&&pidentity.equals(Usability192.ident(a.selectedProvider))){if(a.addonEnabled(chosen)&&!PublicContentPolicy.activeOnly(a)){a.loadProvider(chosen);return;}YoruToast.show(a,"This provider is disabled or removed.");}}});if(retry.getParent()==null)a.content.addView(retry);
    }
    /**
     * After trimming, rejects queries under 2 or over 100 characters. Also rejects,
     * case-insensitively, any query containing a web address, credential-like text, a tab or a
     * line break. For example, "  Bleach " gives "Bleach" and "x" gives empty.
     */
    static String clean(String raw){String s=raw==null?"":raw.trim();if(s.length()<2||s.length()>100)return "";if(s.matches("(?is).*(https?://|manifest\\.json|bearer |token=|password=|[\\r\\n\\t]).*"))return "";return s;}
    /**
     * Duplicates are dropped case-sensitively here, and at most ten entries are kept.
     */
    public static List<String> recents(MainActivity a){List<String> out=new ArrayList<>();JSONArray in=Usability192.arr(a.prefs().getString(RECENT,"[]"));for(int i=0;i<in.length()&&out.size()<10;i++){String q=clean(in.optString(i));if(!q.isEmpty()&&!out.contains(q))out.add(q);}return out;}
    /**
     * Entries that differ only in case are removed before the new query goes first. Recording
     * "bleach" over [One Piece, Bleach] stores [bleach, One Piece].
     */
    public static void record(MainActivity a,String raw){String q=clean(raw);if(q.isEmpty())return;List<String> next=recents(a);next.removeIf(x->x.equalsIgnoreCase(q));next.add(0,q);JSONArray out=new JSONArray();for(int i=0;i<Math.min(10,next.size());i++)out.put(next.get(i));a.prefs().edit().putString(RECENT,out.toString()).apply();}
    public static void recentUi(final MainActivity a){List<String> recent=recents(a);if(recent.isEmpty())return;LinearLayout head=new LinearLayout(a);head.setGravity(Gravity.CENTER_VERTICAL);head.addView(a.text("Recent searches · this profile",13,a.MUTED,true),new LinearLayout.LayoutParams(0,-2,1));final String pid=a.profileId;head.addView(a.button("Clear",new View.OnClickListener(){public void onClick(View v){if(!Objects.equals(pid,a.profileId))return;a.prefs().edit().remove(RECENT).apply();a.render();}}));a.content.addView(head);HorizontalScrollView rail=new HorizontalScrollView(a);rail.setHorizontalScrollBarEnabled(false);LinearLayout row=new LinearLayout(a);for(final String q:recent){TextView chip=a.button(q,new View.OnClickListener(){public void onClick(View v){if(!Objects.equals(pid,a.profileId))return;a.searchAddons(q);}});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,a.dp(44));lp.rightMargin=a.dp(7);row.addView(chip,lp);}rail.addView(row);a.content.addView(rail);a.gap(a.content,8);}
}
