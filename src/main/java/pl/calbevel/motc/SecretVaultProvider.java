/*
 * Exposes a small key-value vault and a lease-based lock table to other components through
 * ContentProvider.call, while the table interface does nothing. Each call takes one object
 * monitor, dispatches on the method name and returns a Bundle whose boolean "ok" reports success,
 * plus "value" for reads. Secret values are encrypted with AES-GCM under a per-key Android
 * Keystore key whose alias embeds the package name and the key. The IV and ciphertext are stored
 * as Base64 strings in one private preferences file. Locks live in a second preferences file as an
 * owner string and an expiry timestamp per key.
 */
package pl.calbevel.motc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Przechowuje sekrety w prywatnym kontenerze aplikacji oraz zabezpiecza je przez Android Keystore.
 * Kazdy sekret ma wlasny klucz AES w Android Keystore.
 */
public class SecretVaultProvider extends ContentProvider {
    public static final String AUTHORITY = "pl.calbevel.motc.secretvault";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY);
    public static final String METHOD_GET = "get";
    public static final String METHOD_SET = "set";
    public static final String METHOD_HAS = "has";
    public static final String METHOD_REMOVE = "remove";
    public static final String METHOD_COMPARE_AND_SET = "compareAndSet";
    public static final String METHOD_TRY_LOCK = "tryLock";
    public static final String METHOD_UNLOCK = "unlock";
    /**
     * Input and output bundles use the same "value" key name, so a value read back can be passed
     * on as the value to set.
     */
    public static final String EXTRA_VALUE = "value";
    public static final String RESULT_VALUE = "value";

    private static final String TAG = "SecretVaultProvider";
    /**
     * Secrets sit under key + ".iv" and key + ".data" here, and lock state uses its own file, so a
     * lock and a secret with the same key never overwrite each other.
     */
    private static final String SECRET_PREFS = "otcv8_secret_vault";
    private static final String LOCK_PREFS = "otcv8_secret_vault_locks";
    private static final String SECRET_ALIAS_PREFIX = "otcv8.secret.";
    private static final String SECRET_IV_SUFFIX = ".iv";
    private static final String SECRET_DATA_SUFFIX = ".data";
    private static final String LOCK_OWNER_SUFFIX = ".owner";
    private static final String LOCK_EXPIRES_SUFFIX = ".expires";
    /**
     * tryLock clamps any requested lease into this 1 s to 60 s range; for example, 500 becomes
     * 1000 and 120000 becomes 60000.
     */
    private static final long MIN_LEASE_MS = 1_000L;
    private static final long MAX_LEASE_MS = 60_000L;
    public static final String RESULT_OK = "ok";
    public static final String EXTRA_EXPECTED = "expected";
    public static final String EXTRA_OWNER = "owner";
    public static final String EXTRA_LEASE_MS = "leaseMs";

    /**
     * Serialises every call on this provider instance, so read-check-write sequences such as
     * compareAndSet and tryLock cannot interleave with other calls on the same instance.
     */
    private final Object vaultMutex = new Object();

    /**
     * Nothing is prepared up front; preferences and keystore keys are fetched on each call.
     */
    @Override public boolean onCreate() { return true; }
    /**
     * The table API is inert: query, getType and insert return null, and delete and update report
     * zero rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    /**
     * arg is always the secret or lock key, and extras carry the value, expected value, owner and
     * lease. Missing extras default to empty strings, which the handlers reject, or which
     * compareAndSet reads as "no value". A missing lease defaults to 15 s, and an unknown method
     * gives ok=false.
     */
    @Override
    public Bundle call(String method, @Nullable String arg, @Nullable Bundle extras) {
        Bundle result = new Bundle();
        synchronized (vaultMutex) {
            try {
                if (METHOD_SET.equals(method)) {
                    result.putBoolean(RESULT_OK, setValue(arg, extras != null ? extras.getString(EXTRA_VALUE, "") : ""));
                } else if (METHOD_GET.equals(method)) {
                    // ok is true even when nothing is stored, because a missing secret comes back
                    // as an empty string; only exceptions, such as keystore or decryption errors,
                    // reach the catch block and give ok=false.
                    result.putBoolean(RESULT_OK, true);
                    result.putString(RESULT_VALUE, getValue(arg));
                } else if (METHOD_HAS.equals(method)) {
                    result.putBoolean(RESULT_OK, hasValue(arg));
                } else if (METHOD_REMOVE.equals(method)) {
                    result.putBoolean(RESULT_OK, removeValue(arg));
                } else if (METHOD_COMPARE_AND_SET.equals(method)) {
                    result.putBoolean(RESULT_OK, compareAndSet(
                        arg,
                        extras != null ? extras.getString(EXTRA_EXPECTED, "") : "",
                        extras != null ? extras.getString(EXTRA_VALUE, "") : ""));
                } else if (METHOD_TRY_LOCK.equals(method)) {
                    result.putBoolean(RESULT_OK, tryLock(
                        arg,
                        extras != null ? extras.getString(EXTRA_OWNER, "") : "",
                        extras != null ? extras.getLong(EXTRA_LEASE_MS, 15_000L) : 15_000L));
                } else if (METHOD_UNLOCK.equals(method)) {
                    result.putBoolean(RESULT_OK, unlock(arg, extras != null ? extras.getString(EXTRA_OWNER, "") : ""));
                } else {
                    result.putBoolean(RESULT_OK, false);
                }
            } catch (Exception e) {
                // Any exception is logged and turned into ok=false with an empty value, so no
                // exception crosses the provider boundary to the caller. A GCM tag mismatch or a
                // keystore error are examples.
                Log.e(TAG, "Vault operation failed: " + method, e);
                result.putBoolean(RESULT_OK, false);
                result.putString(RESULT_VALUE, "");
            }
        }
        return result;
    }

    /**
     * getContext() is null until the provider is attached; throwing here sends the call down the
     * ok=false path.
     */
    private Context context() {
        Context context = getContext();
        if (context == null) throw new IllegalStateException("Secret vault provider has no context");
        return context;
    }

    private SharedPreferences secretPrefs() {
        return context().getSharedPreferences(SECRET_PREFS, Context.MODE_PRIVATE);
    }

    private SharedPreferences lockPrefs() {
        return context().getSharedPreferences(LOCK_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * For example, key "token" in package "p" gives the alias "otcv8.secret.p.token", so each
     * secret key gets its own keystore entry.
     */
    private String alias(String key) {
        return SECRET_ALIAS_PREFIX + context().getPackageName() + "." + key;
    }

    /**
     * Returns the existing keystore entry for the alias, or generates an AES key limited to
     * encrypt/decrypt, GCM and no padding. Randomized encryption is required, so the keystore
     * chooses the IV on encrypt and the caller must store cipher.getIV(). Below API 23 it throws,
     * which call reports as ok=false.
     */
    private SecretKey getOrCreateKey(String alias) throws Exception {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            throw new UnsupportedOperationException("Android Keystore requires API 23+");
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before the AndroidKeyStore instance can be queried.
        store.load(null);
        if (store.containsAlias(alias)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) store.getEntry(alias, null);
            // If the alias exists but no entry comes back, a new key is generated under the same
            // alias.
            if (entry != null) return entry.getSecretKey();
        }
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * Empty keys and empty values return false, so "" cannot be stored; compareAndSet handles an
     * empty new value by removing the secret instead. IV and ciphertext are written in one
     * synchronous commit so both halves land together, and the result is commit's success flag.
     */
    private boolean setValue(@Nullable String key, String value) throws Exception {
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) return false;
        SecretKey secretKey = getOrCreateKey(alias(key));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed; the keystore generates one, which is read back with getIV when saving.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
        return secretPrefs().edit()
            .putString(key + SECRET_IV_SUFFIX, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString(key + SECRET_DATA_SUFFIX, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .commit();
    }

    /**
     * Returns "" for an empty key or when either stored half is missing. If the keystore key is
     * gone while the data remains, getOrCreateKey makes a new key and doFinal throws, which call
     * reports as ok=false.
     */
    private String getValue(@Nullable String key) throws Exception {
        if (key == null || key.isEmpty()) return "";
        SharedPreferences prefs = secretPrefs();
        String iv = prefs.getString(key + SECRET_IV_SUFFIX, null);
        String data = prefs.getString(key + SECRET_DATA_SUFFIX, null);
        if (iv == null || data == null) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(alias(key)), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
    }

    /**
     * True only when both halves are present; it neither decrypts nor touches the keystore.
     */
    private boolean hasValue(@Nullable String key) {
        if (key == null || key.isEmpty()) return false;
        SharedPreferences prefs = secretPrefs();
        return prefs.contains(key + SECRET_IV_SUFFIX) && prefs.contains(key + SECRET_DATA_SUFFIX);
    }

    /**
     * Clears both preference entries and deletes the keystore key, so a later set under this key
     * generates a fresh key. Returns true only if a value existed before and the commit succeeded;
     * for an absent key it still clears any leftover half and key but returns false.
     */
    private boolean removeValue(@Nullable String key) throws Exception {
        if (key == null || key.isEmpty()) return false;
        boolean existed = hasValue(key);
        boolean removed = secretPrefs().edit()
            .remove(key + SECRET_IV_SUFFIX)
            .remove(key + SECRET_DATA_SUFFIX)
            .commit();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(alias(key))) store.deleteEntry(alias(key));
        }
        return existed && removed;
    }

    /**
     * A null expected counts as "", and since a missing secret reads as "", expected "" means
     * "only if nothing is stored". For example, stored "a", expected "a" and value "" removes the
     * secret and returns true, whatever removeValue returns. Stored "a" with expected "b" returns
     * false and changes nothing. Otherwise the result is setValue's.
     */
    private boolean compareAndSet(@Nullable String key, @Nullable String expected, @Nullable String value) throws Exception {
        if (!getValue(key).equals(expected != null ? expected : "")) return false;
        if (value == null || value.isEmpty()) {
            removeValue(key);
            return true;
        }
        return setValue(key, value);
    }

    /**
     * Fails for empty key or owner. Otherwise it writes this owner with expiry now + clamped
     * lease, unless another owner holds a lease ending after now. Example: A holds k until
     * now+5000, so B gets false while A's retry extends the lease. Expiry is wall-clock time from
     * System.currentTimeMillis.
     */
    private boolean tryLock(@Nullable String key, @Nullable String owner, long leaseMs) {
        if (key == null || key.isEmpty() || owner == null || owner.isEmpty()) return false;
        long now = System.currentTimeMillis();
        long safeLease = Math.max(MIN_LEASE_MS, Math.min(MAX_LEASE_MS, leaseMs));
        SharedPreferences prefs = lockPrefs();
        String currentOwner = prefs.getString(key + LOCK_OWNER_SUFFIX, "");
        long expiresAt = prefs.getLong(key + LOCK_EXPIRES_SUFFIX, 0L);
        // An empty stored owner means unlocked, and the strict > means a lease ending exactly now
        // is already free.
        if (!currentOwner.isEmpty() && !currentOwner.equals(owner) && expiresAt > now) return false;
        // Wlasciciel moze odnowic wlasna blokade, a czyjas wygasla blokade moze przejac inny.
        return prefs.edit()
            .putString(key + LOCK_OWNER_SUFFIX, owner)
            .putLong(key + LOCK_EXPIRES_SUFFIX, now + safeLease)
            .commit();
    }

    /**
     * Only the recorded owner may release, even after its lease has expired, until another owner
     * takes the lock. A non-owner gets false and the entries stay unchanged.
     */
    private boolean unlock(@Nullable String key, @Nullable String owner) {
        if (key == null || key.isEmpty() || owner == null || owner.isEmpty()) return false;
        SharedPreferences prefs = lockPrefs();
        if (!owner.equals(prefs.getString(key + LOCK_OWNER_SUFFIX, ""))) return false;
        return prefs.edit()
            .remove(key + LOCK_OWNER_SUFFIX)
            .remove(key + LOCK_EXPIRES_SUFFIX)
            .commit();
    }
}
