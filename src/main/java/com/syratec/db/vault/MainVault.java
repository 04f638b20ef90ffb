package com.syratec.db.vault;

import com.re.common.ODBCAccess;

/**
 * The vault of the rows without a tenant.
 */
public class MainVault extends VaultAccess {

    public MainVault(ODBCAccess access) {
        super(null, access);
    }
}
