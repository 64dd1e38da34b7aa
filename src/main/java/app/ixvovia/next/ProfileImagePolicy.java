/*
 * Holds the avatar limits (512 px output side, 12 MiB input cap, 16000 px largest accepted side).
 * It also derives the avatar file name and the decode sample size from those limits.
 */
package app.ixvovia.next;

public final class ProfileImagePolicy {
    static final int OUTPUT_SIDE = 512;
    static final int MAX_BYTES = 12 * 1024 * 1024;
    static final int MAX_SIDE = 16_000;
    static String filename(String id){
        if(!ProfilePolicy.valid(id))throw new IllegalArgumentException("Profile ID");
        return "avatar_"+id+".png";
    }
    static int sample(int width,int height){
        if(width<1||height<1||width>MAX_SIDE||height>MAX_SIDE)throw new IllegalArgumentException("Image dimensions");
        // Doubles the sample until both sides fit within 1024. For example, 4000x3000 tries 1,
        // then 2, and stops at 4, giving 1000x750.
        int sample=1;while(width/sample>2*OUTPUT_SIDE||height/sample>2*OUTPUT_SIDE)sample*=2;return sample;
    }
    static int boundedSize(int current,int add){
        // Compares against MAX_BYTES-add instead of adding first, so the check itself cannot
        // overflow int.
        if(current<0||add<0||current>MAX_BYTES-add)throw new IllegalArgumentException("Image too large");
        return current+add;
    }
}
