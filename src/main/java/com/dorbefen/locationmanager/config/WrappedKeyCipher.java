/*
 * Protects strings with AES-GCM in two layers: a random 256-bit data key encrypts the values, and
 * an AES key kept in the Android keystore under KEY_ALIAS encrypts (wraps) that data key. encrypt
 * creates the data key lazily through createWrappedKey, which wraps it with encryptPayload and
 * loadOrCreateKey. decrypt receives a stored wrapped key, unwraps it through decryptWithRetry and
 * decryptPayload, and caches the result. Both layers use the one payload layout that formatPayload
 * writes and decryptPayload reads. The instance fields are shared state guarded by synchronized on
 * the instance methods, and callers keep getWrappedKey's value so that it can be passed to decrypt
 * later.
 */
package com.dorbefen.locationmanager.config;

import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES-GCM using a randomly generated
 * 256-bit key, which is itself wrapped by an AES key held in the Android
 * keystore.
 */
public final class WrappedKeyCipher {

    /**
     * Supplies the wrapping key; forEncryption separates lookups that may create a key from
     * lookups that must not, as CachingKeyProvider shows.
     */
    public interface WrappingKeyProvider {

        /**
         * Returns the {@link SecretKey} the cipher uses to wrap/unwrap internal AES keys, or null if
         * no key is available.
         */
        SecretKey getKey(boolean forEncryption);
    }

    /**
     * Thrown by {@link #encrypt(String)} while a recent key-creation failure is still
     * within its cooldown period.
     */
    public static final class KeyCreationCooldownException extends GeneralSecurityException {
        public KeyCreationCooldownException() {
            super("key creation failed recently");
        }
    }

    /**
     * Thrown when the keystore holds no wrapping key to unwrap a stored key.
     */
    public static final class MissingWrappingKeyException extends GeneralSecurityException {
        public MissingWrappingKeyException() {
            super("wrapping key not found");
        }
    }

    public static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    public static final String KEY_ALIAS = "com.dorbefen.locationmanager.config";
    public static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * First byte of every payload; decryptPayload rejects any other value, so changing it makes
     * all existing payloads unreadable.
     */
    public static final byte FORMAT_VERSION = 1;
    /**
     * GCM nonce size in bytes; encryptPayload rejects a cipher-chosen IV of any other length, and
     * the payload layout assumes this fixed offset.
     */
    public static final int NONCE_LENGTH = 12;
    /**
     * 128 bits is 16 tag bytes, which sets the shortest ciphertext decryptPayload will accept
     * after the header.
     */
    public static final int TAG_LENGTH_BITS = 128;
    public static final int MAX_ATTEMPTS = 3;

    /** After a key-creation failure, skip retry for this many milliseconds. */
    public static final long RETRY_COOLDOWN_MS = 1 * 60 * 1000L;
    
    /**
     * Process-wide provider slot; volatile so a setProvider on one thread is seen by
     * getKeyProvider on another.
     */
    public static volatile WrappingKeyProvider keyProvider;
    
    /**
     * Incremented on every loadOrCreateKey call, including calls that find no key or that later
     * fail.
     */
    public static final AtomicInteger keyAccessCount = new AtomicInteger();

    /**
     * Holds the raw data key as an AES SecretKeySpec, not the keystore key; it is null until it is
     * created or unwrapped, and clearKeys resets it.
     */
    public SecretKey dataKey;
    /**
     * Base64 payload of the data key wrapped by the keystore key; decrypt compares against it to
     * decide whether the cached data key still matches.
     */
    public String wrappedKey;

    /** Elapsed-realtime timestamp of the last key-creation failure, or -1. */
    public long lastKeyCreationFailureTime = -1;

