/*
 * Maps message severities to the integer codes 1 to 3 and back through a table built once when the
 * enum class initializes.
 */
package com.syratec.model;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum MessageSeverityType {

    INFO(1), WARNING(2), ERROR(3);

    private final int typeCode;
    private static final Map<Integer, MessageSeverityType> typeCodesMap;

    static {
        typeCodesMap = Arrays.asList(MessageSeverityType.values()).stream()
                .collect(Collectors.toMap(MessageSeverityType::getTypeCode, Function.identity()));
    }

    private MessageSeverityType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    /**
     * Returns null for any code outside 1 to 3, such as 0, so callers must handle a missing
     * severity.
     */
    public static MessageSeverityType fromTypeCode(int typeCode) {
        return typeCodesMap.get(typeCode);
    }
}
