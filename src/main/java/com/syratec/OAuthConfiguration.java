/*
 * Command-line entry point that checks four arguments, sets up configuration in dry-run or commit
 * mode, verifies the database connection and then runs one named task. main parses and validates
 * the arguments and initializes Configuration. It then builds an instance whose initialize creates
 * the data source and tests it. Finally it passes getDBAccess as the connection supplier to the
 * task chosen from Tasks.
 */
package com.syratec;

import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthConfiguration {

    private final static Logger LOGGER = LoggerFactory.getLogger(OAuthConfiguration.class);

    static final String DRY_RUN_TYPE = "--dryRun";
    static final String COMMIT_RUN_TYPE = "--commitRun";

    /**
     * Set only by initialize, so getDBAccess must not be called before initialize has run.
     */
    private ODBCDataSource dataSource;

    private void initialize() throws Exception {
        dataSource = DataSourceFactory.create();

        // self-check
        ODBCAccess dbAccess = getDBAccess();
        // Opens its own connection and closes it in finally, so the check leaves no connection
        // open whether it passes or throws.
        try(ResultSet resultSet = dbAccess.Select("SELECT 1")) {
            if(!resultSet.first()) {
                throw new IllegalStateException("Cannot select data");
            }
        } finally {
            dbAccess.Disconnect();
        }
    }

    /**
     * Each call opens a new connection to the shared data source, and the caller owns it and must
     * disconnect it. A failed connection is disconnected before the exception is thrown.
     */
    public ODBCAccess getDBAccess(){
        final ODBCAccess dbAccess = new ODBCAccess();
        if(!dbAccess.ConnectToDataSource(this.dataSource)) {
            dbAccess.Disconnect();
            throw new IllegalStateException("Cannot connect to DB");
        }
        return dbAccess;
    }

    private static boolean isValidRunTypeArgument(String runType) {
        return DRY_RUN_TYPE.equals(runType) || COMMIT_RUN_TYPE.equals(runType);
    }

    public static void main(String[] args) throws Exception {
        if(args.length != 4) {
            usage();
            return;
        }

        final String propertiesFilePath = args[0];
        final String manifestFilePath = args[1];
        final String runType = args[2];
        final Tasks task = Tasks.getTaskByName(args[3]);

        if(!isValidRunTypeArgument(runType) || task == null) {
            usage();
            return;
        }

        // Since runType was validated above, dry run is on exactly when the argument is --dryRun.
        Configuration.initialize(propertiesFilePath, !COMMIT_RUN_TYPE.equals(runType));

        if(Configuration.isDryRun()) {
            LOGGER.warn("***** Executing in dry run mode - changes will NOT be persisted *****");
        } else {
            LOGGER.info("+++++ Executing in commit run mode +++++");
        }
        Configuration.logSettings();

        OAuthConfiguration oAuthConfiguration = new OAuthConfiguration();
        oAuthConfiguration.initialize();

        task.createTaskInstance(oAuthConfiguration::getDBAccess, manifestFilePath).execute();
    }

    private static void usage() {
        // The task list comes from each constant's toString, so it shows the short names that
        // getTaskByName accepts, such as "exportClientProfiles | importClientProfiles | ...".
        String tasks = Arrays.asList(Tasks.values()).stream()
                             .map(Object::toString)
                             .collect(Collectors.joining(" | "));
        System.err.println(MessageFormat.format("Usage: java -jar SoCoOAuthConfiguration.jar " +
                                                    "<propertiesFilePath> " +
                                                    "<manifestFilePath> " +
                                                    "({0} | {1}) " +
                                                    "({2})", DRY_RUN_TYPE, COMMIT_RUN_TYPE, tasks));
    }
}
