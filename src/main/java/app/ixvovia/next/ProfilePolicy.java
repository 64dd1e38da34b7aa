/*
 * Validation rules for profile ids, names and PINs, plus the mapping from a profile id to its
 * settings store name.
 */
package app.ixvovia.next;

public final class ProfilePolicy {
    /**
     * Accepts the literal default id or exactly 32 lowercase hex digits, the form Profiles.create
     * produces.
     */
    public static boolean valid(String id){return "default".equals(id)||(id!=null&&id.matches("[0-9a-f]{32}"));}
    public static String store(String id){if(!valid(id))throw new IllegalArgumentException("Profile ID");return "default".equals(id)?"yoru_local":"yoru_profile_"+id;}
    public static String name(String value){
        if(value==null)throw new IllegalArgumentException("Name required");String name=value.trim();
        // Trimming happens before the length check, so "  Ann  " passes and is returned as "Ann".
        if(name.isEmpty()||name.length()>32)throw new IllegalArgumentException("Use 1 to 32 characters");
        for(int i=0;i<name.length();i++)if(Character.isISOControl(name.charAt(i)))throw new IllegalArgumentException("No control characters");
        return name;
    }
    public static boolean pin(String value){return value!=null&&value.matches("[0-9]{6,12}");}
}
