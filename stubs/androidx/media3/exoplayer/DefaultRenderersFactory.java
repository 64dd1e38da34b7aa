// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.exoplayer;

import android.content.Context;

/** The stand-in renders nothing and has no extension decoders, so these settings have nothing to act on. */
public final class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public DefaultRenderersFactory(Context context) {}
    public DefaultRenderersFactory setExtensionRendererMode(int mode) { return this; }
    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) { return this; }
}
