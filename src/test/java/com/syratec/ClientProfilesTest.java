/*
 * Checks the exportClientProfiles and importClientProfiles tasks, and how OAuthConfiguration.main
 * reacts to wrong arguments and to incomplete properties. setUp leaves a single profile with every
 * URL set. Import matches profiles by client_id: it updates the row with that id and inserts the
 * other entries, and only a commit run changes the table. Results are compared as parsed JSON
 * trees or as rows joined by '|'.
 */
package com.syratec;

import static com.syratec.TestDatabase.rows;
import static com.syratec.TestDatabase.run;
import static com.syratec.TestDatabase.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientProfilesTest {

    /**
     * Ordering by client_id keeps the row lists comparable from run to run.
     */
    private static final String SELECT_PROFILES = "SELECT name, client_id, token_url, authorization_url, metadata_url FROM oauth_client_profiles ORDER BY client_id";

    @TempDir
    Path directory;

    @BeforeEach
    void setUp() throws Exception {
        TestDatabase.reset();
        update("INSERT INTO oauth_client_profiles(name, client_id, token_url, authorization_url, metadata_url) "
                + "VALUES('Mail', 'mail-id', 'https://t', 'https://a', 'https://m')");
    }

    @Test
    void exportWritesEveryProfile() throws Exception {
        // This profile has no URLs, and the expected JSON omits those fields rather than writing
        // null; JsonNode equality tells the two cases apart.
        update("INSERT INTO oauth_client_profiles(name, client_id) VALUES('Other', 'other-id')");
        var manifest = directory.resolve("profiles.json");
        run(manifest, "--dryRun", "exportClientProfiles");
        assertEquals(TestDatabase.json("""
                {"profiles": [
                  {"name": "Mail", "clientId": "mail-id", "tokenUrl": "https://t", "authorizationUrl": "https://a", "metadataUrl": "https://m"},
                  {"name": "Other", "clientId": "other-id"}]}"""), TestDatabase.json(Files.readString(manifest)));
    }

    @Test
    void importUpdatesByClientIdAndInsertsNewOnesOnlyOnCommitRun() throws Exception {
        // An explicit null metadataUrl is accepted and stored as NULL, which rows() prints as
        // null.
        var manifest = Files.writeString(directory.resolve("profiles.json"), """
                {"profiles": [
                  {"name": "Mail 2", "clientId": "mail-id", "tokenUrl": "t2", "authorizationUrl": "a2", "metadataUrl": "m2"},
                  {"name": "New", "clientId": "new-id", "tokenUrl": "t3", "authorizationUrl": "a3", "metadataUrl": null}]}""");
        var before = rows(SELECT_PROFILES);
        run(manifest, "--dryRun", "importClientProfiles");
        assertEquals(before, rows(SELECT_PROFILES));
        run(manifest, "--commitRun", "importClientProfiles");
        assertEquals(List.of("Mail 2|mail-id|t2|a2|m2", "New|new-id|t3|a3|null"), rows(SELECT_PROFILES));
    }

    @Test
    void importRefusesAnEntryLackingAProperty() throws Exception {
        // The entry lacks the metadataUrl key altogether, unlike an explicit null. Mapping fails
        // with JsonMappingException before anything is written, so the one setUp row remains.
        var manifest = Files.writeString(directory.resolve("profiles.json"), """
                {"profiles": [{"name": "New", "clientId": "new-id", "tokenUrl": "t", "authorizationUrl": "a"}]}""");
        assertThrows(JsonMappingException.class, () -> run(manifest, "--commitRun", "importClientProfiles"));
        assertEquals(1, rows(SELECT_PROFILES).size());
    }

    @Test
    void wrongArgumentsPrintUsageAndAMissingKeyStops() throws Exception {
        var err = System.err;
        var printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            // Three misuses, with the task missing, an unknown run type and an unknown task. Each
            // returns normally after printing the usage text to stderr, which is captured here.
            OAuthConfiguration.main(new String[] {TestDatabase.PROPERTIES, "m.json", "--dryRun"});
            OAuthConfiguration.main(new String[] {TestDatabase.PROPERTIES, "m.json", "--run", "exportClientProfiles"});
            OAuthConfiguration.main(new String[] {TestDatabase.PROPERTIES, "m.json", "--dryRun", "exportEverything"});
        } finally {
            System.setErr(err);
        }
        // The limit -1 keeps trailing empty pieces, so the number of pieces minus one counts the
        // usage lines: 3.
        assertEquals(3, printed.toString().split("Usage: java -jar SoCoOAuthConfiguration.jar ", -1).length - 1);

        // Without a username line, main throws IllegalArgumentException naming that property.
        var properties = Files.writeString(directory.resolve("partial.properties"), "driver_class=org.mariadb.jdbc.Driver\nconnection_url=x\n");
        var error = assertThrows(IllegalArgumentException.class, () -> OAuthConfiguration.main(
                new String[] {properties.toString(), "m.json", "--dryRun", "exportClientProfiles"}));
        assertEquals("Required property is missing: username", error.getMessage());
    }
}
