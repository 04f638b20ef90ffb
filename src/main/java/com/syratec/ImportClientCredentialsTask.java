/*
 * Loads credentials from the JSON manifest and lets each entity load its own data. Then, in one
 * transaction, it resolves client ids to profile ids, deletes the credentials being replaced
 * together with their vault rows, and inserts each credential with a newly stored secret or key
 * store. An unresolved client id or a failed vault write throws, so the whole import rolls back.
 */
package com.syratec;

import com.syratec.db.vault.VaultAccess;
import com.syratec.model.BasicClientAuthentication;
import com.syratec.model.CertificateClientAuthentication;
import com.syratec.model.ClientCredentials;
import com.re.common.ODBCAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ImportClientCredentialsTask extends AbstractTask {

    /**
     * The second parameter turns tenant matching off. With 1 it removes every credential of the
     * profile; with 0 it removes only those whose tenant equals the third parameter, with null and
     * 0 treated alike. The matching secret_vault rows are deleted along with them.
     */
    private static final String DELETE_OAUTH_CLIENT_CREDENTIALS_QUERY
            = "DELETE occ, sv FROM oauth_client_credentials occ "
            + "LEFT JOIN secret_vault sv ON occ.vault_id = sv.id WHERE occ.client_profile_id = ? AND (? OR IFNULL(occ.tenant_id, 0) = IFNULL(?, 0))";

    private static final String INSERT_CLIENT_CREDENTIALS_QUERY
            = "INSERT INTO oauth_client_credentials (name, client_profile_id, version, strategy, vault_id, tenant_id) VALUES(?, ?, ?, ?, ?, ?)";

    private static final String SELECT_CLIENT_PROFILE_ID_QUERY
            = "SELECT id FROM oauth_client_profiles WHERE client_id = ?";

    private ClientCredentials clientCredentials;

    private Map<String, Long> clientProfilesIdMap = new HashMap<>();

    public ImportClientCredentialsTask(Supplier<ODBCAccess> databaseAccessSupplier, String filePath) {
        super(databaseAccessSupplier, filePath);
    }

    private void importCredentials() throws Exception {
        for (var entity : clientCredentials.getCredentials()) {
            // Each client id is looked up once; repeated ids reuse the cached profile id.
            if (clientProfilesIdMap.containsKey(entity.getClientId())) {
                continue;
            }
            var id = DataAccess.dbQuery(SELECT_CLIENT_PROFILE_ID_QUERY, rs -> rs.getLong(1), entity.getClientId());
            if (id == null || id <= 0) {
                throw new IllegalArgumentException("Client id not found: " + entity.getClientId());
            }
            clientProfilesIdMap.put(entity.getClientId(), id);
        }
        // In replace-all mode each resolved profile is cleared once, for all tenants. Otherwise
        // only the tenants named in the manifest are cleared, so credentials of other tenants
        // remain.
        if (clientCredentials.isReplaceAll()) {
            for (var clientProfileId : clientProfilesIdMap.values()) {
                DataAccess.dbUpdate(DELETE_OAUTH_CLIENT_CREDENTIALS_QUERY, clientProfileId, 1, null);
            }
        } else {
            for (var entity : clientCredentials.getCredentials()) {
                DataAccess.dbUpdate(DELETE_OAUTH_CLIENT_CREDENTIALS_QUERY, clientProfilesIdMap.get(entity.getClientId()), 0, entity.getTenantId());
            }
        }
        for (var entity : clientCredentials.getCredentials()) {
            var tenantId = entity.getTenantId();
            VaultAccess vault = tenantId != null ? DataAccess.createVault(tenantId) : DataAccess.createVault();
            vault.ensureKeyExists(Configuration.getMasterKey());

            Long secretId = null;
            if (entity instanceof BasicClientAuthentication basicClientAuthentication) {
                secretId = vault.addNewSecret(basicClientAuthentication.getPassword());
            } else if (entity instanceof CertificateClientAuthentication certificateClientAuthentication) {
                secretId = vault.addNewKeyStore(certificateClientAuthentication.getKeyStore());
            }
            // An entity that is neither basic nor certificate leaves secretId null and aborts the
            // import.
            if (secretId == null || secretId <= 0) {
                throw new IllegalArgumentException("Failed to save credentials");
            }
            // Every inserted row gets version 0.
            DataAccess.dbUpdate(INSERT_CLIENT_CREDENTIALS_QUERY, entity.getName(),
                    clientProfilesIdMap.get(entity.getClientId()), 0, entity.getStrategy(), secretId, entity.getTenantId());
        }
    }

    @Override
    protected void execute() throws Exception {
        clientCredentials = Externalization.deserialize(ClientCredentials.class, getManifestFilePath());
        // load runs before any connection is taken, so a failure here leaves the database
        // untouched.
        for (var entity: clientCredentials.getCredentials()) {
            entity.load();
        }
        executeInTransaction(() -> { importCredentials(); return null; });
    }
}
