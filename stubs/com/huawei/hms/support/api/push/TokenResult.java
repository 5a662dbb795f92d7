// Stand-in for Huawei HMS's TokenResult: the status of a token request (the token itself comes by
// broadcast, as HMS sends it).
package com.huawei.hms.support.api.push;

public class TokenResult {

    private final int statusCode;

    public TokenResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
