package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;

/** Stand-in for the LINE API client: logout. */
public interface LineApiClient {
    LineApiResponse<?> logout();
}
