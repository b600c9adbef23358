package com.linecorp.linesdk;

/** Stand-in for a LINE API response: what the call gave back. */
public class LineApiResponse<R> {

    private final R data;

    private LineApiResponse(R data) {
        this.data = data;
    }

    public static <T> LineApiResponse<T> createAsSuccess(T data) {
        return new LineApiResponse<T>(data);
    }

    @Override
    public String toString() {
        return "LineApiResponse{success, data=" + data + "}";
    }
}
