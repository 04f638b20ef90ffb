/*
 * Builds the ODBC data source from Configuration, so Configuration.initialize must run first.
 * Class.forName loads the configured driver class and throws ClassNotFoundException when that
 * class is absent.
 */
package com.syratec;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCDataSource;

import java.util.concurrent.TimeUnit;

public final class DataSourceFactory {

    private DataSourceFactory() {
    }

    public static ODBCDataSource create() throws ClassNotFoundException {
        Class.forName(Configuration.getDriverClass());

        var dataSource = new ODBCDataSource();
        // The two computed arguments evaluate to 30000 and 3600.
        var databaseAccess = new DatabaseAccess(
                1,
                Configuration.getConnectionUrl(),
                Configuration.getUsername(),
                Configuration.getPassword(),
                1,
                1,
                1,
                (int) TimeUnit.SECONDS.toMillis(30),
                1,
                (int) TimeUnit.HOURS.toSeconds(1));
        dataSource.createDataSource(databaseAccess, 1);
        return dataSource;
    }
}
