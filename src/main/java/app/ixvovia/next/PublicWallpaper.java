/*
 * Decodes a bundled asset as the backdrop wallpaper only when black mode is off, no wallpaper
 * preference is saved and none is loaded yet; exceptions are swallowed.
 */
package app.ixvovia.next;

import android.graphics.BitmapFactory;

import java.io.InputStream;

final class PublicWallpaper{
    static void apply(MainActivity a){
        if(a.blackMode()||!a.prefs().getString("wallpaper","").isEmpty()||a.frost.wallpaper!=null)return;
        try{InputStream in=a.getResources().getAssets().open("yoru_rainy_moon.webp");a.frost.wallpaper=BitmapFactory.decodeStream(in);in.close();}
        catch(Exception ignored){}
    }
}
