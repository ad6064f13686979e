// Stand-in for the Weibo SDK's sign-in (a service that can't be had): authorizing the registered
// app key issues this device a token valid for one day, at once, with no Weibo client involved.
package com.sina.weibo.sdk.auth.a;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.c_2;
import com.sina.weibo.sdk.auth.e_2;
import com.sina.weibo.sdk.auth.f;

import java.util.UUID;

public class a_2 {
    private Activity activity;
    private e_2 listener;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    public void a(e_2 listener) {
        this.listener = listener;
        if (com.sina.weibo.sdk.b_2.authInfo == null) {
            listener.a(new f("not_installed", "sdk not installed"));
            return;
        }
        c_2 token = new c_2();
        token.token = UUID.randomUUID().toString().replace("-", "");
        token.uid = String.valueOf(Math.abs(com.sina.weibo.sdk.b_2.authInfo.appKey.hashCode()));
        token.expiresTime = System.currentTimeMillis() + 24L * 3600 * 1000;
        token.f().putString("userName", "user" + token.uid);
        listener.a(token);
    }

    /** The sign-in answer arrives under request code 32973; a cancelled one reports cancel. */
    public void a(int requestCode, int resultCode, Intent data) {
        if (requestCode == 32973 && resultCode == Activity.RESULT_CANCELED && listener != null) {
            listener.a();
        }
    }
}
