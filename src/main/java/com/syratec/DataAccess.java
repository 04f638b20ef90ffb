/*
 * Static helpers over the ODBCAccess that AbstractTask places in a thread-local for the current
 * transaction. Arguments are bound by position, rows are turned into objects by a caller-supplied
 * mapper, and vault accessors are built on the same connection. Every helper reads the
 * thread-local, so they work only on a thread that is inside executeInTransaction.
 */
package com.syratec;

import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.MainVault;
import com.syratec.db.vault.VaultAccess;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class DataAccess {

    @FunctionalInterface
    public interface ResultSetMapper<T> {

        /**
         * May throw checked exceptions, so mappers can call code that throws, such as the vault
         * lookups made while mapping credentials.
         */
        T map(ResultSet resultSet) throws Exception;
    }

    static final ThreadLocal<ODBCAccess> odbcAccessHolder = new ThreadLocal<>();

    /**
     * Binds one 1-based parameter by its runtime type. Null binds as SQL NULL, and any type other
     * than Double, Integer, Long or String, for example a Boolean, fails with SQLException.
     */
    public static void setField(ODBCAccess odbc, int position, Object value) throws SQLException {
        if (value == null) {
            odbc.SetNull(position, Types.NULL);
        } else if (value instanceof Double) {
            odbc.SetField(position, (Double) value);
        } else if (value instanceof Integer) {
            odbc.SetField(position, ((Integer) value).intValue());
        } else if (value instanceof Long) {
            odbc.SetField(position, (Long) value);
        } else if (value instanceof String) {
            odbc.SetField(position, (String) value);
        } else {
            throw new SQLException("Parameter #" + position + "(" + value + ") of a query has invalid type: " + value.getClass());
        }
    }

    /**
     * The vault is bound to whichever connection the current thread holds when this is called.
     */
    public static VaultAccess createVault(Long tenantId) {
        return new CustomerVault(tenantId, odbcAccessHolder.get());
    }

    public static VaultAccess createVault() {
        return new MainVault(odbcAccessHolder.get());
    }

    /**
     * Runs the full query and returns only the first mapped row, or null when there are no rows.
     */
    public static <T> T dbQuery(String sql, ResultSetMapper<T> mapper, Object... arguments) throws Exception {
        var entities = dbQueryForList(sql, mapper, arguments);
        return entities.isEmpty() ? null : entities.get(0);
    }

    public static <T> List<T> dbQueryForList(String sql, ResultSetMapper<T> mapper, Object... arguments) throws Exception {
        var odbc = odbcAccessHolder.get();
        odbc.CreatePrepareStatement(sql);
        for (int i = 0; i < arguments.length; i++) {
            setField(odbc, i + 1, arguments[i]);
        }
        var entities = new ArrayList<T>();
        var resultSet = odbc.Select();
        // A null result set is treated as zero rows.
        if (resultSet != null) {
            while (resultSet.next()) {
                entities.add(mapper.map(resultSet));
            }
        }
        return entities;
    }

    public static int dbUpdate(String sql, Object... arguments) throws Exception {
        var odbc = odbcAccessHolder.get();
        odbc.CreatePrepareStatement(sql);
        for (var i = 0; i < arguments.length; i++) {
            setField(odbc, i + 1, arguments[i]);
        }
        return odbc.InsertUpdate();
    }

    public static <T> T getObjectOrNull(ResultSet set, String columnLabel, Class<T> type) throws SQLException {
        T result = set.getObject(columnLabel, type);
        if (set.wasNull()) {
            result = null;
        }
        return result;
    }

    /**
     * Null stays null; 0 becomes 1970-01-01T00:00:00Z.
     */
    public static Instant toInstant(Long epochSecond) {
        return Optional.ofNullable(epochSecond)
                .map(Instant::ofEpochSecond)
                .orElse(null);
    }

    public static Long getLastInsertId() throws Exception {
        return dbQuery("SELECT LAST_INSERT_ID()", rs -> rs.getLong(1));
    }
}
