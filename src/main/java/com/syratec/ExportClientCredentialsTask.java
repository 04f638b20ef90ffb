/*
 * Exports the newest client credentials for each profile and tenant. One transaction reads the
 * rows, and while mapping each row it fetches the password or key store from the main vault or the
 * tenant vault. After the transaction closes, each credential saves its own data next to the
 * manifest under the manifest's base name. The collected list is then written as JSON to the
 * manifest path.
 */
package com.syratec;

import com.syratec.db.vault.VaultAccess;
import com.syratec.model.AbstractClientAuthentication;
import com.syratec.model.BasicClientAuthentication;
import com.syratec.model.CertificateClientAuthentication;
import com.syratec.model.ClientCredentials;
import com.re.common.ODBCAccess;

import java.io.File;
import java.sql.ResultSet;
import java.util.function.Supplier;

public class ExportClientCredentialsTask extends AbstractTask {

    /**
     * The self-join keeps a row only when no row for the same profile and tenant has a higher
     * version, with null and 0 tenants compared as equal, so versions 1 and 2 of one profile give
     * only version 2. A null tenant comes back as -1 because getLong would read SQL NULL as 0,
     * which looks like a real tenant.
     */
    private static final String SELECT_CREDENTIALS_QUERY
            = "SELECT "
            + "occ1.name, "
            + "ocp.client_id, "
            + "occ1.strategy, "
            + "occ1.vault_id, "
            + "IFNULL(occ1.tenant_id, -1) as `tenant_id` "
            + "FROM "
            + "    oauth_client_credentials occ1 "
            + "LEFT JOIN "
            + "oauth_client_credentials occ2 "
            + "    ON occ1.client_profile_id = occ2.client_profile_id "
            + "AND IFNULL(occ1.tenant_id, 0) = IFNULL(occ2.tenant_id, 0) "
            + "AND occ1.version < occ2.version "
            + "    JOIN oauth_client_profiles ocp ON occ1.client_profile_id = ocp.id "
            + "    WHERE occ2.id IS NULL";

    private ClientCredentials clientCredentials = new ClientCredentials();

    public ExportClientCredentialsTask(Supplier<ODBCAccess> databaseAccessSupplier, String filePath) {
        super(databaseAccessSupplier, filePath);
    }

    private AbstractClientAuthentication mapToClientAuthentication(ResultSet resultSet) throws Exception {
        var vaultId = resultSet.getLong("vault_id");
        Long tenantId = resultSet.getLong("tenant_id");
        // A negative value means the tenant was null, which selects the main vault instead of a
        // tenant vault.
        if (tenantId < 0) {
            tenantId = null;
        }
        VaultAccess vaultAccess = tenantId != null ? DataAccess.createVault(tenantId) : DataAccess.createVault();
        var strategyValue = resultSet.getString("strategy");
        var strategy = AuthenticationStrategy.fromString(strategyValue);
        AbstractClientAuthentication clientAuthentication;
        // The strategy decides what is read from the vault: a key store for certificate clients,
        // or a secret used as the password for basic clients.
        if (strategy == AuthenticationStrategy.MS_AZURE_CERTIFICATE) {
            var keyStore = vaultAccess.getKeyStore(vaultId);
            var certificateClient = new CertificateClientAuthentication();
            certificateClient.setKeyStore(keyStore);
            clientAuthentication = certificateClient;
        } else if (strategy == AuthenticationStrategy.BASIC) {
            var basicClient = new BasicClientAuthentication();
            basicClient.setPassword(vaultAccess.getSecret(vaultId));
            clientAuthentication = basicClient;
        } else {
            throw new IllegalArgumentException("Unsupported strategy: " + strategyValue);
        }
        clientAuthentication.setName(resultSet.getString("name"));
        clientAuthentication.setStrategy(strategyValue);
        clientAuthentication.setTenantId(tenantId);
        clientAuthentication.setClientId(resultSet.getString("client_id"));
        return clientAuthentication;
    }

    @Override
    protected void execute() throws Exception {
        var entities = executeInTransaction(() ->
                DataAccess.dbQueryForList(SELECT_CREDENTIALS_QUERY, this::mapToClientAuthentication));
        var manifestFile = new File(getManifestFilePath()).getCanonicalFile();
        var manifestDirectory = manifestFile.getParentFile();
        // Strips one trailing extension, so "creds.json" gives "creds" and "a.tar.gz" gives
        // "a.tar"; a name without an extension is kept as it is.
        var manifestFileName = manifestFile.getName().replaceAll("(\\.[a-zA-Z0-9]+)?$", "");
        for (var entity : entities) {
            entity.save(manifestDirectory, manifestFileName);
            this.clientCredentials.addCredentials(entity);
        }
        Externalization.serialize(this.clientCredentials, getManifestFilePath());
    }
}
