// Stand-in for the Weibo SDK (not served): the app's registration (key, redirect URL, scope).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public Context context;
    public String appKey;
    public String redirectUrl;
    public String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.context = context;
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
