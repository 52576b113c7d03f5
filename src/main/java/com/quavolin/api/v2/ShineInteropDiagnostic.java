/*
 * Diagnostic message tied to an owner and a source, with a severity level.
 */
package com.quavolin.api.v2;

public record ShineInteropDiagnostic(Severity severity, String ownerId, String source, String message) {
    public enum Severity {
        INFO,
        WARNING,
        ERROR
    }

    public ShineInteropDiagnostic {
        // A null severity becomes INFO and null strings become empty, so reports can print every
        // field directly.
        severity = severity == null ? Severity.INFO : severity;
        ownerId = ownerId == null ? "" : ownerId;
        source = source == null ? "" : source;
        message = message == null ? "" : message;
    }
}
