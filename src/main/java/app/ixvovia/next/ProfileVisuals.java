/*
 * Picks avatar colours, builds initials from a name, and decides whether to offer the profile
 * chooser at launch. The chooser is granted once, and later calls are refused while launchClaimed
 * stays set.
 */
package app.ixvovia.next;

import java.util.Locale;

public final class ProfileVisuals {
    static final int[] COLORS = new int[]{-4808472,-7943235,-2187340,-7620129,-2114169,-4863096};
    /**
     * Indexes outside the colour table fall back to 0, the first colour.
     */
    static int choice(int value){return value>=0&&value<COLORS.length?value:0;}
    static String initials(String name){
        if(name==null||name.trim().isEmpty())return "?";String[] parts=name.trim().split("\\s+");
        // Takes the first code point rather than the first char, so a surrogate-pair letter stays
        // whole. For example, "anna maria lee" gives "AL".
        String result=parts[0].substring(0,Character.charCount(parts[0].codePointAt(0)));
        if(parts.length>1){String last=parts[parts.length-1];result+=last.substring(0,Character.charCount(last.codePointAt(0)));}
        return result.toUpperCase(Locale.ROOT);
    }
    static boolean launchClaimed;
    static boolean offerChooser(boolean multipleProfiles,boolean active){if(!multipleProfiles||!active||launchClaimed)return false;launchClaimed=true;return true;}
}
