package app.ixvovia.next;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers and views for the details header. The private constructor keeps it from being
 * instantiated.
 */
final class DetailsHero {
	static final int DOWN = 8;
	static final int PAGE = 0xFF070609;

	private DetailsHero() {}

	/** Cast headshot URL looked up by name across every cast source the
	 *  detail payload carries (app_extras.cast, credits_cast, castInfo,
	 *  cast). Never throws — bad payloads just yield "". */
	static String castPhoto(JSONObject info, String name) {
		try {
			JSONArray[] sources = {
				info.optJSONObject("app_extras") != null ? info.optJSONObject("app_extras").optJSONArray("cast") : null,
				info.optJSONArray("credits_cast"),
				info.optJSONArray("castInfo"),
				info.optJSONArray("cast")
			};
			for (JSONArray arr : sources) {
				if (arr == null) continue;
				// Each cast source is scanned for at most 200 entries.
				int n = Math.min(200, arr.length());
				for (int i = 0; i < n; i++) {
					JSONObject c = arr.optJSONObject(i);
					// Names match case-insensitively against the trimmed entry name. A null name
					// throws, which the catch below turns into "".
					if (c == null || !name.equalsIgnoreCase(c.optString("name").trim())) continue;
					for (String key : new String[] {
						"photo", "profile_path", "profilePath", "image", "img", "avatar", "thumbnail" }) {
						String photo = c.optString(key, "").trim();
						// Only absolute http(s) values count. Anything else falls through to the
						// next key, then to later entries and sources.
						if (photo.startsWith("https://") || photo.startsWith("http://")) return photo;
					}
				}
			}
		} catch (Throwable ignore) {}
		return "";
	}

	/** Character line for a cast name across the character-bearing sources
	 *  (app_extras.cast, credits_cast, cast). Never throws — "" when nothing
	 *  matches. */
	static String castCharacter(JSONObject info, String name) {
		try {
			JSONArray[] sources = {
				info.optJSONObject("app_extras") != null ? info.optJSONObject("app_extras").optJSONArray("cast") : null,
				info.optJSONArray("credits_cast"),
				info.optJSONArray("cast")
			};
			for (JSONArray arr : sources) {
				if (arr == null) continue;
				int n = Math.min(200, arr.length());
				for (int i = 0; i < n; i++) {
					JSONObject c = arr.optJSONObject(i);
					if (c == null || !name.equalsIgnoreCase(c.optString("name").trim())) continue;
					// A match with an empty character line is skipped, so a later entry or source
					// can still supply one.
					String ch = DetailMetadata.clean(c.opt("character"));
					if (!ch.isEmpty()) return ch;
				}
			}
		} catch (Throwable ignore) {}
		return "";
	}

	/** Best available trailer id: the `trailers` list first, then
	 *  trailerStreams. Only ids passing ok() are returned. */
	static String trailerId(JSONObject info) {
		try {
			JSONArray trailers = info.optJSONArray("trailers");
			if (trailers != null) {
				// Only the first 20 entries of each list are checked.
				int n = Math.min(20, trailers.length());
				for (int i = 0; i < n; i++) {
					JSONObject trailer = trailers.optJSONObject(i);
					if (trailer != null && ok(trailer.optString("source"))) {
						return trailer.optString("source");
					}
				}
			}
			JSONArray streams = info.optJSONArray("trailerStreams");
			if (streams != null) {
				int n = Math.min(20, streams.length());
				for (int i = 0; i < n; i++) {
					JSONObject trailer = streams.optJSONObject(i);
					if (trailer != null && ok(trailer.optString("ytId"))) {
						return trailer.optString("ytId");
					}
				}
			}
		} catch (Throwable ignore) {}
		return "";
	}

	static boolean ok(String id) {
		// Accepts 6 to 20 letters, digits, underscores or hyphens. Null is rejected.
		return id != null && id.matches("[A-Za-z0-9_-]{6,20}");
	}

	static final class Either implements FrostBackdrop.Sampler {
		final Live live;
		final Hero hero;

