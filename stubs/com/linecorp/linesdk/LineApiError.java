package com.linecorp.linesdk;

/** Stand-in for a LINE API error: its message. */
public class LineApiError {

    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + message + "'}";
    }
}
