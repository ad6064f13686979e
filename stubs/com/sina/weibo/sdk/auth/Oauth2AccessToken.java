// Stand-in for the Weibo SDK (not served): an access token (token, user id, expiry, extra values).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    public String token = "";
    public String uid = "";
    public long expiresTime;
    public Bundle bundle = new Bundle();

    /** True while the token is set and not expired. */
    public boolean isSessionValid() {
        return token != null && token.length() > 0 && expiresTime > System.currentTimeMillis();
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String toString() {
        return "uid: " + uid + ", expires: " + expiresTime;
    }
}
