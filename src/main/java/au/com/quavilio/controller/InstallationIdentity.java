/*
 * Returns the installation identity saved in preferences, creating it on first use as 32 random
 * bytes in unpadded URL-safe Base64, which is always 43 characters.
 */
package au.com.quavilio.controller;

import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

final class InstallationIdentity {
  /**
   * Synchronized so that concurrent first calls cannot create two identities. Each call
   * re-validates and re-saves the value, and a failed commit throws.
   */
  static synchronized String persist(final Context context) throws IOException {
    String identity = Store.prefs(context).getString("installIdentity", "");
    if (identity.isEmpty()) {
      final byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      identity = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    if (!identity.matches("[A-Za-z0-9_-]{43}"))
      throw new IOException("Invalid saved installation identity");
    if (!Store.prefs(context).edit().putString("installIdentity", identity).commit())
      throw new IOException("Installation identity save failed");
    return identity;
  }
}
