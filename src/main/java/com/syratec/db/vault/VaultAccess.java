package com.syratec.db.vault;

import com.syratec.Configuration;
import com.syratec.DataAccess;
import com.syratec.crypto.customer.vault.VaultException;
import com.re.common.ODBCAccess;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The secrets of one domain: the main vault (no tenant) or one tenant's. Each secret is stored in
 * secret_vault, AES-GCM encrypted under the domain's data key, and is found only through the vault
 * of its own domain. The data key is stored in data_key, encrypted under the SHA-256 of the master
 * key, which itself is never stored.
 */
public abstract class VaultAccess {

    private static final String SELECT_DATA_KEY_QUERY = "SELECT key_ciphertext FROM data_key WHERE domain_fk <=> ?";
    private static final String INSERT_DATA_KEY_QUERY = "INSERT INTO data_key(domain_fk, key_ciphertext) VALUES(?, ?)";
    private static final String SELECT_SECRET_QUERY = "SELECT secret FROM secret_vault WHERE id = ? AND domain_fk <=> ?";
    private static final String INSERT_SECRET_QUERY = "INSERT INTO secret_vault(domain_fk, secret) VALUES(?, ?)";

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The tenant, or null for the main vault.
     */
    private final Long domain;
    private final ODBCAccess access;

    protected VaultAccess(Long domain, ODBCAccess access) {
        this.domain = domain;
        this.access = access;
    }

    /**
     * Creates the domain's data key, encrypted under the given master key, when it has none.
     */
    public void ensureKeyExists(String masterKey) throws Exception {
        if (!select(SELECT_DATA_KEY_QUERY, domain).next()) {
            var keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            var dataKey = keyGenerator.generateKey().getEncoded();
            update(INSERT_DATA_KEY_QUERY, domain, encrypt(deriveKey(masterKey), dataKey));
        }
    }

    public Long addNewSecret(String secret) throws Exception {
        return addNew(VaultManagerSerializerDeserializer.stringToBytes(secret));
    }

    public Long addNewKeyStore(KeyStore keyStore) throws Exception {
        return addNew(VaultManagerSerializerDeserializer.keystoreToBytes(keyStore));
    }

    public String getSecret(Long vaultId) throws Exception {
        return VaultManagerSerializerDeserializer.bytesToString(get(vaultId));
    }

    public KeyStore getKeyStore(Long vaultId) throws Exception {
        return VaultManagerSerializerDeserializer.bytesToKeyStore(get(vaultId));
    }

    private Long addNew(byte[] data) throws Exception {
        update(INSERT_SECRET_QUERY, domain, encrypt(getDataKey(), data));
        var resultSet = select("SELECT LAST_INSERT_ID()");
        resultSet.next();
        return resultSet.getLong(1);
    }

    private byte[] get(Long vaultId) throws Exception {
        var resultSet = select(SELECT_SECRET_QUERY, vaultId, domain);
        if (!resultSet.next()) {
            throw new VaultException("Secret not found in this vault: " + vaultId, null);
        }
        return decrypt(getDataKey(), resultSet.getString(1));
    }

    /**
     * Decrypts the domain's data key with the master key of the properties.
     */
    private SecretKey getDataKey() throws Exception {
        var resultSet = select(SELECT_DATA_KEY_QUERY, domain);
        if (!resultSet.next()) {
            throw new VaultException("The vault has no data key", null);
        }
        return new SecretKeySpec(decrypt(deriveKey(Configuration.getMasterKey()), resultSet.getString(1)), "AES");
    }

    private static SecretKey deriveKey(String masterKey) throws GeneralSecurityException {
        var digest = MessageDigest.getInstance("SHA-256").digest(VaultManagerSerializerDeserializer.stringToBytes(masterKey));
        return new SecretKeySpec(digest, "AES");
    }

    /**
     * Returns Base64 text of the random IV followed by the ciphertext and its tag.
     */
    private static String encrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
        var iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        var cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        var stored = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(data.length));
        cipher.doFinal(data, 0, data.length, stored, IV_LENGTH);
        return Base64.getEncoder().encodeToString(stored);
    }

    /**
     * A wrong key, or a changed ciphertext, fails the tag check.
     */
    private static byte[] decrypt(SecretKey key, String text) throws VaultException {
        try {
            var stored = Base64.getDecoder().decode(text);
            var cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, stored, 0, IV_LENGTH));
            return cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new VaultException("Cannot decrypt with this vault's key", e);
        }
    }

    private void bind(String sql, Object... arguments) throws Exception {
        access.CreatePrepareStatement(sql);
        for (var i = 0; i < arguments.length; i++) {
            DataAccess.setField(access, i + 1, arguments[i]);
        }
    }

    private ResultSet select(String sql, Object... arguments) throws Exception {
        bind(sql, arguments);
        return access.Select();
    }

    private void update(String sql, Object... arguments) throws Exception {
        bind(sql, arguments);
        access.InsertUpdate();
    }
}
