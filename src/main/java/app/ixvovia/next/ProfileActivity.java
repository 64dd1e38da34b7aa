/*
 * Shows the profile chooser: a "who's watching" list, a manage mode, and an editor for one
 * profile's name, avatar color and picture. show() is the single rebuild entry point. When neither
 * editing nor managing, it first tries WhoCarousel; otherwise it rebuilds the layout through
 * base() and then fills it with either editor() or the profile grid, chosen by the manage and
 * editing fields, which survive recreation through the saved state. Editor changes stay in draft
 * fields until Save writes them through ProfileImages and Profiles, and a picked picture is
 * decoded on a worker thread. Opening a profile activates it and restarts the app task, while a
 * logo animation may be offered on the list and is torn down on every rebuild and on stop.
 */
package app.ixvovia.next;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends Activity {
    final int INK = 0xfff4effb, MUTED = 0xffb9b1c9;
    int ACCENT;
    /**
     * When true, tapping a card opens the editor for that profile instead of opening the profile.
     */
    boolean manage;
    /**
     * True only between onResume and onStop; click handlers check it so taps during a transition
     * or after stop do nothing.
     */
    boolean resumed;
    boolean removePicture;
    boolean pictureBusy;
    /**
     * Id of the profile shown in the editor, or null for the list; saved across recreation, unlike
     * the draft fields below.
     */
    String editing;
    /**
     * A non-null draftName marks an editor draft, and only then does editor() use draftColor
     * instead of the stored color; drafts are needed because every show() rebuilds the editor's
     * widgets from scratch.
     */
    String draftName;
    int draftColor;
    Bitmap draftPicture;
    /**
     * Profile the picker was opened for; onActivityResult drops the result unless this still
     * equals editing.
     */
    String pendingPictureProfile;
    EditText nameField;
    LinearLayout body;
    View brandView;
    ValueAnimator brandAnimator;
    /**
     * brandView, brandAnimator and brandPending track at most one logo animation, and
     * stopBrandMotion resets all three.
     */
    boolean brandPending;
    /**
     * Dialogs opened from this screen; onStop dismisses and forgets them.
     */
    final ArrayList<Dialog> dialogs = new ArrayList<>();

    /**
     * Returns null until an editor has assigned nameField.
     */
    String valueOfName() {
        return nameField == null ? null : nameField.getText().toString();
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Once the chooser has shown, the launch offer is spent: the app it restarts does not offer it again.
        ProfileVisuals.launchClaimed = true;
        if (getIntent().getBooleanExtra("notificationTest", false))
            NotificationTest.status(this, "Test notification tapped; chooser opened");
        // Only manage and editing come back after recreation; drafts and a pending picker request
        // are lost.
        if (state != null) {
            manage = state.getBoolean("manage", false);
            editing = state.getString("editing");
        }
        show();
    }

    /**
     * resumed is set before show(), so this rebuild, unlike the one from onCreate, can accept taps
     * and start the logo animation.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; show(); }
    @Override protected void onStop() {
        stopBrandMotion();
        resumed = false;
        for (Dialog each : dialogs) if (each.isShowing()) each.dismiss();
        dialogs.clear();
        super.onStop();
    }
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("manage", manage);
        state.putString("editing", editing);
    }
    /**
     * Rounds to the nearest pixel, e.g. 38 at density 2.625 gives 99.75 + 0.5 = 100.25, truncated
     * to 100.
     */
    int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + .5f); }
    TextView text(String value, int size) {
        TextView label = new TextView(this);
        label.setText(value);
        // The unscaled size stays on the view as a tag; the shown size comes from UiTextPolicy
        // with the current UiTextScale percent.
        label.setTag(R.id.yoru_text_base_size, (float) size);
        label.setTextSize(UiTextPolicy.size((float) size, UiTextScale.percent(this)));
        label.setTextColor(INK); label.setPadding(dp(4), dp(6), dp(4), dp(6)); return label;
    }
    void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }
    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), AccentPolicy.soft(ACCENT)); return drawable;
    }
    TextView button(String value, Runnable action) {
        TextView button = text(value, 14); button.setTextColor(ACCENT);
        button.setGravity(Gravity.CENTER); button.setMinHeight(dp(48));
        button.setPadding(dp(18), dp(8), dp(18), dp(8));
        button.setBackground(shape(0x55342b43, 24));
        // Ignoring taps while not resumed keeps actions from rebuilding or navigating after the
        // screen has stopped.
        button.setOnClickListener(v -> { if (resumed) action.run(); });
        return button;
    }
    void error(String message) { YoruToast.show(this, message); }

    void stopBrandMotion() {
        if (brandAnimator != null) {
            // Listeners are removed before cancel so the onAnimationEnd that cancel triggers does
            // not re-enter this method.
            brandAnimator.removeAllUpdateListeners();
            brandAnimator.removeAllListeners();
            brandAnimator.cancel();
            brandAnimator = null;
        }
        if (brandView != null) {
            // Resets the logo so an interrupted animation never leaves it faded or scaled.
            brandView.setAlpha(1f);
            brandView.setScaleX(1f);
            brandView.setScaleY(1f);
        }
        brandView = null;
        brandPending = false;
    }

    void offerBrandMotion(View logo) {
        // Returns without doing anything unless resumed and ProfileBrandMotion.claim agrees, given
        // the editor state, manage mode and the system animator duration scale (default 1).
        if (!resumed || !ProfileBrandMotion.claim(editing != null, manage,
                Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f))) return;
        brandView = logo; brandPending = true;
        // The animation waits for the logo's first draw; see BrandDrawListener.
        logo.getViewTreeObserver().addOnDrawListener(new BrandDrawListener(logo));
    }

    void base() {
        // Every rebuild cancels any running logo animation, because the old logo view is about to
        // be replaced.
        stopBrandMotion();
        ACCENT = AccentUi.current(this);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(24), dp(24), dp(32)); body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff29223d, 0xff151321, 0xff100e1b}));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.addView(body);
        getWindow().setStatusBarColor(0xff1c172a); getWindow().setNavigationBarColor(0xff100e1b);
        setContentView(scroll);
        String crash = getSharedPreferences("yoru_local_diagnostics", MODE_PRIVATE).getString("lastCrash", "");
        // With no stored crash text, no diagnostic or clear button is shown.
        if (crash.isEmpty()) return;
        TextView diagnostic = text("Previous close diagnostic (local only)\n" + crash, 12);
        diagnostic.setTextIsSelectable(true); body.addView(diagnostic);
        body.addView(button("Clear diagnostic", () -> {
            getSharedPreferences("yoru_local_diagnostics", MODE_PRIVATE).edit().remove("lastCrash").apply(); show();
        }));
    }

    /**
     * Picks the image in order: the draft picture, then none if removal is drafted, else the
     * stored picture; with no image, falls back to the initials avatar.
     */
    View profileFace(String id, String name, int color, int size, Bitmap draft, boolean removed) {
        Bitmap image = draft != null ? draft
                : removed ? null : ProfileImages.read(this, id);
        if (image == null) return avatar(name, color, size);
        ImageView face = new ImageView(this);
        face.setImageBitmap(image);
        face.setScaleType(ImageView.ScaleType.CENTER_CROP);
        face.setContentDescription("Profile picture for " + name);
        face.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        // Clips the square image to an oval so it matches the round initials avatar.
        face.setClipToOutline(true);
        face.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        return face;
    }

    void clearDraft() {
        // Also clears pendingPictureProfile, so a picker result arriving after leaving the editor
        // is ignored.
        draftPicture = null; removePicture = false; draftName = null; pendingPictureProfile = null;
    }

    void pickPicture() {
        // A decode is still running, so a second pick is refused.
        if (pictureBusy) return;
        pendingPictureProfile = editing;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Request code 94 is the one onActivityResult filters for.
        try { startActivityForResult(pick, 94); }
        catch (ActivityNotFoundException error) { pendingPictureProfile = null; error("No image picker available."); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 94) return;
        // The pending profile is read and cleared first, so each picker result is handled at most
        // once.
        String profile = pendingPictureProfile; pendingPictureProfile = null;
        if (result != RESULT_OK || data == null || data.getData() == null
                || profile == null || !profile.equals(editing)) return;
        // pictureBusy blocks Save and further picks until the worker thread reports back.
        pictureBusy = true;
        Uri picture = data.getData();
        // Decode off the main thread, then apply only if the same profile is still being edited.
        new Thread(() -> {
            Bitmap image = null;
            try { image = ProfileImages.importCopy(this, picture); }
            catch (Exception | OutOfMemoryError ignored) {}
            final Bitmap imported = image;
            runOnUiThread(() -> {
                pictureBusy = false;
                // The user may have left the editor or moved to another profile while decoding;
                // then the image is discarded.
                if (isFinishing() || !profile.equals(editing)) return;
                if (imported == null) {
                    error("Could not read this image. Choose an image under 12MB and 16000px per side. Existing picture kept.");
                    return;
                }
                draftPicture = imported; removePicture = false; show();
            });
        }).start();
    }

    TextView avatar(String name, int color, int size) {
        // Initials use a third of the avatar size, e.g. an 88dp avatar gets 29sp base text.
        TextView avatar = text(ProfileVisuals.initials(name), size / 3); avatar.setGravity(Gravity.CENTER);
        avatar.setTextColor(0xff241c32); avatar.setTypeface(null, Typeface.BOLD);
        avatar.setPadding(0, 0, 0, 0);
        // A corner radius equal to the side length makes the square background fully round.
        avatar.setBackground(shape(ProfileVisuals.COLORS[ProfileVisuals.choice(color)], size));
        avatar.setContentDescription("Avatar for " + name);
        avatar.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size))); return avatar;
    }

    void show() {
        // Any Throwable from the carousel, including errors, is swallowed and the built-in list
        // below is shown instead.
        if (editing == null && !manage) try {
            stopBrandMotion(); ACCENT = AccentUi.current(this);
            new WhoCarousel(this).show();
            return;
        } catch (Throwable error) {}
        base();
        try {
        if (editing != null) { editor(editing); return; }
        gap(body, 20);
        LinearLayout logoRow = new LinearLayout(this); logoRow.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setContentDescription("Yoru logo");
        logoRow.addView(logo, new LinearLayout.LayoutParams(dp(38), dp(38)));
        TextView wordmark = text("Yoru", 22); wordmark.setTypeface(null, Typeface.BOLD); logoRow.addView(wordmark);
        body.addView(logoRow); offerBrandMotion(logoRow);
        gap(body, 10);
        TextView title = text("Who's watching?", 27);
        title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD); body.addView(title); gap(body,24);
        // A new row starts at every third profile, so seven profiles form rows of 3, 3 and 1.
        JSONArray profiles = Profiles.list(this); LinearLayout row = null;
        for (int i = 0; i < profiles.length(); i++) {
            if (i % 3 == 0) { row = new LinearLayout(this); row.setGravity(Gravity.CENTER_HORIZONTAL); body.addView(row, new LinearLayout.LayoutParams(-1,-2)); }
            JSONObject profile = profiles.getJSONObject(i);
            String id = profile.getString("id"), name = profile.getString("name");
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL); card.setPadding(dp(8),dp(8),dp(8),dp(16));
            card.addView(profileFace(id, name, Profiles.avatar(this, id), 88, null, false)); gap(card,5);
            TextView label = text(name,14); label.setGravity(Gravity.CENTER); label.setMaxLines(2);
            card.addView(label,new LinearLayout.LayoutParams(-1,-2));
            if (manage) { TextView edit = text("Edit", 12); edit.setTextColor(ACCENT); card.addView(edit); }
            card.setContentDescription((manage ? "Edit " : "Open ") + name);
            card.setFocusable(true); card.setClickable(true);
            // In manage mode the tap starts a fresh editor session by clearing drafts before
            // setting editing.
            card.setOnClickListener(v -> { if (resumed) { if (!manage) open(id); else { clearDraft(); editing=id; show(); } } });
            row.addView(card,new LinearLayout.LayoutParams(dp(112),-2));
        }
        // Toggling manage rebuilds the same list with or without edit labels and the create
        // button.
        gap(body,16); body.addView(button(manage?"Done":"Manage Profiles", () -> { manage=!manage; show(); }));
        if (manage) {
            gap(body,12); body.addView(button("Create local profile", this::openAddProfile));
        }
        gap(body,16); body.addView(button("Profile help", this::openProfileHelp));
        } catch (Exception error) {
            error("Profile list could not be read. Existing data has not been reset. Keep app data intact.");
        }
    }

    /** Manage mode of the built-in list (WhoCarousel's "Manage"). */
    void openManage() { if (resumed) { manage = true; show(); } }

    /** The "Create empty profile" dialog; a saved profile opens in the editor. */
    void openAddProfile() {
                EditText input = new EditText(this); input.setSingleLine(true); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                AlertDialog dialog = new AccentDialogBuilder(this).setTitle("Create empty profile").setView(input)
                        .setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
                // The positive button's listener is replaced after showing, so a failed save keeps
                // the dialog open with the error on the input.
                dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
                    // Throwing when not resumed routes the tap to the generic error message
                    // instead of creating a profile.
                    try { if (!resumed) throw new IllegalStateException(); editing=Profiles.create(this,input.getText().toString()); dialog.dismiss(); show(); }
                    catch (Exception error) { input.setError(error instanceof IllegalArgumentException ? error.getMessage() : "Could not save profile. Existing data kept."); }
                })); dialog.show(); dialogs.add(dialog);
    }

    void openProfileHelp() { dialogs.add(new AccentDialogBuilder(this).setTitle("About local profiles")
            .setMessage("Profiles are unlocked: anyone using Yoru can open them. Each profile keeps its own addons, watch data, settings and picture. Default keeps your existing Yoru data. New profiles start empty. No cloud sync or profile deletion.")
            .setPositiveButton("OK", null).show()); }

    void editor(String id) {
        body.setGravity(Gravity.START); body.addView(button("Back to profiles", () -> { clearDraft(); editing=null; show(); }));
        gap(body,14); TextView title=text("Edit Profile",28); title.setTypeface(null,Typeface.BOLD); body.addView(title); gap(body,16);
        // A drafted name from before a rebuild wins over the stored name.
        String name = draftName != null ? draftName : Profiles.name(this, id);
        // One-element array so the swatch lambdas can change it; it holds an index into
        // ProfileVisuals.COLORS.
        final int[] selected = {draftName != null ? draftColor : Profiles.avatar(this,id)};
        LinearLayout avatarRow = new LinearLayout(this); avatarRow.setGravity(Gravity.CENTER);
        View view = profileFace(id, name, selected[0], 88, draftPicture, removePicture);
        avatarRow.addView(view); body.addView(avatarRow,new LinearLayout.LayoutParams(-1,-2));
        gap(body,12);
        body.addView(button("Choose picture from device", () -> {
            // Name and color are captured before leaving for the picker, since the editor is
            // rebuilt when the activity resumes.
            draftName = valueOfName(); draftColor = selected[0]; pickPicture();
        }));
        gap(body,8);
        body.addView(button("Use initials instead", () -> {
            // Removal is only drafted here; the stored picture is deleted on Save.
            draftName = valueOfName(); draftColor = selected[0]; draftPicture = null; removePicture = true; show();
        }));
        gap(body,16); body.addView(text("Profile name",15));
        EditText input=new EditText(this); input.setTextColor(INK); input.setBackgroundTintList(ColorStateList.valueOf(ACCENT));
        // Kept so valueOfName can read the typed name when a button stores the draft.
        nameField = input;
        input.setSingleLine(true); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)}); input.setText(name);
        input.setContentDescription("Profile name"); body.addView(input,new LinearLayout.LayoutParams(-1,dp(56))); gap(body,18);
        body.addView(text("Choose an avatar color",18));
        LinearLayout colorGrid=new LinearLayout(this); colorGrid.setOrientation(LinearLayout.VERTICAL);
        ArrayList<TextView> swatches=new ArrayList<>(); LinearLayout gridRow=null;
        for (int i=0;i<ProfileVisuals.COLORS.length;i++) {
            if (i%3==0) { gridRow=new LinearLayout(this); colorGrid.addView(gridRow,new LinearLayout.LayoutParams(-1,-2)); }
            // The button's own listener is replaced below, which is why the new listener repeats
            // the resumed check.
            TextView swatch=button(i==selected[0]?"✓":"",()->{}); swatch.setTextColor(0xff241c32); swatch.setPadding(0,0,0,0);
            swatch.setBackground(shape(ProfileVisuals.COLORS[i],30)); swatch.setContentDescription("Avatar color "+(i+1));
            // Only an initials avatar (a TextView) is recolored live; a picture face keeps its
            // image.
            final int chosen=i; swatch.setOnClickListener(v -> { if (!resumed) return; selected[0]=chosen; if (view instanceof TextView) view.setBackground(shape(ProfileVisuals.COLORS[chosen],88));
                for (int j=0;j<swatches.size();j++) swatches.get(j).setText(j==chosen?"✓":"");});
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(48),1); params.setMargins(dp(4),dp(4),dp(4),dp(4));
            gridRow.addView(swatch,params); swatches.add(swatch);
        }
        body.addView(colorGrid,new LinearLayout.LayoutParams(-1,-2)); gap(body,18);
        TextView note=text("Device picture stays inside Yoru. Center-cropped preview; Save applies it. Cancel or Back keeps the previous picture. No image URL, account, PIN or shared-addon setup.",13); note.setTextColor(MUTED);
        body.addView(note); gap(body,20);
        body.addView(button("Save Changes",()->{
            try {
                // Saving mid-decode is refused so a half-imported picture is never written.
                if (pictureBusy) { error("Image is still being prepared."); return; }
                // The name is validated before any picture change, so an invalid name leaves the
                // stored picture untouched.
                ProfilePolicy.name(input.getText().toString());
                // The picture is written or removed before the name and color, so a failure in
                // editAppearance can leave only the picture changed.
                if (draftPicture != null) ProfileImages.write(this, id, draftPicture);
                else if (removePicture) ProfileImages.remove(this, id);
                Profiles.editAppearance(this,id,input.getText().toString(),selected[0]);
                clearDraft(); editing=null; show();
            }
            catch (Exception error) {
                input.setError(error instanceof IllegalArgumentException ? error.getMessage()
                        : "Could not finish saving. Reopen this profile to check its picture/name; watch data and addons were not changed.");
            }
        }),new LinearLayout.LayoutParams(-1,-2));
    }

    /**
     * Activates the profile, then starts the app in a cleared new task and finishes this screen;
     * any failure shows a message and stays here.
     */
    void open(String id) { try { if(!resumed) return; Profiles.activate(this,id); Intent intent = AppIcon.intent(this); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(intent); finish(); } catch (Exception error) { error("Could not open profile. Existing data kept."); } }
    /**
     * Back leaves the editor, or leaves manage mode, or, on the plain list, reopens the currently
     * active profile.
     */
    @Override public void onBackPressed() { if(editing!=null){ clearDraft(); editing=null; show(); } else if(!manage) open(Profiles.active(this)); else { manage=false; show(); } }

    // Starts the logo animation once, after the logo has been drawn for the first time.
    final class BrandDrawListener implements ViewTreeObserver.OnDrawListener {
        /**
         * posted limits the work to the first onDraw, since onDraw fires on every frame until the
         * listener is removed.
         */
        final View brand; boolean posted;
        BrandDrawListener(View brand) { this.brand = brand; }

        @Override public void onDraw() {
            if (posted) return; posted = true;
            // Removal is posted because ViewTreeObserver does not allow removing an OnDrawListener
            // while draw listeners are being dispatched.
            brand.post(() -> {
                ViewTreeObserver observer = brand.getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnDrawListener(this);
                // A rebuild or stop since the first draw clears brandPending or replaces
                // brandView, so a stale listener starts nothing.
                if (!brandPending || brandView != brand || !resumed || isFinishing()
                        || !brand.isAttachedToWindow()) return;
                brandPending = false;
                // If TabFade reports animations off for the current scale, the logo is simply
                // reset.
                if (!TabFade.enabled(Settings.Global.getFloat(getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f))) {
                    stopBrandMotion(); return;
                }
                // Progress runs from 0 to 1 over 800ms; ProfileBrandMotion maps it to the logo's
                // alpha and scale.
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                brandAnimator = animator; animator.setDuration(800);
                animator.addUpdateListener(value -> {
                    float progress = (float) value.getAnimatedValue();
                    brand.setAlpha(ProfileBrandMotion.alpha(progress));
                    float scale = ProfileBrandMotion.scale(progress);
                    brand.setScaleX(scale); brand.setScaleY(scale);
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    // Ending resets the logo to full alpha and scale and clears the tracking
                    // fields.
                    @Override public void onAnimationEnd(Animator done) { stopBrandMotion(); }
                });
                animator.start();
            });
        }
    }
}
