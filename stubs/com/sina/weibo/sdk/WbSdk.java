// Stand-in for the Weibo SDK (not served): SDK set-up; keeps the app's registration for sign-in.
package com.sina.weibo.sdk;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    public static AuthInfo authInfo;

    public static void install(Activity activity, AuthInfo info) {
        authInfo = info;
    }
}
