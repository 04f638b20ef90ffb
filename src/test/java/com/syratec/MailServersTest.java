/*
 * Checks the exportMailServers and importMailServers tasks, which carry servers with their nested
 * protocols and messages. MANIFEST is both the expected export and an import input, so a round
 * trip must reproduce it. A server is matched by name, host and tenant. Import replaces only the
 * matching server, and a failing entry leaves the database untouched. Each protocol refers to its
 * OAuth profile by client id, which setUp provides.
 */
package com.syratec;

import static com.syratec.TestDatabase.json;
import static com.syratec.TestDatabase.rows;
import static com.syratec.TestDatabase.run;
import static com.syratec.TestDatabase.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailServersTest {

    /**
     * LEFT JOINs flatten server, protocol and message into one row per message, with nulls where a
     * level is empty; ordering by ids shows the order of insertion.
     */
    private static final String SELECT_ALL = "SELECT s.name, s.host, s.tenant_id, p.protocol_type, p.oauth_client_profile_id, m.message "
            + "FROM mail_servers s LEFT JOIN mail_servers_protocols p ON p.server_id = s.id "
            + "LEFT JOIN mail_servers_protocols_messages m ON m.mail_servers_protocols_id = p.id ORDER BY s.id, p.id, m.id";

    private static final String MANIFEST = """
            {"servers": [
              {"name": "mx", "host": "mail.example.com", "tenantId": 7, "protocols": [
                {"protocol": "IMAPS", "oauthClientProfile": "mail-id", "messages": [
                  {"message": "first", "messageSeverity": "INFO", "authenticationType": "BASIC",
                   "activeFrom": "2026-01-01T00:00:00Z", "activeTo": "2026-01-15T10:30:00Z"},
                  {"message": "second", "messageSeverity": "ERROR", "authenticationType": "OAUTH2",
                   "activeFrom": "2026-02-01T00:00:00Z", "activeTo": "2026-03-01T00:00:00Z"}]},
                {"protocol": "SMTP"}]},
              {"name": "plain", "host": "smtp.example.com"}]}""";

    @TempDir
    Path directory;

    private long profileId;

    @BeforeEach
    void setUp() throws Exception {
        TestDatabase.reset();
        update("INSERT INTO oauth_client_profiles(name, client_id) VALUES('Mail', 'mail-id')");
        profileId = Long.parseLong(rows("SELECT id FROM oauth_client_profiles").get(0));
    }

    @Test
    void exportWritesServersWithProtocolsAndMessagesInTimeOrder() throws Exception {
        // Fixed ids let the protocol and message rows name their parents directly.
        update("INSERT INTO mail_servers(id, name, host, tenant_id) VALUES(1, 'mx', 'mail.example.com', 7), (2, 'plain', 'smtp.example.com', NULL)");
        // Protocol types and severities are numeric columns, and the expected manifest holds the
        // names that export must write for them.
        update("INSERT INTO mail_servers_protocols(id, server_id, protocol_type, oauth_client_profile_id) VALUES(1, 1, 3, " + profileId + "), (2, 1, -1, NULL)");
        // 'second' is inserted first and so gets the lower id, yet the manifest lists 'first'
        // first, so export does not keep insertion order.
        update("INSERT INTO mail_servers_protocols_messages(mail_servers_protocols_id, authentication_type, message, active_from, active_to, severity) VALUES"
                + "(1, 2, 'second', FROM_UNIXTIME(1769904000), FROM_UNIXTIME(1772323200), 3),"
                + "(1, 1, 'first', FROM_UNIXTIME(1767225600), FROM_UNIXTIME(1768473000), 1)");
        var manifest = directory.resolve("servers.json");
        run(manifest, "--dryRun", "exportMailServers");
        assertEquals(json(MANIFEST), json(Files.readString(manifest)));
    }

    @Test
    void importReplacesTheServerWithTheSameNameHostAndTenantOnlyOnCommitRun() throws Exception {
        // Two servers share name and host; only the one with tenant 7 matches the manifest's mx.
        update("INSERT INTO mail_servers(name, host, tenant_id) VALUES('mx', 'mail.example.com', 7), ('mx', 'mail.example.com', 8)");
        update("INSERT INTO mail_servers_protocols(server_id, protocol_type) SELECT id, 2 FROM mail_servers");
        var manifest = Files.writeString(directory.resolve("servers.json"), MANIFEST);
        var before = rows(SELECT_ALL);
        run(manifest, "--dryRun", "importMailServers");
        assertEquals(before, rows(SELECT_ALL));
        run(manifest, "--commitRun", "importMailServers");
        // The tenant 8 server keeps its row and old protocol and sorts first. The tenant 7 server
        // returns under a higher id with the manifest's protocols, its old protocol 2 gone, and
        // plain is added.
        assertEquals(List.of("mx|mail.example.com|8|2|null|null",
                "mx|mail.example.com|7|3|" + profileId + "|first",
                "mx|mail.example.com|7|3|" + profileId + "|second",
                "mx|mail.example.com|7|-1|null|null",
                "plain|smtp.example.com|null|null|null|null"), rows(SELECT_ALL));
        assertEquals(List.of("2"), rows("SELECT COUNT(*) FROM mail_servers_protocols_messages"));
    }

    @Test
    void anExportedManifestImportsAndExportsTheSame() throws Exception {
        run(Files.writeString(directory.resolve("in.json"), MANIFEST), "--commitRun", "importMailServers");
        var exported = directory.resolve("exported.json");
        run(exported, "--dryRun", "exportMailServers");
        TestDatabase.reset();
        // The profile is recreated because import looks up oauthClientProfile by client id.
        update("INSERT INTO oauth_client_profiles(name, client_id) VALUES('Mail', 'mail-id')");
        run(exported, "--commitRun", "importMailServers");
        var again = directory.resolve("again.json");
        run(again, "--dryRun", "exportMailServers");
        assertEquals(json(MANIFEST), json(Files.readString(again)));
    }

    @Test
    void importRefusesAnUnknownProfileAndAServerWithoutNameOrHost() throws Exception {
        // Each bad server follows a valid one; the run must fail without keeping even the first
        // server.
        for (var server : List.of(
                "{\"name\": \"mx\", \"host\": \"h\", \"protocols\": [{\"protocol\": \"IMAP\", \"oauthClientProfile\": \"unknown-id\"}]}",
                "{\"host\": \"h\"}",
                "{\"name\": \"mx\"}")) {
            var manifest = Files.writeString(directory.resolve("servers.json"),
                    "{\"servers\": [{\"name\": \"first\", \"host\": \"h\"}, " + server + "]}");
            // The server text labels the assertion, so a failure names its case.
            assertThrows(RuntimeException.class, () -> run(manifest, "--commitRun", "importMailServers"), server);
            assertEquals(List.of(), rows(SELECT_ALL));
        }
    }
}
