/*
 * Stand-in for the outside library com.re.common, which can't be had here: a small working
 * replacement over plain JDBC, with only the members that this program calls.
 */
package com.re.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ODBCDataSource {

    private DatabaseAccess databaseAccess;

    public void createDataSource(DatabaseAccess databaseAccess, int size) {
        this.databaseAccess = databaseAccess;
    }

    Connection getConnection() throws SQLException {
        return DriverManager.getConnection(databaseAccess.url, databaseAccess.username, databaseAccess.password);
    }
}
