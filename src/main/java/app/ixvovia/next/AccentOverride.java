package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;

/** Optional exact accent override. Blank means use the selected app theme. */
final class AccentOverride {
    static final String KEY = Accent214.KEY; // the key the app shows, so a pick shows
    /**
     * 0 means no override. set() always adds full alpha, so a saved value is never 0.
     */
    static final int NONE = 0;
    // NAMES labels SWATCHES by index.
    static final int[] SWATCHES = {
            0xFFB388FF,0xFFA29BFE,0xFF7C9CFF,0xFF7DC4FF,0xFF4FD1C5,0xFF6EE7B7,0xFFB5E86B,0xFFFFC857,
            0xFFFF8A65,0xFFFF6B6B,0xFFFF8FB1,0xFFE0E0E8
    };
    static final String[] NAMES = {"Violet","Indigo","Blue","Sky","Teal","Mint","Lime","Amber","Coral","Red","Rose","Silver"};

    private AccentOverride(){}

    static int saved(SharedPreferences p){
        if(p==null)return NONE;
        try{return p.getInt(KEY,NONE);}catch(Exception e){return NONE;}
    }

    static boolean has(SharedPreferences p){return saved(p)!=NONE;}

    /** The value is saved only after Premium confirmation; otherwise the previous value is retained. */
    static boolean set(SharedPreferences p,int rgb,boolean premium){
        if(!premium||p==null||rgb==NONE)return false;
        // Forces opacity: 0x7C9CFF is stored as 0xFF7C9CFF, which matches the SWATCHES entry
        // exactly.
        p.edit().putInt(KEY,(0xFF000000|rgb)).apply();
        return true;
    }

    static void reset(SharedPreferences p){if(p!=null)p.edit().remove(KEY).apply();}

    /**
     * Without premium the saved override is ignored but kept.
     */
    static int effective(SharedPreferences p,int theme,boolean premium){
        int rgb=saved(p);
        return premium&&rgb!=NONE?rgb:theme;
    }

    static int effectiveOld(Context c,SharedPreferences p,int theme){
        boolean premium=false; try{premium=Premium.on(c);}catch(Throwable ignored){}
        return effective(p,theme,premium);
    }

    /** Returns the readable stored accent; the theme colour is not used. */
    static int effective(Context c,SharedPreferences p,int theme){
        return Accent214.read(p);
    }
}
