/*
 * Runs a subclass's database work in one transaction on a fresh connection from the supplier, and
 * publishes that connection through DataAccess's thread-local so the DataAccess helpers called by
 * the work use it. The work is committed only when it returns normally and dry run is off; in
 * every other case it is rolled back, then the connection is disconnected.
 */
package com.syratec;

import com.re.common.ODBCAccess;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

public abstract class AbstractTask {

    private final Supplier<ODBCAccess> databaseAccessSupplier;

    private final String manifestFilePath;

    public AbstractTask(Supplier<ODBCAccess> databaseAccessSupplier, String manifestFilePath) {
        this.databaseAccessSupplier = databaseAccessSupplier;
        this.manifestFilePath = manifestFilePath;
    }

    /**
     * A failure in the callable leaves status false, so the finally block rolls back before the
     * exception propagates; a commit returning false also leads to a rollback.
     */
    protected <T> T executeInTransaction(Callable<T> callable) throws Exception {
        boolean status = false;
        var databaseAccess = databaseAccessSupplier.get();
        try {
            DataAccess.odbcAccessHolder.set(databaseAccess);
            databaseAccess.setAutoCommit(false);
            var result = callable.call();
            status = true;
            return result;
        } finally {
            DataAccess.odbcAccessHolder.remove();
            if (status && !Configuration.isDryRun()) {
                status = databaseAccess.commit();
            }
            if (!status || Configuration.isDryRun()) {
                databaseAccess.rollback();
            }
            databaseAccess.setAutoCommit(true);
            databaseAccess.Disconnect();
        }
    }

    protected String getManifestFilePath() {
        return manifestFilePath;
    }

    protected abstract void execute() throws Exception;
}
