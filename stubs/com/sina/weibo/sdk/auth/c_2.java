// Stand-in for the Weibo SDK (not served): an access token (token, user id, expiry, extra values).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class c_2 {
    public String token = "";
    public String uid = "";
    public long expiresTime;
    public Bundle bundle = new Bundle();

    /** True while the token is set and not expired. */
    public boolean a() {
        return token != null && token.length() > 0 && expiresTime > System.currentTimeMillis();
    }

    public String b() {
        return uid;
    }

    public String c() {
        return token;
    }

    public Bundle f() {
        return bundle;
    }

    @Override
    public String toString() {
        return "uid: " + uid + ", expires: " + expiresTime;
    }
}
