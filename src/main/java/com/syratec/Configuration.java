/*
 * Holds process-wide settings in static fields. initialize loads five required keys from a
 * properties file and sets the dry-run flag, after which the getters serve these values to the
 * data source and the tasks. Until initialize runs, every string getter returns null and isDryRun
 * returns true. logSettings logs the loaded values with the secrets masked.
 */
package com.syratec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configuration {

    private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

    private Configuration() {
    }

    /**
     * The driver class.
     */
    private static String driverClass;

    /**
     * The database url.
     */
    private static String connectionUrl;

    /**
     * The username.
     */
    private static String username;

    /**
     * The password.
     */
    private static String password;

    /**
     * The master key.
     */
    private static String masterKey;

    /**
     * Flag enabling dry runs.
     */
    private static boolean dryRun = true;

    public static String getDriverClass() {
        return driverClass;
    }

    public static String getConnectionUrl() {
        return connectionUrl;
    }

    public static String getUsername() {
        return username;
    }

    public static String getPassword() {
        return password;
    }

    public static String getMasterKey() {
        return masterKey;
    }

    public static boolean isDryRun() {
        return dryRun;
    }

    /**
     * Rejects a key that is absent or only whitespace, but returns the value untrimmed, so "
     * jdbc:x " keeps its spaces.
     */
    private static String getRequiredProperty(Properties properties, String name) {
        var property = properties.getProperty(name);
        if (property == null || property.trim().isEmpty()) {
            throw new IllegalArgumentException("Required property is missing: " + name);
        }
        return property;
    }

    /**
     * Keys are checked in order, so a file missing both username and password fails naming
     * username, and the two fields assigned before the failure keep their new values.
     */
    public static void initialize(String filePath, boolean dryRun) throws IOException {
        //read configuration
        var properties = new Properties();
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            properties.load(inputStream);
        }

        driverClass = getRequiredProperty(properties, "driver_class");
        connectionUrl = getRequiredProperty(properties, "connection_url");
        username = getRequiredProperty(properties, "username");
        password = getRequiredProperty(properties, "password");
        masterKey = getRequiredProperty(properties, "master_key");
        Configuration.dryRun = dryRun;
    }

    /**
     * Password and master key are written as fixed asterisks, so their values never reach the log;
     * the other three appear as loaded, or as null before initialize.
     */
    public static void logSettings() {
        var sb = new StringBuilder();
        sb.append("driver_class").append("=").append(driverClass).append(System.lineSeparator());
        sb.append("connection_url").append("=").append(connectionUrl).append(System.lineSeparator());
        sb.append("username").append("=").append(username).append(System.lineSeparator());
        sb.append("password").append("=").append("*****").append(System.lineSeparator());
        sb.append("master_key").append("=").append("*****").append(System.lineSeparator());
        LOGGER.info("Configuration: {}{}", System.lineSeparator(), sb.toString());
    }
}
