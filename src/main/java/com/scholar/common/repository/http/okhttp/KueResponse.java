package com.scholar.common.repository.http.okhttp;

/**
 * One answer of the app's server: the HTTP status and the raw body, which is the server's JSON
 * ({"code": .., "msg": .., "data": ..}). A request that never got an answer has status -1.
 */
public class KueResponse {
    private final int status;
    private final String data;

    public KueResponse(int status, String data) {
        this.status = status;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