    /**
     * Encrypts with the cached data key and creates that key first when none exists. After a
     * failed creation, further attempts are blocked for RETRY_COOLDOWN_MS; e.g. a failure at
     * elapsed 5000 ms makes every call before 65000 ms throw KeyCreationCooldownException without
     * touching the keystore.
     */
    public synchronized String encrypt(String data) throws IOException, GeneralSecurityException {
        if (dataKey == null) {
            // Once the cooldown has expired, key creation may be attempted again.
            if (lastKeyCreationFailureTime < 0
                    || (SystemClock.elapsedRealtime() - lastKeyCreationFailureTime) >= RETRY_COOLDOWN_MS) {
                try {
                    createWrappedKey();
                    // A success clears the failure mark, so any later failure starts a fresh
                    // cooldown.
                    lastKeyCreationFailureTime = -1;
                } catch (GeneralSecurityException | IOException | RuntimeException e) {
                    // The failure time is recorded before rethrowing, so calls within the cooldown
                    // fail fast.
                    lastKeyCreationFailureTime = SystemClock.elapsedRealtime();
                    throw e;
                }
            } else {
                // Key creation failed recently; wait for the cooldown to expire.
                throw new KeyCreationCooldownException();
            }
        }

        final byte[] nonce = new byte[NONCE_LENGTH];
        // Each call needs a fresh random nonce, because reusing a nonce under the same GCM key
        // breaks both confidentiality and integrity.
        new SecureRandom().nextBytes(nonce);

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        // The nonce is passed in explicitly here, unlike in encryptPayload, so its length is
        // already known to be NONCE_LENGTH.
        cipher.init(Cipher.ENCRYPT_MODE, dataKey, new GCMParameterSpec(TAG_LENGTH_BITS, nonce));

        // data must be non-null; UTF-8 matches the decoding done in decrypt.
        byte[] ciphertext = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

        return formatPayload(nonce, ciphertext);
    }

    /**
     * Only the in-memory pair is dropped and the keystore entry stays, so the next encrypt wraps a
     * new data key while decrypt can still unwrap older wrapped keys.
     */
    public synchronized void clearKeys() {
        this.dataKey = null;
        this.wrappedKey = null;
    }

    /** The encrypted AES key, using 'AndroidKeyStore'. */
    public synchronized String getWrappedKey() {
        return wrappedKey;
    }

