/*
 * Lists the client authentication methods and parses stored names case-insensitively.
 */
package com.syratec;

import java.util.Locale;

public enum AuthenticationStrategy {
    BASIC,
    MS_AZURE_CERTIFICATE;

    /**
     * Unknown names throw IllegalArgumentException.
     */
    public static AuthenticationStrategy fromString(String value) {
        return Enum.valueOf(AuthenticationStrategy.class, value.toUpperCase(Locale.US));
    }
}
