// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

/** A black frame holding the subtitle overlay. The stand-in player has no video output and no built-in
 *  controller, so the controller, keep-content and resize-mode settings have nothing to act on. */
public class PlayerView extends FrameLayout {
    private final SubtitleView subtitleView;
    private Player player;

    public PlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    public void setPlayer(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
    public SubtitleView getSubtitleView() { return subtitleView; }
    public void setUseController(boolean useController) {}
    public void setKeepContentOnPlayerReset(boolean keep) {}
    public void setResizeMode(int resizeMode) {}
}
