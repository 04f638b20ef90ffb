/*
 * Maps each command-line task name to a constructor of the matching task class. main looks a
 * constant up with getTaskByName and calls createTaskInstance with the connection supplier and the
 * manifest path. toString returns the same short name, so the usage text and the lookup agree.
 */
package com.syratec;

import com.re.common.ODBCAccess;

import java.util.function.BiFunction;
import java.util.function.Supplier;

public enum Tasks {
    EXPORT_CLIENT_PROFILES_CONFIGURATION("exportClientProfiles", ExportClientProfilesTask::new),
    IMPORT_CLIENT_PROFILES_CONFIGURATION("importClientProfiles", ImportClientProfilesTask::new),
    IMPORT_CLIENT_CREDENTIALS_CONFIGURATION("importClientCredentials", ImportClientCredentialsTask::new),
    EXPORT_CLIENT_CREDENTIALS_CONFIGURATION("exportClientCredentials", ExportClientCredentialsTask::new),
    IMPORT_MAIL_SERVERS_CONFIGURATION("importMailServers", ImportMailServersTask::new),
    EXPORT_MAIL_SERVERS_CONFIGURATION("exportMailServers", ExportMailServersTask::new);

    private final String name;
    private final BiFunction<Supplier<ODBCAccess>, String, AbstractTask> taskFactory;

    Tasks(String name, BiFunction<Supplier<ODBCAccess>, String, AbstractTask> taskFactory) {
        this.name = name;
        this.taskFactory = taskFactory;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public AbstractTask createTaskInstance(Supplier<ODBCAccess> dbAccessSource, String manifestFilePath) {
        return this.taskFactory.apply(dbAccessSource, manifestFilePath);
    }

    /**
     * Compares case-sensitively against the short name, not the constant name. For example,
     * "importMailServers" finds IMPORT_MAIL_SERVERS_CONFIGURATION, while
     * "IMPORT_MAIL_SERVERS_CONFIGURATION" returns null.
     */
    public static Tasks getTaskByName(String name) {
        for(Tasks task : values()) {
            if(name.equals(task.name)) {
                return task;
            }
        }
        return null;
    }
}
