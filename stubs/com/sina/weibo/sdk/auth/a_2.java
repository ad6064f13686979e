// Stand-in for the Weibo SDK (not served): keeps the access token in the app's preferences.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class a_2 {
    private static final String PREFS = "weibo_token";

    /** Returns the kept token; an empty, invalid one when none is kept. */
    public static c_2 a(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        c_2 token = new c_2();
        token.token = sp.getString("access_token", "");
        token.uid = sp.getString("uid", "");
        token.expiresTime = sp.getLong("expires_in", 0);
        token.bundle.putString("userName", sp.getString("userName", ""));
        return token;
    }

    public static void a(Context context, c_2 token) {
        if (context == null || token == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", token.c())
                .putString("uid", token.b())
                .putLong("expires_in", token.expiresTime)
                .putString("userName", token.f().getString("userName", ""))
                .apply();
    }

    public static void b(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
