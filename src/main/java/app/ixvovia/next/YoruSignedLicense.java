/*
 * Checks offline whether a license key is an ECDSA signature over a fixed context string joined
 * with a device handle. verify trims the key with norm and rejects bad device handles, prefixes,
 * lengths and Base64 forms before it parses the public key and checks the signature. Any exception
 * gives false.
 */
package app.ixvovia.next;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Offline ECDSA license verifier. {@link #PUBLIC} is the P-256 SubjectPublicKeyInfo
 * (URL-safe Base64) that license signatures are checked against.
 */
final class YoruSignedLicense {
    static final String CONTEXT = "yoru-premium-v2|app.ixvovia.next.publicpreview|permanent|";
    static final String PUBLIC =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE7tg_rXwZz4TBw1KF_PfuoNnl6PQW_78kmGDpRgybq" +
            "IILuU6u6c7z_a2Li8wGH372kWCy-oKTQmziJ0NRXSY7YQ";

    static boolean verify(String raw, String deviceId) {
        try {
            // The handle must match the YR-XXXX-XXXX form that normDevice returns, so the signed
            // text is rebuilt byte for byte.
            if (deviceId == null || !deviceId.matches("YR-[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{4}-[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{4}"))
                return false;
            String key = norm(raw);
            if (key.length() < 16 || key.length() > 110 || !key.startsWith("YR2.")) return false;
            String sig = key.substring(4);
            if (!sig.matches("[A-Za-z0-9_-]+")) return false;
            byte[] signature = Base64.getUrlDecoder().decode(sig);
            // Re-encoding without padding and comparing rejects padded or other spellings of the
            // same bytes, so each signature has one accepted text form.
            if (signature.length < 8 || signature.length > 72
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(signature).equals(sig))
                return false;
            PublicKey publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(PUBLIC)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            // The signed message is CONTEXT followed directly by the handle, ending in
            // "permanent|YR-XXXX-XXXX".
            verifier.update((CONTEXT + deviceId).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signature);
        } catch (Exception ignored) {
            return false;
        }
    }

    static String norm(String raw) { return raw == null ? "" : raw.trim(); }
}
