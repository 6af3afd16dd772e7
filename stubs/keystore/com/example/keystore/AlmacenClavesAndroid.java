/*
 * STAND-IN for the device's Android Keystore (the "AndroidKeyStore" security provider), which
 * Robolectric (this app's host in the tests and the README's start run) does not have. Not part of
 * the app: the tests' base installs it before the app starts, and the app keeps calling MasterKey
 * and EncryptedSharedPreferences as on a device.
 *
 * It keeps AES keys in memory for the run, by alias: its KeyStore gives, lists and deletes them,
 * and its KeyGenerator "AES" makes a random key of the KeyGenParameterSpec's size under the spec's
 * alias. Encryption runs in the JDK's own AES/GCM with those keys.
 */
package com.example.keystore;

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

public final class AlmacenClavesAndroid extends Provider {

    private static final Map<String, SecretKey> CLAVES = new ConcurrentHashMap<>();

    private AlmacenClavesAndroid() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
    }

    /** Installs the provider once per run. */
    public static void instalar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AlmacenClavesAndroid());
    }

    public static final class Almacen extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return CLAVES.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { CLAVES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CLAVES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return CLAVES.containsKey(alias); }
        @Override public int engineSize() { return CLAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class Generador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }
        /**
         * Only the spec's key size and alias are used here. Purposes, block modes, padding and the
         * SecureRandom argument are ignored, whereas the Android Keystore enforces the spec's
         * authorizations on every use.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            // Key bytes stay readable through getEncoded and live only in this map for the JVM
            // run. The Android Keystore keeps key material out of the app and keeps keys across
            // restarts.
            SecretKey clave = new SecretKeySpec(bytes, "AES");
            CLAVES.put(spec.getKeystoreAlias(), clave);
            return clave;
        }
    }
}
