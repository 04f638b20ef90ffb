/*
 * Maps mail protocols to integer codes and back through a table filled once at class
 * initialization. The codes must stay unique, or toMap throws and the class fails to initialize.
 */
package com.syratec.model;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum MailProtocolType {

    /**
     * SMTP uses -1 and the codes are not contiguous, so fromTypeCode returns null for codes such
     * as 0, 5 or 7.
     */
    SMTP(-1), IMAP(1), POP3(2), IMAPS(3), POP3S(4), EXCHANGE(8);

    private final int typeCode;
    private static final Map<Integer, MailProtocolType> typeCodesMap;

    static {
        typeCodesMap = Arrays.asList(MailProtocolType.values()).stream()
                .collect(Collectors.toMap(MailProtocolType::getTypeCode, Function.identity()));
    }

    private MailProtocolType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public static MailProtocolType fromTypeCode(int typeCode) {
        return typeCodesMap.get(typeCode);
    }
}