		Either(Live live, Hero hero) {
			this.live = live;
			this.hero = hero;
		}

		/**
		 * Falls back to the backdrop sampler whenever the live capture has failed or has not
		 * produced a bitmap yet.
		 */
		FrostBackdrop.Sampler now() {
			return live.failed || live.shot == null ? hero : live;
		}

		@Override
		public Bitmap bitmap() {
			return now().bitmap();
		}

		@Override
		public boolean map(View bar, Matrix out) {
			return now().map(bar, out);
		}
	}

	/** Samples the content beneath the header bar by drawing the content
	 *  view, offset into the bar's frame, into a small bitmap and blurring
	 *  it. On any failure the sampler disables itself. */
	static final class Live implements FrostBackdrop.Sampler {
		final View content;
		final View bar;
		final int[] contentLocation = new int[2];
		final int[] barLocation = new int[2];
		Bitmap shot;
		int[] px;
		boolean failed;

		Live(View content, View bar) {
			this.content = content;
			this.bar = bar;
		}

		void capture() {
			if (failed) return;
			int barWidth = bar.getWidth();
			int barHeight = bar.getHeight();
			if (barWidth <= 0 || barHeight <= 0 || content.getWidth() <= 0) return;
			// Width is the bar width / 8, clamped to 4..256, and height follows the same ratio,
			// clamped to 4..640. For a 1080x200 bar: sw = 135, ratio = 0.125, sh = 25.
			int sw = Math.max(4, Math.min(256, barWidth / 8));
			float ratio = (float) sw / (float) barWidth;
			int sh = Math.max(4, Math.min(640, Math.round(barHeight * ratio)));
			try {
				// The bitmap and pixel buffer are reallocated only when the target size changes.
				if (shot == null || shot.getWidth() != sw || shot.getHeight() != sh) {
					shot = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
					px = new int[sw * sh];
				}
				Canvas cv = new Canvas(shot);
				// Areas the content does not cover read as the page color, not transparent.
				cv.drawColor(PAGE);
				cv.scale(ratio, sh / (float) barHeight);
				content.getLocationOnScreen(contentLocation);
				bar.getLocationOnScreen(barLocation);
				// The translation and clip are in content coordinates, so only the part of the
				// content under the bar lands in the bitmap.
				cv.translate(contentLocation[0] - barLocation[0], contentLocation[1] - barLocation[1]);
				cv.clipRect(barLocation[0] - contentLocation[0], barLocation[1] - contentLocation[1],
						barLocation[0] - contentLocation[0] + barWidth, barLocation[1] - contentLocation[1] + barHeight);
				content.draw(cv);
				shot.getPixels(px, 0, sw, 0, 0, sw, sh);
				int[] blurredPx = FrostBlur.blur(px, sw, sh, 3);
				shot.setPixels(blurredPx, 0, sw, 0, 0, sw, sh);
			} catch (Throwable t) {
				// Failure is permanent: capture() returns early from now on, and Either switches
				// to the backdrop sampler.
				failed = true;
				shot = null;
			}
		}

		@Override
		public Bitmap bitmap() {
			return shot;
		}

		@Override
		public boolean map(View view, Matrix out) {
			if (shot == null) return false;
			// The location arrays are reused as scratch: bar origin, then the target view's origin.
			bar.getLocationOnScreen(barLocation);
			view.getLocationOnScreen(contentLocation);
			// Scales shot pixels up to bar size, then shifts them into the target view's
			// coordinates.
			out.setScale(bar.getWidth() / (float) shot.getWidth(), bar.getHeight() / (float) shot.getHeight());
			out.postTranslate(barLocation[0] - contentLocation[0], barLocation[1] - contentLocation[1]);
			return true;
		}
	}

	/** Samples the blurred snapshot of the backdrop art. */
	static final class Hero implements FrostBackdrop.Sampler {
		final int[] backdropLocation = new int[2];
		final int[] viewLocation = new int[2];
		final Backdrop backdrop;

