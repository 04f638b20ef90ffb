/*
 * Converts the model objects to and from indented JSON files through one shared Jackson mapper.
 * Null and empty values are left out, Instant values are written as ISO-8601 text through the Java
 * time module, and reading fails on any property that the target type does not declare.
 */
package com.syratec;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Externalization {

    private static final Logger LOGGER = LoggerFactory.getLogger(Externalization.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(SerializationFeature.INDENT_OUTPUT, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
            .registerModule(new JavaTimeModule());

    /**
     * FileOutputStream truncates an existing file, and the log shows the canonical path that was
     * written.
     */
    public static void serialize(Object value, String filePath) throws IOException {
        var file = new File(filePath).getCanonicalFile();
        try (var stream = new FileOutputStream(file)) {
            OBJECT_MAPPER.writer().writeValue(stream, value);
        }
        LOGGER.info("Saved to: {}", file);
    }

    /**
     * Parse errors, including unknown properties, surface as IOException subclasses from Jackson.
     */
    public static <T> T deserialize(Class<T> type, String filePath) throws IOException {
        return OBJECT_MAPPER.reader(type).readValue(new File(filePath));
    }
}
