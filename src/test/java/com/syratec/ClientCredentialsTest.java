/*
 * Runs the importClientCredentials and exportClientCredentials tasks through
 * OAuthConfiguration.main against a freshly reset database, then checks the rows, vault contents
 * and files they leave. setUp gives every test one profile with client id mail-id. The RSA
 * keystore is created once for the class and is the secret of the certificate credential.
 * Manifests go into a per-test temporary directory. Dry runs must leave the database as it was,
 * while commit runs store each secret encrypted in the vault of its credential's tenant. Exports
 * write keystores beside the manifest.
 */
package com.syratec;

import static com.syratec.TestDatabase.json;
import static com.syratec.TestDatabase.rows;
import static com.syratec.TestDatabase.run;
import static com.syratec.TestDatabase.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.crypto.customer.vault.VaultException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientCredentialsTest {

    /**
     * Pairs each credential with the domain_fk of its vault row, so the last column shows whose
     * vault holds the secret; the LEFT JOIN still yields a credential whose vault row is gone,
     * with null there.
     */
    private static final String SELECT_CREDENTIALS = "SELECT occ.name, occ.client_profile_id, occ.version, occ.strategy, occ.tenant_id, sv.domain_fk "
            + "FROM oauth_client_credentials occ LEFT JOIN secret_vault sv ON sv.id = occ.vault_id ORDER BY occ.id";

    @TempDir
    static Path keys;

    private static Path keystoreFile;

    @TempDir
    Path directory;

    private String profileId;

    /**
     * A PKCS12 file with one key and its certificate, under the empty password that the tasks use.
     * keytool asks for a longer password, so its keystore is stored again.
     */
    @BeforeAll
    static void createKeyStore() throws Exception {
        var generated = keys.resolve("generated.p12");
        var keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // keytool is taken from the running JDK's bin directory; inheritIO shows its output, and a
        // nonzero exit fails the setup.
        var process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client",
                "-storetype", "PKCS12", "-keystore", generated.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, process.waitFor());
        var password = "changeit".toCharArray();
        var source = KeyStore.getInstance("PKCS12");
        try (var stream = new FileInputStream(generated.toFile())) {
            source.load(stream, password);
        }
        // A new empty store receives the key and chain under an empty char array, which is the
        // password certificate() loads with.
        var keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", source.getKey("client", password), new char[0], source.getCertificateChain("client"));
        keystoreFile = keys.resolve("client.p12");
        try (var stream = new FileOutputStream(keystoreFile.toFile())) {
            keyStore.store(stream, new char[0]);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        TestDatabase.reset();
        update("INSERT INTO oauth_client_profiles(name, client_id) VALUES('Mail', 'mail-id')");
        profileId = rows("SELECT id FROM oauth_client_profiles").get(0);
    }

    /**
     * The credentials text is pasted in raw, so callers pass comma-separated JSON objects;
     * replaceAll becomes a JSON boolean.
     */
    private Path writeManifest(String name, boolean replaceAll, String credentials) throws Exception {
        return Files.writeString(directory.resolve(name), "{\"replaceAll\": " + replaceAll + ", \"credentials\": [" + credentials + "]}");
    }

    private Path basicAndCertificate() throws Exception {
        // Two credentials for mail-id: a BASIC one with no tenant whose password sits in the
        // manifest, and a certificate one for tenant 7 that names the keystore by its path.
        return writeManifest("in.json", false,
                "{\"name\": \"basic\", \"clientId\": \"mail-id\", \"strategy\": \"BASIC\", \"password\": \"s3cret\"},"
                + "{\"name\": \"cert\", \"clientId\": \"mail-id\", \"strategy\": \"MS_AZURE_CERTIFICATE\", \"tenantId\": 7, "
                + "\"keystoreFile\": \"" + keystoreFile + "\"}");
    }

    /**
     * Keystores are compared by the text of the certificate under alias client rather than by file
     * bytes.
     */
    private static String certificate(Path file) throws Exception {
        var keyStore = KeyStore.getInstance("PKCS12");
        try (var stream = new FileInputStream(file.toFile())) {
            keyStore.load(stream, new char[0]);
        }
        return keyStore.getCertificate("client").toString();
    }

    @Test
    void importStoresEachSecretEncryptedInItsTenantsVaultOnlyOnCommitRun() throws Exception {
        // The old credential has no tenant, like the manifest's basic entry. After the commit run
        // it is gone, and so is vault row 100, leaving two vault rows.
        update("INSERT INTO secret_vault(id, secret) VALUES(100, 'old')");
        update("INSERT INTO oauth_client_credentials(name, client_profile_id, version, strategy, vault_id) VALUES('old', " + profileId + ", 3, 'BASIC', 100)");
        var before = rows(SELECT_CREDENTIALS);
        var manifest = basicAndCertificate();
        run(manifest, "--dryRun", "importClientCredentials");
        assertEquals(before, rows(SELECT_CREDENTIALS));
        // A dry run creates no data key either, so nothing is written to the vault tables.
        assertEquals(List.of(), rows("SELECT id FROM data_key"));
        run(manifest, "--commitRun", "importClientCredentials");
        assertEquals(List.of("basic|" + profileId + "|0|BASIC|null|null", "cert|" + profileId + "|0|MS_AZURE_CERTIFICATE|7|7"), rows(SELECT_CREDENTIALS));
        assertEquals(List.of("2"), rows("SELECT COUNT(*) FROM secret_vault"));
        // The password must not appear as plain text in any stored secret.
        assertEquals(List.of(), rows("SELECT id FROM secret_vault WHERE secret LIKE '%s3cret%'"));
    }

    @Test
    void exportWritesTheNewestCredentialsWithTheirKeyStoresBesideTheManifest() throws Exception {
        run(basicAndCertificate(), "--commitRun", "importClientCredentials");
        // The copy differs from basic only by its name and its lower version, and the expected
        // export leaves it out.
        update("INSERT INTO oauth_client_credentials(name, client_profile_id, version, strategy, vault_id) "
                + "SELECT 'older', client_profile_id, -1, strategy, vault_id FROM oauth_client_credentials WHERE name = 'basic'");
        var manifest = directory.resolve("creds.json");
        // Even a dry run writes the manifest and keystore files; it only keeps the database
        // unchanged.
        run(manifest, "--dryRun", "exportClientCredentials");
        // The keystore name joins the manifest's base name, the credential name and the tenant:
        // creds, cert and 7 give creds_cert_7.p12.
        var written = manifest.resolveSibling("creds_cert_7.p12");
        assertEquals(json("{\"credentials\": ["
                + "{\"name\": \"basic\", \"clientId\": \"mail-id\", \"strategy\": \"BASIC\", \"password\": \"s3cret\"},"
                + "{\"name\": \"cert\", \"clientId\": \"mail-id\", \"strategy\": \"MS_AZURE_CERTIFICATE\", \"tenantId\": 7, "
                + "\"keystoreFile\": \"" + written + "\"}]}"), json(Files.readString(manifest)));
        assertEquals(certificate(keystoreFile), certificate(written));
    }

    @Test
    void anExportedManifestImportsAgain() throws Exception {
        run(basicAndCertificate(), "--commitRun", "importClientCredentials");
        var exported = directory.resolve("exported.json");
        run(exported, "--dryRun", "exportClientCredentials");
        // Importing the export again replaces the rows of the same tenants instead of adding to
        // them, so two credentials remain.
        run(exported, "--commitRun", "importClientCredentials");
        var again = directory.resolve("again.json");
        run(again, "--dryRun", "exportClientCredentials");
        // Only the first entry is compared, because the second one's keystoreFile path differs
        // with the manifest name.
        assertEquals(json(Files.readString(exported)).get("credentials").get(0), json(Files.readString(again)).get("credentials").get(0));
        assertEquals(certificate(keystoreFile), certificate(again.resolveSibling("again_cert_7.p12")));
        assertEquals(2, rows(SELECT_CREDENTIALS).size());
    }

    @Test
    void importRefusesAnUnknownClientIdAndReplacesOneTenantOrAllOfThem() throws Exception {
        run(basicAndCertificate(), "--commitRun", "importClientCredentials");
        var before = rows(SELECT_CREDENTIALS);
        var unknown = writeManifest("unknown.json", true,
                "{\"name\": \"x\", \"clientId\": \"unknown-id\", \"strategy\": \"BASIC\", \"password\": \"p\"}");
        // An unknown client id fails the whole run, even with replaceAll, and every row stays as
        // it was.
        assertThrows(IllegalArgumentException.class, () -> run(unknown, "--commitRun", "importClientCredentials"));
        assertEquals(before, rows(SELECT_CREDENTIALS));

        var tenant8 = "{\"name\": \"t8\", \"clientId\": \"mail-id\", \"strategy\": \"BASIC\", \"tenantId\": 8, \"password\": \"p\"}";
        // Without replaceAll, a manifest that holds only tenant 8 adds to the two rows of the
        // other tenants.
        run(writeManifest("one.json", false, tenant8), "--commitRun", "importClientCredentials");
        assertEquals(3, rows(SELECT_CREDENTIALS).size());
        // With replaceAll, every credential and its vault row is removed first, leaving only t8
        // and one secret.
        run(writeManifest("all.json", true, tenant8), "--commitRun", "importClientCredentials");
        assertEquals(List.of("t8|" + profileId + "|0|BASIC|8|8"), rows(SELECT_CREDENTIALS));
        assertEquals(List.of("1"), rows("SELECT COUNT(*) FROM secret_vault"));
    }

    @Test
    void exportRefusesAnExistingKeyStoreFileAndAnotherMasterKey() throws Exception {
        run(basicAndCertificate(), "--commitRun", "importClientCredentials");
        var manifest = directory.resolve("creds.json");
        // An existing keystore file stops the export: the file keeps its text and no manifest is
        // written.
        Files.writeString(directory.resolve("creds_cert_7.p12"), "kept");
        assertThrows(IllegalArgumentException.class, () -> run(manifest, "--dryRun", "exportClientCredentials"));
        assertEquals("kept", Files.readString(directory.resolve("creds_cert_7.p12")));
        assertFalse(Files.exists(manifest));

        // The data keys were encrypted under the SHA-256 of the original master_key, so another
        // key fails the GCM tag check and the export ends in VaultException.
        var properties = Files.writeString(directory.resolve("other.properties"),
                Files.readString(Path.of(TestDatabase.PROPERTIES)).replaceAll("master_key=.*", "master_key=another key"));
        assertThrows(VaultException.class, () -> OAuthConfiguration.main(
                new String[] {properties.toString(), directory.resolve("other.json").toString(), "--dryRun", "exportClientCredentials"}));
    }
}
