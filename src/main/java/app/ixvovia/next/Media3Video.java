/*
 * Gives a controller-less PlayerView int-millisecond getters and start, pause, seek and stop
 * calls. Each forwards to the attached player, or returns zero or does nothing when no player is
 * attached.
 */
package app.ixvovia.next;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

/** PlayerView with simple playback controls over its attached player. */
final class Media3Video extends PlayerView {
    Media3Video(Context c){super(c);setUseController(false);setKeepContentOnPlayerReset(false);}
    Player player(){return getPlayer();}
    /**
     * Clamps the long position into 0..Integer.MAX_VALUE so the int cast cannot wrap.
     */
    int getCurrentPosition(){return player()==null?0:(int)Math.min(Integer.MAX_VALUE,Math.max(0,player().getCurrentPosition()));}
    /**
     * A negative duration, such as the unknown-duration constant, reads as 0.
     */
    int getDuration(){long d=player()==null?0:player().getDuration();return d<0?0:(int)Math.min(Integer.MAX_VALUE,d);}
    boolean isPlaying(){return player()!=null&&player().isPlaying();}
    /**
     * After playback has ended, start seeks to 0 first so it replays from the beginning.
     */
    void start(){if(player()!=null){if(player().getPlaybackState()==Player.STATE_ENDED)player().seekTo(0);player().play();}}
    void pause(){if(player()!=null)player().pause();}
    void seekTo(int ms){if(player()!=null)player().seekTo(Math.max(0,ms));}
    void stopPlayback(){if(player()!=null)player().stop();}
}
