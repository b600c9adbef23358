package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.auth.LineLoginApi;

/** Stand-in for the LINE API client builder: its client's logout ends the kept login. */
public class LineApiClientBuilder {

    /**
     * Both arguments go unused here, unlike in the LINE SDK.
     */
    public LineApiClientBuilder(Context context, String channelId) {
    }

    public LineApiClient build() {
        return new LineApiClient() {
            @Override
            public LineApiResponse<?> logout() {
                LineLoginApi.clearCredential();
                return LineApiResponse.createAsSuccess(null);
            }
        };
    }
}
