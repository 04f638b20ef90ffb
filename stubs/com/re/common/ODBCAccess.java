/*
 * Stand-in for the outside library com.re.common, which can't be had here: a small working
 * replacement over plain JDBC, with only the members that this program calls.
 */
package com.re.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One connection with one current prepared statement. Statements are closed with the connection,
 * so a result set stays readable while the next statement is prepared.
 */
public class ODBCAccess {

    private static final Logger LOGGER = LoggerFactory.getLogger(ODBCAccess.class);

    private Connection connection;
    private PreparedStatement statement;

    public boolean ConnectToDataSource(ODBCDataSource dataSource) {
        try {
            connection = dataSource.getConnection();
            return true;
        } catch (SQLException e) {
            LOGGER.error("Cannot connect: {}", e.getMessage());
            return false;
        }
    }

    public void Disconnect() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            LOGGER.warn("Cannot disconnect: {}", e.getMessage());
        }
        connection = null;
    }

    /**
     * The result set is scrollable, so first() may be called on it.
     */
    public ResultSet Select(String sql) throws SQLException {
        return connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
    }

    public void CreatePrepareStatement(String sql) throws SQLException {
        statement = connection.prepareStatement(sql);
    }

    public void SetNull(int position, int sqlType) throws SQLException {
        statement.setNull(position, sqlType);
    }

    public void SetField(int position, Double value) throws SQLException {
        statement.setDouble(position, value);
    }

    public void SetField(int position, int value) throws SQLException {
        statement.setInt(position, value);
    }

    public void SetField(int position, Long value) throws SQLException {
        statement.setLong(position, value);
    }

    public void SetField(int position, String value) throws SQLException {
        statement.setString(position, value);
    }

    public ResultSet Select() throws SQLException {
        return statement.executeQuery();
    }

    public int InsertUpdate() throws SQLException {
        return statement.executeUpdate();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    /**
     * Returns false when the commit fails, so that the caller rolls back.
     */
    public boolean commit() {
        try {
            connection.commit();
            return true;
        } catch (SQLException e) {
            LOGGER.error("Commit failed: {}", e.getMessage());
            return false;
        }
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }
}
