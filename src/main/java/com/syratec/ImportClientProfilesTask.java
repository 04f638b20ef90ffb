/*
 * Reads client profiles from the manifest file and upserts each into oauth_client_profiles, keyed
 * by client_id, inside one executeInTransaction call. For each profile it looks up the existing
 * row id. If none is found, it inserts an empty row and takes its generated id. A single UPDATE
 * then writes every column, so existing rows are overwritten in place and rows absent from the
 * manifest are left untouched.
 */
package com.syratec;

import com.syratec.model.ClientProfile;
import com.syratec.model.ClientProfiles;
import com.re.common.ODBCAccess;

import java.util.function.Supplier;

public class ImportClientProfilesTask extends AbstractTask {

    private static final String SELECT_LAST_INSERT_ID_QUERY = "SELECT LAST_INSERT_ID()";
    private static final String INSERT_EMPTY_CLIENT_PROFILE_QUERY = "INSERT INTO oauth_client_profiles() VALUES()";
    private static final String SELECT_CLIENT_PROFILE_ID_QUERY = "SELECT id FROM oauth_client_profiles WHERE client_id = ?";
    private static final String UPDATE_CLIENT_PROFILE_QUERY = "UPDATE oauth_client_profiles SET " +
                                                                  "client_id = ?, " +
                                                                  "name = ?, " +
                                                                  "token_url = ?, " +
                                                                  "authorization_url = ?, " +
                                                                  "metadata_url = ? " +
                                                              "WHERE id = ?";

    private ClientProfiles clientProfiles;

    public ImportClientProfilesTask(Supplier<ODBCAccess> dbAccessSource, String manifestFilePath) {
        super(dbAccessSource, manifestFilePath);
    }

    private void saveClientProfile(ClientProfile clientProfile) throws Exception {
        // A result of null or any id of zero or below counts as no existing row. For example, a
        // new client_id gets an empty row, and that row's LAST_INSERT_ID, say 7, becomes the
        // target of the UPDATE below.
        Long clientProfileId = DataAccess.dbQuery(SELECT_CLIENT_PROFILE_ID_QUERY,
                                                  rs -> rs.getLong(1),
                                                  clientProfile.getClientId());
        if(clientProfileId == null || clientProfileId <= 0) {
            DataAccess.dbUpdate(INSERT_EMPTY_CLIENT_PROFILE_QUERY);
            clientProfileId = DataAccess.dbQuery(SELECT_LAST_INSERT_ID_QUERY,
                                                 rs -> rs.getLong(1));
        }
        // Runs for both new and existing rows, so every column, including client_id, is rewritten
        // from the manifest values.
        DataAccess.dbUpdate(UPDATE_CLIENT_PROFILE_QUERY,
                 clientProfile.getClientId(),
                 clientProfile.getName(),
                 clientProfile.getTokenUrl(),
                 clientProfile.getAuthorizationUrl(),
                 clientProfile.getMetadataUrl(),
                 clientProfileId);
    }

    @Override
    protected void execute() throws Exception {
        // The manifest is parsed before executeInTransaction is reached, so a file that fails to
        // deserialize throws before any database work starts.
        this.clientProfiles = Externalization.deserialize(ClientProfiles.class, getManifestFilePath());
        executeInTransaction(() -> {
            for(ClientProfile clientProfile : clientProfiles.getProfiles()) {
                saveClientProfile(clientProfile);
            }
            return null;
        });
    }
}
