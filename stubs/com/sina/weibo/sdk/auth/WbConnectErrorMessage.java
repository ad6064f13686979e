// Stand-in for the Weibo SDK (not served): a sign-in error (code and message).
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
    public String code;
    public String message;

    public WbConnectErrorMessage(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
