/*
 * Lightens a colour in equal channel steps until its sRGB relative luminance reaches a fixed
 * floor; soft swaps in a partial alpha.
 */
package app.ixvovia.next;

/** Pure deterministic accent luminance helpers. */
public final class AccentPolicy {
    static final int DEFAULT = 0xFFD6B4FF;

    static double luminance(int rgb) {
        double r=linear((rgb>>16)&255), g=linear((rgb>>8)&255), b=linear(rgb&255);
        return .2126*r + .7152*g + .0722*b;
    }
    static double linear(int v){ double x=v/255.0; return x<=.04045?x/12.92:Math.pow((x+.055)/1.055,2.4); }
    /** Deterministically lighten only enough to clear the luminance floor. */
    static int readable(int rgb) {
        int r=(rgb>>16)&255,g=(rgb>>8)&255,b=rgb&255;
        // Each pass adds 8 to every channel, capped at 255, so at worst the loop stops at white.
        // Black takes 22 passes and stops at grey 176. Input alpha is dropped.
        while(luminance(0xff000000|r<<16|g<<8|b)<.42){r=Math.min(255,r+8);g=Math.min(255,g+8);b=Math.min(255,b+8);}
        return 0xff000000|r<<16|g<<8|b;
    }
    static int soft(int rgb){ return (rgb & 0x00ffffff) | 0x55000000; }
}
