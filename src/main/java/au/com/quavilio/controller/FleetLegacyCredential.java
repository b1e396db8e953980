/*
 * Opens the credential an older release kept in the deviceCredential preference: AES-GCM text in
 * the same IV-then-ciphertext layout, but without associated data, so migration can re-encrypt it
 * for a snapshot.
 */
package au.com.quavilio.controller;

import java.util.Base64;

import javax.crypto.SecretKey;

final class FleetLegacyCredential {
    static String decrypt(String ciphertext, SecretKey key) throws Exception {
        // The MIME decoder also accepts Base64 that was stored with line breaks.
        return FleetCredentialCipher.decrypt(Base64.getMimeDecoder().decode(ciphertext), null, key);
    }
}
