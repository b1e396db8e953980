/*
 * Keeps AES-GCM keys in the Android Keystore and passes them to FleetCredentialCipher to encrypt
 * or decrypt Fleet credential text, one key per environment under the alias followed by the
 * environment name. Only encrypt creates a missing key; the decrypt paths throw KeyStoreException
 * when the key is absent, and the bare alias is used only by the legacy path.
 */
package au.com.quavilio.controller;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class DeviceCredential {
    private static final String ALIAS = "quavilio.fleet.token";

    private static SecretKey key(String alias, boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore instance must be loaded with a null parameter before aliases can be
        // queried.
        store.load(null);
        if (!store.containsAlias(alias)) {
            if (!create) throw new KeyStoreException("Fleet key unavailable");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The spec allows encrypt and decrypt with GCM and no padding; no user-authentication
            // requirement is set.
            generator.init(new KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }

    static String encrypt(FleetEnvironmentSession.Snapshot s, String plaintext) throws Exception {
        return FleetCredentialCipher.encrypt(s, plaintext,
                key(ALIAS + "." + s.environment.name(), true));
    }

    /**
     * Returns empty instead of decrypting whenever the current snapshot is not ACTIVE.
     */
    static String read(Context context) throws Exception {
        FleetEnvironmentSession.Snapshot s = FleetRuntime.get(context).snapshot();
        return s.state == FleetEnvironmentSession.State.ACTIVE ? decrypt(s) : "";
    }

    static String decrypt(FleetEnvironmentSession.Snapshot s) throws Exception {
        return FleetCredentialCipher.decrypt(s, key(ALIAS + "." + s.environment.name(), false));
    }

    static String decryptLegacy(String ciphertext) throws Exception {
        return FleetLegacyCredential.decrypt(ciphertext, key(ALIAS, false));
    }
}