    /** Deletes the keystore entry so the next {@link #loadOrCreateKey} call generates a fresh key. */
    public static void deleteKeyEntry() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        // load(null) initializes the AndroidKeyStore provider, which takes no stream or password.
        keyStore.load(null);
        keyStore.deleteEntry(KEY_ALIAS);
    }
    
    /**
     * Sets the wrapping key provider.
     *
     * @param provider supplier of the wrapping key
     */
    public static void setProvider(WrappingKeyProvider provider) {
        WrappedKeyCipher.keyProvider = provider;
    }
    
    /**
     * The current provider, or null if none.
     *
     * @return the provider
     */
    public static WrappingKeyProvider getKeyProvider() {
        return keyProvider;
    }
    
    /**
     * Number of times the keystore was queried for the key.
     *
     * @return number of accesses
     */
    public static int getKeyAccessCount() {
        return keyAccessCount.get();
    }

    /** Short description of a cipher failure. */
    public static String describeFailure(Throwable error) {
        // The cooldown case is labelled "no key" because encrypt had no data key to use; any other
        // error falls back to its class name.
        if (error instanceof MissingWrappingKeyException) {
            return "key missing";
        }
        if (error instanceof KeyCreationCooldownException) {
            return "no key";
        }
        if (error instanceof AEADBadTagException) {
            return "wrong key";
        }
        return error.getClass().getName();
    }

    /**
     * Unwraps only when no data key is cached or the given wrapped key differs from the cached
     * one, so repeated decryptions under one wrapped key touch the keystore once. The unwrapped
     * pair then replaces the cached pair, so a later encrypt uses it. wrappedKey must be non-null
     * because equals is called on it.
     */
    public synchronized String decrypt(String wrappedKey, String encryptedValue) throws GeneralSecurityException {
        if (dataKey == null || !wrappedKey.equals(this.wrappedKey)) {
            // If unwrapping throws, neither field changes, so the previous cached pair stays
            // consistent.
            dataKey = new SecretKeySpec(decryptWithRetry(wrappedKey), "AES");
            this.wrappedKey = wrappedKey;
        }

        // A wrong data key shows up here as AEADBadTagException from the GCM tag check.
        return new String(decryptPayload(dataKey, encryptedValue), StandardCharsets.UTF_8);
    }

    /**
     * Pause briefly between retry attempts.  Skipped on the main thread.
     */
    public static void pauseBeforeRetry() {
        // Sleeping on the main looper thread would stall its message handling, so retries there
        // run with no delay.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SystemClock.sleep(100);
        }
    }

    /**
     * Generates a 32-byte data key and wraps it with the keystore key, creating that key if it is
     * absent; the same data key is reused on every attempt. The fields are set only after a wrap
     * succeeds. The third failure is rethrown.
     */
    public final void createWrappedKey() throws IOException, GeneralSecurityException {
        byte[] newKey = new byte[32];
        new SecureRandom().nextBytes(newKey);

        for (int attempt = 1; ; attempt++) {
            try {
                String encrypted = encryptPayload(loadOrCreateKey(true), newKey);
                // Both fields are assigned only after a successful wrap, so a failure never leaves
                // a half-created pair.
                wrappedKey = encrypted;
                dataKey = new SecretKeySpec(newKey, "AES");
                return;
            } catch (GeneralSecurityException | IOException | RuntimeException e) {
                if (attempt == MAX_ATTEMPTS) throw e;
                // On attempt 2 failure, delete the keystore entry so attempt 3
                // generates a fresh key.
                if (attempt == 2) {
                    try {
                        // Data keys wrapped under the deleted entry can no longer be unwrapped
                        // after this.
                        deleteKeyEntry();
                    } catch (GeneralSecurityException | IOException | RuntimeException ignored) {
                        // Best-effort; attempt 3 will proceed regardless.
                    }
                }
                // Runs only after failures on attempts 1 and 2, because attempt 3 rethrows.
                pauseBeforeRetry();
            }
        }
    }

    /**
     * The cipher picks the IV, because keystore AES keys by default reject caller-supplied IVs.
     * The length check keeps formatPayload's fixed layout valid.
     */
    public static String encryptPayload(SecretKey key, byte[] plaintext) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] ciphertext = cipher.doFinal(plaintext);
        byte[] nonce = cipher.getIV();
        if (nonce == null || nonce.length != NONCE_LENGTH) {
            throw new GeneralSecurityException("unexpected nonce");
        }
        return formatPayload(nonce, ciphertext);
    }

    /** Returns the keystore key, creating it when {@code createIfMissing} is set; otherwise null if none exists. */
    public static SecretKey loadOrCreateKey(boolean createIfMissing) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        // The count goes up before the lookup, so failed lookups are counted as well.
        keyAccessCount.incrementAndGet();
        WrappingKeyProvider p = keyProvider;
        if (p != null) return p.getKey(createIfMissing);

        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);
        // AndroidKeyStore keys have no password, hence the null.
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        // With createIfMissing false, a missing entry returns null; decryptWithRetry turns that
        // null into MissingWrappingKeyException.
        if (key != null || !createIfMissing) {
            return key;
        }

        // Only generate a fresh keystore key when asked to.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
        // The key is bound to GCM with no padding to match CIPHER_TRANSFORMATION; the keystore
        // refuses other modes for this key.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        keyGenerator.init(keyGenParameterSpec);
        // generateKey also stores the key under KEY_ALIAS, so later loads find it.
        return keyGenerator.generateKey();
    }

    /** Writes the self-describing ciphertext layout: version || nonce || ciphertext||tag. */
    public static String formatPayload(byte[] nonce, byte[] ciphertext) {
        // For a wrapped 32-byte data key the ciphertext is 32 + 16 tag = 48 bytes, so out is 1 +
        // 12 + 48 = 61 bytes before Base64.
        byte[] out = new byte[1 + NONCE_LENGTH + ciphertext.length];
        out[0] = FORMAT_VERSION;
        System.arraycopy(nonce, 0, out, 1, NONCE_LENGTH);
        System.arraycopy(ciphertext, 0, out, 1 + NONCE_LENGTH, ciphertext.length);
        // NO_WRAP keeps the text on one line; decryptPayload decodes with the same flag.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static byte[] decryptPayload(SecretKey key, String base64) throws GeneralSecurityException {
        byte[] payload = Base64.decode(base64, Base64.NO_WRAP);
        // The minimum is 1 + 12 + 16 = 29 bytes (version, nonce and the tag of an empty
        // plaintext); shorter input or another version fails before any cipher work.
        if (payload.length < 1 + NONCE_LENGTH + TAG_LENGTH_BITS / 8 || payload[0] != FORMAT_VERSION) {
            throw new GeneralSecurityException("unknown format");
        }

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        // The nonce is read in place from the 12 bytes that follow the version byte.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, payload, 1, NONCE_LENGTH));
        // Everything after the 13-byte header is decrypted; GCM checks the trailing 16-byte tag
        // and throws AEADBadTagException on a mismatch.
        return cipher.doFinal(payload, 1 + NONCE_LENGTH, payload.length - 1 - NONCE_LENGTH);
    }

    /**
     * Unwraps a stored key with the keystore key, trying up to three times.
     * An AEAD tag failure is thrown at once.
     */
    public static byte[] decryptWithRetry(String wrappedKey) throws GeneralSecurityException {
        // Holds the latest non-tag failure so that the final rethrow reports it.
        Exception last = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                SecretKey key = loadOrCreateKey(false);
                if (key == null) throw new MissingWrappingKeyException();
                return decryptPayload(key, wrappedKey);
            } catch (GeneralSecurityException e) {
                // A tag failure means a wrong key or corrupted data, which a retry cannot change.
                if (e instanceof AEADBadTagException) {
                    throw e;
                }
                last = e;
            } catch (IOException | RuntimeException e) {
                last = e;
            }
            // No pause follows the final attempt.
            if (attempt < MAX_ATTEMPTS) pauseBeforeRetry();
        }
        // Every failed attempt sets last, so it is non-null here; sneakyThrow rethrows it
        // unchanged, checked or not, and the throw keyword exists only for the compiler.
        throw sneakyThrow(last);
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable passes through without being wrapped.
        throw (T) thrown;
    }
    
    /**
     * In-memory wrapping key provider with configurable failures and skipped lookups.
     */
    public static final class CachingKeyProvider implements WrappingKeyProvider {
        /**
         * Created lazily by the first forEncryption lookup that finds no key.
         */
        public SecretKey wrappingKey;

        /** Failure thrown by subsequent calls, if set. */
        public GeneralSecurityException failure;

        /** Number of calls to {@link #getKey(boolean)}. */
        public int accessCount;

        /** Number of upcoming non-creating lookups that return {@code null}. */
        public int skipsRemaining;

        /**
         * @param forEncryption if true, will create a key when none exists; if false, won't
         *
         * @return the key, or null if none/none created
         */
        @Override
        public synchronized SecretKey getKey(boolean forEncryption) {
            // Counted before skips and failures, so every call is included.
            accessCount++;

            // Skips only apply to lookups that don't create a key.
            if ((skipsRemaining > 0) && (!forEncryption)) {
                skipsRemaining--;
                return null;
            }

            // The failure applies to every call that is not skipped, creating calls included,
            // until setFailure(null) clears it.
            if (failure != null) throw sneakyThrow(failure);
            // Non-creating lookups never generate a key and return null when none is cached.
            if (wrappingKey == null && forEncryption) {
                byte[] raw = new byte[32];
                new SecureRandom().nextBytes(raw);
                wrappingKey = new SecretKeySpec(raw, "AES");
            }

            return wrappingKey;
        }

        /**
         * The key held, or null if none.  For inspection only.
         *
         * @return the key
         */
        public synchronized SecretKey peekKey() {
            return wrappingKey;
        }

        /** Discards the cached key. */
        public synchronized void clearKey() {
            // After this, the next forEncryption lookup generates a different random key.
            wrappingKey = null;
        }

        /** The exception we'll throw. */
        public synchronized void setFailure(GeneralSecurityException failure) {
            this.failure = failure;
        }

        /**
         * Number of calls that return null.
         *
         * @param skips how many
         */
        public synchronized void setSkips(int skips) {
            // Each skip is used up by one non-creating lookup; creating lookups leave the count
            // unchanged.
            skipsRemaining = skips;
        }

        /** @return number of calls to {@link #getKey(boolean)} */
        public synchronized int getAccessCount() {
            return accessCount;
        }
    }
}
