/*
 * Encrypts a Fleet credential for one snapshot with AES-GCM. The environment name and origin are
 * bound in as associated data, so a ciphertext opens only for the environment and origin it was
 * made for; the generation is left out, because resuming reuses a ciphertext under a new
 * generation. The text is Base64 of the 12-byte IV followed by the ciphertext and its tag.
 */
package au.com.quavilio.controller;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class FleetCredentialCipher {
    static String encrypt(FleetEnvironmentSession.Snapshot s, String plaintext, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The cipher picks the random 12-byte IV itself: Android Keystore keys refuse one supplied
        // by the caller for encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(aad(s));
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    static String decrypt(FleetEnvironmentSession.Snapshot s, SecretKey key) throws Exception {
        return decrypt(Base64.getDecoder().decode(s.credentialCiphertext), aad(s), key);
    }

    /** Also opens the legacy text, which has no associated data (aad null). */
    static String decrypt(byte[] data, byte[] aad, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        if (aad != null) cipher.updateAAD(aad);
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    private static byte[] aad(FleetEnvironmentSession.Snapshot s) {
        return (s.environment.name() + s.origin).getBytes(StandardCharsets.UTF_8);
    }
}
