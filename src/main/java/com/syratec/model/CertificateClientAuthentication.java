/*
 * Holds a certificate credential as a PKCS12 keystore. load reads the file named by keystoreFile,
 * checks it, and only then replaces the in-memory keystore. save writes that keystore to a new
 * file under a target directory and records the written path back into keystoreFile. The keystore
 * itself is excluded from JSON, so after deserialization it stays null until load runs, and save
 * needs a keystore set first.
 */
package com.syratec.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Collections;

public class CertificateClientAuthentication extends AbstractClientAuthentication {

    private String keystoreFile;

    @JsonIgnore
    private KeyStore keyStore;

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * For example, prefix "cert", name "mail" and tenant id 7 give "cert_mail_7.p12"; with no
     * tenant id the result is "cert_mail.p12".
     */
    private String buildFileName(String fileNamePrefix) {
        StringBuilder builder = new StringBuilder();
        builder.append(fileNamePrefix);
        builder.append('_');
        builder.append(getName());
        if (getTenantId() != null) {
            builder.append('_');
            builder.append(getTenantId());
        }
        builder.append(".p12");
        return builder.toString();
    }

    @Override
    public void load() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream fis = new FileInputStream(getKeystoreFile())) {
            // The file is opened with an empty password, and the same empty password reads each
            // key below and protects the file written by save.
            ks.load(fis, new char[0]);
        }
        // Every alias must hold both a certificate and a key; if either is missing, load throws
        // before setKeyStore, so the field keeps its previous value.
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.getCertificate(alias) == null) {
                throw new NullPointerException("Failed to load certificate");
            }
            if (ks.getKey(alias, new char[0]) == null) {
                throw new NullPointerException("Failed to load key");
            }
        }
        setKeyStore(ks);
    }

    @Override
    public void save(File targetDirectory, String fileNamePrefix) throws Exception {
        File file = new File(targetDirectory, buildFileName(fileNamePrefix)).getCanonicalFile();
        // The name and tenant id come from the database; the file must stay inside the target
        // directory.
        if (!file.toPath().startsWith(targetDirectory.getCanonicalFile().toPath())) {
            throw new IllegalArgumentException("Keystore outside its directory: " + file);
        }
        // An existing file is never overwritten, so two credentials that yield the same name,
        // tenant and prefix cannot share one keystore file.
        if (file.exists()) {
            throw new IllegalArgumentException("Keystore already exists: " + file);
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            keyStore.store(fos, new char[0]);
        }
        // Stores the canonical path, so a later load reads exactly the file just written.
        setKeystoreFile(file.toString());
    }

}
