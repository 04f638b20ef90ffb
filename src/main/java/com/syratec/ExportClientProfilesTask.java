/*
 * Reads every OAuth client profile in one transaction, adds each one to a ClientProfiles holder
 * and writes the holder as JSON to the manifest path. The file is written after the transaction
 * ends, so dry run does not stop the export; only the database work is rolled back.
 */
package com.syratec;

import com.syratec.model.ClientProfile;
import com.syratec.model.ClientProfiles;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;

public class ExportClientProfilesTask extends AbstractTask {

    private ClientProfiles clientProfiles = new ClientProfiles();

    public ExportClientProfilesTask(Supplier<ODBCAccess> databaseAccessSupplier, String filePath) {
        super(databaseAccessSupplier, filePath);
    }

    private ClientProfile mapToClientProfile(ResultSet resultSet) throws SQLException {
        return new ClientProfile(resultSet.getString("name"),
                resultSet.getString("client_id"),
                resultSet.getString("token_url"),
                resultSet.getString("authorization_url"),
                resultSet.getString("metadata_url"));
    }

    @Override
    protected void execute() throws Exception {
        // The mapper ignores the selected id, so exported profiles carry only the name, client id
        // and three URLs.
        var entities = executeInTransaction(() ->
                DataAccess.dbQueryForList("SELECT id, name, client_id, token_url, authorization_url, metadata_url FROM oauth_client_profiles", this::mapToClientProfile));
        entities.forEach(clientProfiles::addClientProfile);
        Externalization.serialize(this.clientProfiles, getManifestFilePath());
    }
}
