/*
 * Holds an error message, an exception class name and a detail map, with getters only.
 */
package de.ixnovo.Kai.server.controller;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorResponse {
    private final String message;
    private final String exceptionClassname;
    private final Map<String,String> details;

    public ErrorResponse(String message, String exceptionClassname, Map<String, String> details) {
        this.message = message;
        this.exceptionClassname = exceptionClassname;
        // The details are copied into a LinkedHashMap, which keeps insertion order. A null map
        // becomes empty, and the getter returns an unmodifiable view.
        this.details = new LinkedHashMap<>();
        if (details != null) this.details.putAll(details);
    }

    public String getMessage() {
        return message;
    }

    public String getExceptionClassname() {
        return exceptionClassname;
    }

    public Map<String, String> getDetails() {
        return Collections.unmodifiableMap(details);
    }
}