		Hero(Backdrop backdrop) {
			this.backdrop = backdrop;
		}

		@Override
		public Bitmap bitmap() {
			return backdrop.blurred;
		}

		@Override
		public boolean map(View view, Matrix out) {
			Bitmap blurred = backdrop.blurred;
			if (blurred == null || backdrop.getWidth() <= 0) return false;
			backdrop.getLocationOnScreen(backdropLocation);
			view.getLocationOnScreen(viewLocation);
			out.setScale(backdrop.getWidth() / (float) blurred.getWidth(),
					backdrop.getHeight() / (float) blurred.getHeight());
			out.postTranslate(backdropLocation[0] - viewLocation[0], backdropLocation[1] - viewLocation[1]);
			return true;
		}
	}

	/** The header backdrop: draws the art center-cropped into the art box
	 *  with contrast gradients and a mirrored reflection below it, and keeps
	 *  a downscaled blurred copy of that scene for the frosted samplers. */
	static final class Backdrop extends ImageView {
		Bitmap image, tiny;
		/** Downscaled, blurred copy of the scene; null when unavailable. */
		Bitmap blurred;
		ValueAnimator fade;
		/** Height of the art box; <=0 = the full view height. */
		int artH;
		/** Crisp art draw alpha: fades in when the first art arrives. */
		float artAlpha = 1f;
		/** Runs after each blur rebuild. */
		Runnable onBlur;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		final Paint shade = new Paint();
		final Paint mask = new Paint();

		Backdrop(Context ctx) {
			super(ctx);
			mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			setScaleType(ScaleType.CENTER_CROP); // scene() mimics this crop
		}

		@Override
		public void setImageBitmap(Bitmap b) {
			super.setImageBitmap(b);
			take(b);
		}

		@Override
		public void setImageDrawable(Drawable d) {
			super.setImageDrawable(d);
			if (d instanceof BitmapDrawable) take(((BitmapDrawable) d).getBitmap());
			else if (d == null) take(null);
		}

		void take(Bitmap b) {
			// Setting the same bitmap again changes nothing, so neither the fade nor the blur is
			// redone.
			if (b == image) return;
			// Fade only the first real art in, and only while visible;
			// swapping one art for another is an instant cut.
			boolean fadeIn = image == null && b != null;
			image = b;
			tiny = null; // invalidate the mirrored reflection sample
			if (fade != null) {
				fade.cancel();
				fade = null;
			}
			// Reset here so a cancelled fade never leaves the art partly transparent.
			artAlpha = 1f;
			if (fadeIn && isAttachedToWindow() && isShown()) {
				artAlpha = 0f;
				fade = ValueAnimator.ofFloat(0f, 1f);
				fade.setDuration(280);
				fade.setInterpolator(new DecelerateInterpolator());
				fade.addUpdateListener(a -> {
					artAlpha = (float) a.getAnimatedValue();
					invalidate();
				});
				fade.start();
			}
			rebuild();
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			rebuild();
		}

		/** Draws the current scene into a downscaled bitmap and blurs it in
		 *  place. */
		void rebuild() {
			int w = getWidth();
			int h = getHeight();
			if (w <= 0 || h <= 0) return;
			// Same sizing as Live.capture() but with a floor of 8. For a 1080x1500 view: sw = 135,
			// ratio = 0.125, sh = 188.
			int sw = Math.max(8, Math.min(256, w / 8));
			float ratio = sw / (float) w;
			int sh = Math.max(8, Math.min(640, Math.round(h * ratio)));
			try {
				Bitmap b = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
				Canvas cv = new Canvas(b);
				cv.scale(ratio, sh / (float) h);
				// Cleared in finally so that a throwing scene() cannot leave on-screen draws
				// forced opaque.
				blurPass = true;
				try {
					scene(cv, w, h);
				} finally {
					blurPass = false;
				}
				int[] px = new int[sw * sh];
				b.getPixels(px, 0, sw, 0, 0, sw, sh);
				b.setPixels(FrostBlur.blur(px, sw, sh, 4), 0, sw, 0, 0, sw, sh);
				blurred = b;
			} catch (Throwable ignored) {
				// onBlur still runs after a failure, so listeners also see the null.
				blurred = null;
			}
			if (onBlur != null) onBlur.run();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			scene(canvas, getWidth(), getHeight());
		}

