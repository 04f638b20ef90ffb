package com.syratec.crypto.customer.vault;

/**
 * A secret or key could not be stored in, or read from, a vault.
 */
public class VaultException extends Exception {

    public VaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
