/*
 * Registers a JCA provider named AndroidKeyStore whose AES generator and key store share one
 * static map of keys by alias.
 */
package com.miravo.viewer.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider of
 * that name with a KeyStore and an AES KeyGenerator, enough for MasterKey and
 * EncryptedSharedPreferences. Keys live in memory for the life of the JVM.
 */
public class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, SecretKey> sKeys = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers the provider, replacing one that another class loader registered. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static class Generator extends KeyGeneratorSpi {
        private String mAlias;
        private int mBits = 256;
        private SecureRandom mRandom = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { mRandom = random; }
        @Override protected void engineInit(int keySize, SecureRandom random) { mBits = keySize; }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            mAlias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) mBits = spec.getKeySize();
            if (random != null) mRandom = random;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[mBits / 8];
            mRandom.nextBytes(bytes);
            // Android's keystore never gives out secret key bytes (getEncoded returns null); this
            // stub returns a SecretKeySpec holding them.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            if (mAlias != null) sKeys.put(mAlias, key);
            return key;
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return sKeys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Always the time of the call, where Android reports when the key was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            sKeys.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
        @Override public void engineDeleteEntry(String alias) { sKeys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(sKeys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return sKeys.containsKey(alias); }
        @Override public int engineSize() { return sKeys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return sKeys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