		boolean blurPass; // set while scene() draws for the blurred copy

		void scene(Canvas canvas, int w, int h) {
			int artBottom = h;
			if (artH > 0) artBottom = Math.min(h, artH);
			canvas.drawColor(PAGE);
			Bitmap art = image;
			boolean hasArt = art != null && !art.isRecycled() && art.getWidth() > 0 && art.getHeight() > 0;
			int save = canvas.save();
			canvas.clipRect(0, 0, w, artBottom);
			if (hasArt) {
				// CENTER_CROP mapping of the art box
				float s = Math.max(w / (float) art.getWidth(), artBottom / (float) art.getHeight());
				float dw = art.getWidth() * s;
				float dh = art.getHeight() * s;
				float dx = (w - dw) / 2f;
				// Vertical anchor biased toward the top of the art.
				float dy = (artBottom - dh) * 0.35f;
				// The blur pass always draws the art opaque; the on-screen
				// draw carries the fade-in alpha.
				paint.setAlpha(blurPass
						? 255 : Math.round(Math.max(0f, Math.min(1f, artAlpha)) * 255));
				canvas.drawBitmap(art, null, new RectF(dx, dy, dx + dw, dy + dh), paint);
				paint.setAlpha(255);
			}
			// Contrast gradients: darkened top, fade into the page color at the bottom.
			shade.setShader(new LinearGradient(0, 0, 0, artBottom * 0.22f,
					0x8C000000, 0x00000000, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, artBottom * 0.22f, shade);
			shade.setShader(new LinearGradient(0, artBottom * 0.42f, 0, artBottom,
					new int[] {0x00070609, 0x8C070609, 0xD9070609, 0xFF070609},
					new float[] {0f, 0.45f, 0.8f, 1f}, Shader.TileMode.CLAMP));
			canvas.drawRect(0, artBottom * 0.42f, w, artBottom + 1, shade);
			shade.setShader(null);
			canvas.restoreToCount(save);
			// Mirrored reflection below the art box, faded out by a mask.
			if (hasArt && h > artBottom) {
				if (tiny == null) {
					try {
						// A 12x7 sample, cached until take() clears it. If creation fails, the
						// reflection is skipped and retried on the next draw.
						tiny = Bitmap.createScaledBitmap(art, 12, 7, true);
					} catch (Throwable ignored) {}
				}
				if (tiny != null) {
					float top = artBottom * 0.62f;
					// The mask uses DST_IN, so the reflection is drawn on its own layer. That way
					// the mask cuts only the reflection, not the art above it.
					int lay = canvas.saveLayer(0, top, w, h, null);
					save = canvas.save();
					// Flips around the middle of the top..h band, so the mirrored art fills
					// exactly that band.
					canvas.scale(1f, -1f, 0, (top + h) / 2f);
					paint.setAlpha(110);
					canvas.drawBitmap(tiny, null,
							new RectF(-w * 0.15f, top, w * 1.15f, (float) h), paint);
					paint.setAlpha(255);
					canvas.restoreToCount(save);
					// p is where the art bottom sits within the band. The reflection ramps from
					// invisible at top to full at artBottom, then fades out. With artBottom 600
					// and h 900: top = 372, p ≈ 0.43.
					float p = (artBottom - top) / (h - top);
					mask.setShader(new LinearGradient(0, top, 0, h,
							new int[] {0x00000000, 0xFF000000, 0x66000000, 0x00000000},
							new float[] {0f, p, p + (1f - p) * 0.45f, 1f},
							Shader.TileMode.CLAMP));
					canvas.drawRect(0, top, w, h, mask);
					canvas.restoreToCount(lay);
				}
			}
		}
	}
}
