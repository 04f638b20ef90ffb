package com.syratec.db.vault;

import com.re.common.ODBCAccess;

/**
 * The vault of one tenant.
 */
public class CustomerVault extends VaultAccess {

    public CustomerVault(Long tenantId, ODBCAccess access) {
        super(tenantId, access);
    }
}
