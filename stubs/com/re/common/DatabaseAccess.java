/*
 * Stand-in for the outside library com.re.common, which can't be had here: a small working
 * replacement over plain JDBC, with only the members that this program calls.
 */
package com.re.common;

/**
 * Where and as whom to connect. The trailing pool settings are accepted and not used, because
 * this stand-in opens one plain JDBC connection for each ODBCAccess.
 */
public class DatabaseAccess {

    final String url;
    final String username;
    final String password;

    public DatabaseAccess(int type, String url, String username, String password, int... poolSettings) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
