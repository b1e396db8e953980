package au.com.quavilio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import au.com.quavilio.controller.FleetEnvironmentSession.Environment;
import au.com.quavilio.controller.FleetEnvironmentSession.Snapshot;
import au.com.quavilio.controller.FleetEnvironmentSession.State;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.Test;

public class FleetCredentialCipherTest {
    private final SecretKey key = key();

    private static SecretKey key() {
        try {
            return KeyGenerator.getInstance("AES").generateKey();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Snapshot snapshot(String origin, String generation, String ciphertext) {
        return FleetEnvironmentSession.stored(Environment.DEV, origin, generation, State.ACTIVE, ciphertext);
    }

    @Test
    public void opensUnderAnyGenerationButOnlyForItsOrigin() throws Exception {
        String text = FleetCredentialCipher.encrypt(snapshot("https://a.example", "g1", null), "token", key);
        assertEquals("token", FleetCredentialCipher.decrypt(snapshot("https://a.example", "g2", text), key));
        assertThrows(AEADBadTagException.class,
                () -> FleetCredentialCipher.decrypt(snapshot("https://b.example", "g1", text), key));
    }

    @Test
    public void legacyTextHasNoAssociatedData() throws Exception {
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal("token".getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[12 + sealed.length];
        System.arraycopy(sealed, 0, data, 12, sealed.length);
        assertEquals("token", FleetLegacyCredential.decrypt(Base64.getEncoder().encodeToString(data), key));
    }
}
