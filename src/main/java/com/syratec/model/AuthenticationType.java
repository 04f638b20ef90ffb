/*
 * Maps each authentication kind to a fixed integer code and back, using a lookup table built once
 * when the enum class initializes.
 */
package com.syratec.model;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum AuthenticationType {

    BASIC(1), OAUTH2(2);

    private final int typeCode;
    private static final Map<Integer, AuthenticationType> typeCodesMap;

    static {
        typeCodesMap = Arrays.asList(AuthenticationType.values()).stream()
                .collect(Collectors.toMap(AuthenticationType::getTypeCode, Function.identity()));
    }

    private AuthenticationType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public static AuthenticationType fromTypeCode(int typeCode) {
        // Returns null for a code with no constant, such as 3, so callers must check the result.
        return typeCodesMap.get(typeCode);
    }
}
