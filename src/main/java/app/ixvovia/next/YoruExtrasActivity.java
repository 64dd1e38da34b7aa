package app.ixvovia.next;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cloud account and sync screen: sign in/up/out, reset password, sync switches and status. */
public class YoruExtrasActivity extends Activity {
    static final int BG = 0xFF110D1A, INK = 0xFFF7F0FF, MUTED = 0xFFC4BAD3, CARD = 0xFF241D34;

    int accent;
    final ExecutorService work = Executors.newSingleThreadExecutor();
    boolean destroyed, busy;
    String message = "";
    LinearLayout body;
    // Created once and re-added on every render, so typed text survives rebuilds.
    EditText emailField, passwordField;

    interface Task { String run() throws Exception; }

    int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    TextView text(String s, int sp, int c, boolean bold) {
        TextView v = new TextView(this);
        v.setText(s); v.setTextSize(sp); v.setTextColor(c);
        if (bold) v.setTypeface(null, Typeface.BOLD);
        v.setLineSpacing(dp(2), 1f);
        return v;
    }

    GradientDrawable round(int c, float rdp) {
        GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(rdp)); return d;
    }

    /** Primary buttons are filled with the accent; the others are outlined in it. */
    TextView button(String label, boolean primary, Runnable action) {
        TextView b = text(label, 15, primary ? BG : accent, true);
        b.setGravity(Gravity.CENTER); b.setMinHeight(dp(48));
        b.setPadding(dp(18), dp(8), dp(18), dp(8));
        GradientDrawable bg = round(primary ? accent : 0x22FFFFFF, 24);
        if (!primary) bg.setStroke(dp(1), AccentPolicy.soft(accent));
        b.setBackground(bg);
        b.setEnabled(!busy); b.setAlpha(busy ? 0.5f : 1f);
        b.setOnClickListener(v -> { if (!busy) action.run(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(10);
        b.setLayoutParams(lp);
        return b;
    }

    EditText field(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setSingleLine(true); e.setInputType(type);
        e.setTypeface(Typeface.DEFAULT); e.setTextColor(INK); e.setHintTextColor(0xFF8A819A); e.setTextSize(16);
        return e;
    }

    void toggle(String label, boolean on, android.widget.CompoundButton.OnCheckedChangeListener change) {
        Switch s = new Switch(this);
        s.setText(label); s.setTextSize(16); s.setTextColor(INK); s.setMinHeight(dp(52));
        s.setChecked(on);
        s.setOnCheckedChangeListener(change);
        body.addView(s, new LinearLayout.LayoutParams(-1, -2));
    }

    void heading(String s) {
        TextView h = text(s, 13, accent, true);
        h.setPadding(0, dp(22), 0, dp(4));
        h.setAllCaps(true);
        body.addView(h);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        try { accent = Accent214.read(Profiles.data(this, Profiles.active(this))); }
        catch (Throwable e) { accent = AccentUi.current(this); }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG); scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(12), dp(20), dp(40));
        scroll.addView(body);
        setContentView(scroll);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        YoruGlass.padForSystemBars(scroll, body, dp(20), dp(12), dp(20), dp(40));
        emailField = field("Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = field("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        CloudSync.onAppliedExtra = this;
        render();
    }

    @Override protected void onPause() {
        if (CloudSync.onAppliedExtra == this) CloudSync.onAppliedExtra = null;
        super.onPause();
    }

    @Override protected void onDestroy() {
        destroyed = true;
        if (CloudSync.onAppliedExtra == this) CloudSync.onAppliedExtra = null;
        work.shutdown();
        super.onDestroy();
    }

    /** Called by CloudSync on the main thread after every automatic run. */
    void onSynced() { if (!destroyed) render(); }

    /** Runs an account call off the main thread; its result text becomes the message. */
    void run(String working, Task task) {
        if (busy) return;
        busy = true; message = working; render();
        work.execute(() -> {
            String done;
            try { done = task.run(); } catch (Throwable t) { done = CloudAccount.userMessage(t); }
            final String text = done;
            runOnUiThread(() -> { if (destroyed) return; busy = false; message = text; render(); });
        });
    }

    void render() {
        body.removeAllViews();
        TextView back = text("‹  Back", 15, accent, true);
        back.setPadding(dp(4), dp(10), dp(16), dp(10));
        back.setOnClickListener(x -> finish());
        back.setContentDescription("Back");
        body.addView(back, new LinearLayout.LayoutParams(-2, dp(48)));
        body.addView(text("Account & sync", 26, INK, true));
        body.addView(text("Keep your profiles, library, history, watched marks and settings the same on every device.", 14, MUTED, false));

        boolean configured = CloudAccount.configured(), signedIn = configured && CloudAccount.signedIn(this);
        heading("Account");
        if (!configured) {
            TextView note = text(CloudAccount.NOT_SET_UP, 15, INK, false);
            note.setPadding(dp(16), dp(14), dp(16), dp(14));
            note.setBackground(round(CARD, 16));
            body.addView(note);
        } else if (signedIn) {
            body.addView(text("Signed in as " + CloudAccount.email(this), 16, INK, false));
            body.addView(button("Sign out", false, () -> {
                CloudAccount.signOut(this);
                message = "Signed out. Everything on this device stays.";
                render();
            }));
        } else {
            for (View f : new View[]{emailField, passwordField}) {
                if (f.getParent() != null) ((LinearLayout) f.getParent()).removeView(f);
                f.setEnabled(!busy);
                body.addView(f, new LinearLayout.LayoutParams(-1, -2));
            }
            body.addView(button("Sign in", true, () -> {
                String email = emailField.getText().toString(), password = passwordField.getText().toString();
                run("Signing in…", () -> { CloudAccount.signIn(this, email, password); return clearPassword("Signed in. Syncing soon."); });
            }));
            body.addView(button("Create account", false, () -> {
                String email = emailField.getText().toString(), password = passwordField.getText().toString();
                run("Creating account…", () -> { CloudAccount.signUp(this, email, password); return clearPassword("Signed in. Syncing soon."); });
            }));
            body.addView(button("Forgot password?", false, () -> {
                String email = emailField.getText().toString();
                run("Sending reset email…", () -> { CloudAccount.resetPassword(email); return "Check your email for a link to reset your password."; });
            }));
        }
        if (!message.isEmpty()) {
            TextView m = text(message, 14, accent, false);
            m.setPadding(0, dp(12), 0, 0);
            body.addView(m);
        }

        if (signedIn) {
            heading("Sync");
            toggle("Sync", CloudSync.enabled(this), (v, on) -> CloudSync.setEnabled(this, on));
            toggle("Wi-Fi only", CloudSync.wifiOnly(this), (v, on) -> CloudSync.setWifiOnly(this, on));
            body.addView(button("Sync now", true, () -> {
                busy = true; message = "Syncing…"; render();
                CloudSync.syncNow(this, error -> {
                    if (destroyed) return;
                    busy = false; message = error == null ? "Synced." : error; render();
                });
            }));
            long last = CloudSync.lastSync(this);
            body.addView(text("Last sync: " + (last == 0 ? "never" : DateUtils.getRelativeTimeSpanString(last,
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)), 14, MUTED, false));
            String error = CloudSync.lastError(this);
            if (!error.isEmpty()) body.addView(text("Last error: " + error, 14, 0xFFFF9A9A, false));
            body.addView(button("Forget sync state", false, () -> {
                CloudSync.forgetLedgers(this);
                message = "Sync state forgotten. Nothing on this device was deleted.";
                render();
            }));
            body.addView(text("The next sync compares everything afresh. Nothing on this device is deleted.", 12, MUTED, false));
        }

        heading("On this device");
        try {
            JSONArray list = Profiles.list(this);
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                int[] n = CloudSync.counts(this, p.getString("id"));
                body.addView(text(p.optString("name") + ": " + n[0] + " in library · " + n[1] + " in history · "
                    + n[2] + " watched", 14, INK, false));
            }
        } catch (Exception e) {
            body.addView(text("Profiles unavailable.", 14, MUTED, false));
        }
        AccentUi.controls(body, accent);
    }

    /** Runs on the worker; the field is cleared on the main thread. */
    String clearPassword(String done) {
        runOnUiThread(() -> passwordField.setText(""));
        return done;
    }
}
