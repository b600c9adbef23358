package com.facebook;

/** Stand-in for a Facebook Graph API response: which request it answers. */
public class GraphResponse {

    private final String request;

    GraphResponse(String request) {
        this.request = request;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + request + "}";
    }
}
