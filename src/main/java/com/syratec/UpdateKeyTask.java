/*
 * Re-encrypts the data keys of one tenant, or the main keys when tenantId is null, under a new
 * master key inside one transaction. A test secret is written to the vault, every data_key row not
 * yet on the new key is rewritten, and the secret is then read back and deleted. A mismatch
 * throws. The work is committed only on success outside dry-run mode and is otherwise rolled back.
 */
package com.syratec;

import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.MainVault;
import com.syratec.db.vault.VaultAccess;
import com.re.common.ODBCAccess;

import java.util.List;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class UpdateKeyTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(MasterKeyUpdater.class);

    private static final String TEST_VALUE = "test value";

    private final Long tenantId;
    private final ODBCAccess access;
    private final String newMasterKey;

    private VaultAccess createVaultAccess() {
        // A null tenantId selects the main vault, and any other value selects that tenant's vault.
        return tenantId == null
                ? new MainVault(access)
                : new CustomerVault(tenantId, access);
    }

    public void execute() throws Exception {
        LOGGER.info("Processing tenant {}", tenantId);
        var status = false;

        try {
            // Autocommit is off so that all the row updates stay pending until the finally block
            // decides whether to commit or roll back.
            access.setAutoCommit(false);

            // A null query result means the tenant has no data_key row. The early return leaves
            // status false, so the finally block rolls back.
            if (tenantId != null
                    && access.Query("SELECT 1 FROM data_key WHERE data_key.domain_fk = ?", rs-> Boolean.TRUE, tenantId) == null){
                LOGGER.info("Encryption key is not setup for tenant {}", tenantId);
                return;
            }

            // connect to vault
            VaultAccess vaultAccess = createVaultAccess();
            var testValueVaultId = vaultAccess.addNewSecret(TEST_VALUE);

            // grab keys
            List<DataKey> dataKeys = access.QueryForList("SELECT id, key_ciphertext, master_key_name FROM data_key WHERE COALESCE(domain_fk, -1) = COALESCE(?, -1) AND master_key_name != ?",
                rs -> new DataKey(rs.getLong("id"), rs.getString("key_ciphertext"), rs.getString("master_key_name")),
                tenantId, newMasterKey);

            // The rows were selected with COALESCE mapping null to -1, so a null tenantId matches
            // rows whose domain_fk is null.
            for(var dataKey : dataKeys) {
                // encrypt with new key
                var reencryptedKey = VaultProviderImpl.reencryptDataKey(dataKey.getEncryptedKey(), dataKey.getMasterKeyName(), newMasterKey);
                // update
                access.InsertUpdate("UPDATE data_key SET key_ciphertext = ?, master_key_name = ? , update_time = NOW() WHERE id = ?",
                    reencryptedKey, newMasterKey, dataKey.getId());
                LOGGER.info("Re-encrypting data key {}", dataKey.getId());
            }

            // decrypt with new key
            var decryptedValue = vaultAccess.getSecret(testValueVaultId);
            vaultAccess.deleteSecret(testValueVaultId);

            // On a mismatch status stays false, so every update is rolled back.
            if(!TEST_VALUE.equals(decryptedValue)) {
                throw new IllegalStateException("Test value decryption failed!");
            }

            status = true;
        } finally {
            // Dry runs never commit. If commit returns false, the next check also rolls back.
            if (status && !Configuration.isDryRun())
                status = access.commit();
            if (!status || Configuration.isDryRun())
                access.rollback();
            access.setAutoCommit(true);
            access.close();
        }
    }
}
