/*
 * Test helpers around the database and OAuthConfiguration.main. The connection settings come from
 * the properties file. reset rebuilds the schema from schema.sql and empties the tables. update
 * and rows run plain SQL, json parses text for comparison, and run calls main with the argument
 * order the tests share.
 */
package com.syratec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The local MariaDB as the sample properties reach it, loaded with schema.sql and emptied before
 * each test.
 */
final class TestDatabase {

    /**
     * A relative path, so tests must run from the directory that holds this file and schema.sql.
     */
    static final String PROPERTIES = "oauth-configuration.properties";

    private TestDatabase() {
    }

    static Connection connect() throws Exception {
        var properties = new Properties();
        try (var stream = new FileInputStream(PROPERTIES)) {
            properties.load(stream);
        }
        return DriverManager.getConnection(properties.getProperty("connection_url"),
                properties.getProperty("username"), properties.getProperty("password"));
    }

    static void reset() throws Exception {
        try (var connection = connect(); var statement = connection.createStatement()) {
            // '--' comments are removed to the end of the line. The text is then split at each
            // ';', and blank pieces, such as the one after the last semicolon, are skipped.
            for (var sql : Files.readString(Path.of("schema.sql")).replaceAll("--.*", "").split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
            // Credentials are deleted before the vault and profile rows they name by vault_id and
            // client_profile_id.
            for (var table : List.of("mail_servers", "oauth_client_credentials", "secret_vault", "data_key", "oauth_client_profiles")) {
                statement.execute("DELETE FROM " + table);
            }
        }
    }

    static void update(String sql) throws Exception {
        try (var connection = connect(); var statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Each row as its columns' text joined by '|'.
     */
    static List<String> rows(String sql) throws Exception {
        // getString returns null for SQL NULL, and String.join then writes it as null.
        try (var connection = connect(); var resultSet = connection.createStatement().executeQuery(sql)) {
            var rows = new ArrayList<String>();
            while (resultSet.next()) {
                var columns = new ArrayList<String>();
                for (var i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    columns.add(resultSet.getString(i));
                }
                rows.add(String.join("|", columns));
            }
            return rows;
        }
    }

    static JsonNode json(String text) throws Exception {
        return new ObjectMapper().readTree(text);
    }

    static void run(Path manifest, String runType, String task) throws Exception {
        // The order main expects is the properties path, the manifest path, the run type and the
        // task.
        OAuthConfiguration.main(new String[] {PROPERTIES, manifest.toString(), runType, task});
    }
}
