/*
 * An immutable snapshot of backdrop settings, compared field by field with same. A null wallpaper
 * is stored as "", so it equals an empty one, and same(null) is false.
 */
package app.ixvovia.next;

public final class BackdropKey {

    final String wallpaper;
    final boolean motion; final int opacity; final long revision;
    BackdropKey(String wallpaper,boolean motion,int opacity,long revision){
        this.wallpaper=wallpaper==null?"":wallpaper;this.motion=motion;
        this.opacity=opacity;this.revision=revision;
    }
    boolean same(BackdropKey o){
        return o!=null&&wallpaper.equals(o.wallpaper)&&motion==o.motion
                &&opacity==o.opacity&&revision==o.revision;
    }
}
