// Stand-in for the Weibo SDK (not served): keeps the access token in the app's preferences.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class AccessTokenKeeper {
    private static final String PREFS = "weibo_token";

    /** Returns the kept token; an empty, invalid one when none is kept. */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.token = sp.getString("access_token", "");
        token.uid = sp.getString("uid", "");
        token.expiresTime = sp.getLong("expires_in", 0);
        token.bundle.putString("userName", sp.getString("userName", ""));
        return token;
    }

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", token.getToken())
                .putString("uid", token.getUid())
                .putLong("expires_in", token.expiresTime)
                .putString("userName", token.getBundle().getString("userName", ""))
                .apply();
    }

    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
