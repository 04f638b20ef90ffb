/*
 * Converts strings and PKCS12 keystores to and from byte arrays. Text uses UTF-8, and a keystore
 * becomes a one-byte type marker followed by its stored form under an empty password.
 * keystoreToBytes and bytesToKeyStore are inverses: the first writes the marker and then the
 * keystore, and the second checks and skips the marker before loading the rest. Failures inside
 * keystore handling are rethrown as VaultException.
 */
package com.syratec.db.vault;

import com.syratec.crypto.customer.vault.VaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

final class VaultManagerSerializerDeserializer {

    private static final String SUPPORTED_KEYSTORE_TYPE = "PKCS12";
    private static final byte SUPPORTED_KEYSTORE_TYPE_MARKER = 0x01;
    private static final char[] EMPTY_KEYSTORE_PASSWORD = new char[0];

    private VaultManagerSerializerDeserializer() {
    }

    static byte[] stringToBytes(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Null passes through as null, unlike stringToBytes, which needs a non-null string.
     */
    static String bytesToString(byte[] bytes) {
        if(bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static byte[] keystoreToBytes(KeyStore keyStore) throws VaultException {
        // Only PKCS12 is written, since the marker byte identifies just that one type; any other
        // type throws IllegalArgumentException rather than VaultException.
        if(!SUPPORTED_KEYSTORE_TYPE.equals(keyStore.getType())) {
            throw new IllegalArgumentException("Unsupported keystore type: " + keyStore.getType());
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(SUPPORTED_KEYSTORE_TYPE_MARKER); // supported keystore type marker
            keyStore.store(byteArrayOutputStream, EMPTY_KEYSTORE_PASSWORD);
            byteArrayOutputStream.close();

            return byteArrayOutputStream.toByteArray();
        } catch(Exception e) {
            throw new VaultException(e.getMessage(), e);
        }
    }

    static KeyStore bytesToKeyStore(byte[] bytes) throws VaultException {
        // Null or zero-length input means no keystore and yields null instead of an error.
        if(bytes == null || bytes.length == 0) {
            return null;
        }
        if(bytes[0] != SUPPORTED_KEYSTORE_TYPE_MARKER) {
            throw new IllegalArgumentException("Unsupported keystore type: " + Integer.toHexString(bytes[0]));
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(SUPPORTED_KEYSTORE_TYPE);
            // Offset 1 skips the marker, so for a 500-byte array the keystore loads from the
            // remaining 499 bytes.
            keyStore.load(new ByteArrayInputStream(bytes, 1, bytes.length - 1), EMPTY_KEYSTORE_PASSWORD);
            return keyStore;
        } catch(Exception e) {
            throw new VaultException(e.getMessage(), e);
        }
    }
}
