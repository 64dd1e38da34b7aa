package app.ixvovia.next;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Device identity codes and license entry points; signature verification lives in
 * {@link YoruSignedLicense}.
 */
final class YoruLicense {
    static final String ALPHA = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    /** Encodes the leading bits of {@code bytes} as {@code chars} characters of {@link #ALPHA}. */
    static String b32(byte[] bytes, int chars) {
        StringBuilder out = new StringBuilder();
        int bits = 0, value = 0, index = 0;
        while (out.length() < chars) {
            while (bits < 5) {
                value = (value << 8) | (bytes[index++] & 0xff);
                bits += 8;
            }
            bits -= 5;
            out.append(ALPHA.charAt((value >> bits) & 31));
        }
        return out.toString();
    }

    /** Canonical device handle derived from a stable scope string. */
    static String deviceIdFrom(String stableScope) {
        try {
            // Null becomes empty. Trimming and lowercasing give case and whitespace variants the
            // same handle.
            String seed = "yoru-device-v1:" + (stableScope == null ? "" : stableScope.trim().toLowerCase(Locale.ROOT));
            // The first 40 bits of the SHA-256 digest, as 8 characters.
            String code = b32(MessageDigest.getInstance("SHA-256")
                    .digest(seed.getBytes(StandardCharsets.UTF_8)), 8);
            return "YR-" + code.substring(0, 4) + "-" + code.substring(4);
        } catch (Exception ignored) {
            // '0' is not in ALPHA, so this fallback never passes normDevice or the device check in
            // verify.
            return "YR-0000-0000";
        }
    }

    /** Normalizes a displayed YR-XXXX-XXXX or raw code to the canonical uppercase form. */
    static String normDevice(String device) {
        // Keeps only A–Z and 0–9, so "yr-abcd-efgh" becomes "YRABCDEFGH".
        String clean = clean(device);
        if (clean.startsWith("YR") && clean.length() == 10) clean = clean.substring(2);
        if (clean.length() != 8) return "";
        // Any character outside ALPHA rejects the code, and the result is an empty string.
        for (int i = 0; i < 8; i++) if (ALPHA.indexOf(clean.charAt(i)) < 0) return "";
        return "YR-" + clean.substring(0, 4) + "-" + clean.substring(4);
    }

    static String clean(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (char ch : s.toUpperCase(Locale.ROOT).toCharArray())
            if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) out.append(ch);
        return out.toString();
    }

    /** Normalizes an entered license key. */
    static String normKey(String code) { return YoruSignedLicense.norm(code); }

    /** Verifies a signed permanent YR2 license bound to {@link #deviceIdFrom(String)}. */
    static boolean verify(String key, String device) {
        return YoruSignedLicense.verify(key, device);
    }
}
