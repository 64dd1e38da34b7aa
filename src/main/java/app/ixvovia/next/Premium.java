package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * Premium state. The licence is verified entirely on this device.
 */
final class Premium {
    /** The current price and the former one. */
    static final String PRICE        = "₹49";
    static final String PRICE_OLD    = "₹79";
    /** The UPI address for payment, and the WhatsApp number (digits only,
     *  with the country code). */
    static final String UPI_ID       = "0000000000@axl";
    static final String WHATSAPP     = "910000000000";

    private static final String PREFS = "yoru_premium";
    private static volatile boolean checked;
    static volatile boolean ok;
    private static String device;

    private Premium() {}

    static SharedPreferences sp(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The licence binds to this phone, so it can't simply be handed around. */
    static String deviceId(Context context) {
        // Computed once per process; an unreadable ANDROID_ID is treated like a missing one.
        if (device == null) {
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable ignored) {}
            device = YoruLicense.deviceIdFrom(androidId == null ? "" : androidId);
        }
        return device;
    }

    /** Safe to call more than once. */
    static void init(Context context) {
        if (owner()) { ok = true; checked = true; return; }
        boolean valid = false;
        try {
            // Any exception during verification counts as having no licence.
            valid = YoruLicense.verify(sp(context).getString("key", ""), deviceId(context));
        } catch (Throwable ignored) {/* no licence is not an error */}
        ok = valid;
        checked = true;
    }

    /** Whether premium is on; verifies the stored key on first use. */
    static boolean on(Context context) {
        if (!checked) init(context);
        return ok;
    }

    /**
     * Store a licence and turn premium on. Rejected -> nothing stored either.
     */
    static boolean activate(Context context, String key) {
        if (owner()) return true;
        // Nothing is written unless the key verifies; commit writes synchronously, so the key is
        // stored before ok is set.
        if (!YoruLicense.verify(key, deviceId(context))) return false;
        sp(context).edit()
                .putString("key", YoruLicense.normKey(key))
                .putLong("since", System.currentTimeMillis())
                .commit();
        ok = true;
        checked = true;
        return true;
    }

    /** The key as last stored. */
    static String key(Context context) {
        return sp(context).getString("key", "");
    }

    static String maskedKey(Context context) {
        // Shows only the prefix; a stored key without it shows as empty.
        return key(context).startsWith("YR2.") ? "YR2. [signed license]" : "";
    }

    static boolean owner() { return false; }
}
