/*
 * Keeps credential JSON per scope in private SharedPreferences, encrypted with an AES-GCM key held
 * in the Android Keystore under one fixed alias. A scope is the SHA-256 hex of a worker id and a
 * queue account id. It serves both as the preference key and as GCM associated data, so an
 * envelope decrypts only under the scope it was written for. read, write and clear are
 * synchronized on the instance, and write and clear throw if the commit is not persisted.
 */
package app.dortaza.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class WhatsAppWorkerVault {
  /**
   * A different alias would create a new key, and envelopes already stored would then fail to
   * decrypt.
   */
  private static final String ALIAS = "dortaza.whatsapp.worker.v1";
  private final SharedPreferences preferences;

  WhatsAppWorkerVault(Context context) {
    preferences = context.getSharedPreferences("dortaza_whatsapp_worker", Context.MODE_PRIVATE);
  }

  static String scope(String workerId, String queueAccountId) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest((workerId + "\n" + queueAccountId).getBytes(StandardCharsets.UTF_8));
      StringBuilder scope = new StringBuilder();
      for (byte value : digest) scope.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return scope.toString();
    } catch (Exception error) {
      // A digest failure is reported with a fixed message, and the cause is not attached.
      throw new IllegalStateException("SCOPE_UNAVAILABLE");
    }
  }

  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // Reuses the stored key when present. Otherwise it creates the key once, limited to GCM with
    // no padding, for both encryption and decryption.
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
      new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    );
    return generator.generateKey();
  }

  synchronized JSONObject read(String scope) throws Exception {
    String stored = preferences.getString(scope, null);
    // A scope with nothing stored reads as an empty object, not an error.
    if (stored == null) return new JSONObject();
    JSONObject envelope = new JSONObject(stored);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag length must match encryption. If the IV, the data or the scope passed as
    // associated data differs, doFinal throws instead of returning plaintext.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
    cipher.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
    byte[] plain = cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP));
    return new JSONObject(new String(plain, StandardCharsets.UTF_8));
  }

  synchronized void write(String scope, JSONObject credential) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher generates a fresh one; it is read back below and stored
    // beside the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
    byte[] encrypted = cipher.doFinal(credential.toString().getBytes(StandardCharsets.UTF_8));
    JSONObject envelope = new JSONObject()
      .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
      .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP));
    // commit writes synchronously and returns false on failure, which becomes an exception here so
    // the caller knows the credential was not saved.
    if (!preferences.edit().putString(scope, envelope.toString()).commit()) throw new IllegalStateException("LOCAL_STORAGE_FAILED");
  }

  synchronized void clear(String scope) {
    // Uses the same failure rule as write. After a successful clear, read for this scope returns
    // an empty object.
    if (!preferences.edit().remove(scope).commit()) throw new IllegalStateException("LOCAL_STORAGE_FAILED");
  }
}
