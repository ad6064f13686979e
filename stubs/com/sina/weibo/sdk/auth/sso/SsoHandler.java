// Stand-in for the Weibo SDK's sign-in (a service that can't be had): authorizing the registered
// app key issues this device a token valid for one day, at once, with no Weibo client involved.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

import java.util.UUID;

public class SsoHandler {
    private Activity activity;
    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(WbAuthListener listener) {
        this.listener = listener;
        if (WbSdk.authInfo == null) {
            listener.onFailure(new WbConnectErrorMessage("not_installed", "sdk not installed"));
            return;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.token = UUID.randomUUID().toString().replace("-", "");
        token.uid = String.valueOf(Math.abs(WbSdk.authInfo.appKey.hashCode()));
        token.expiresTime = System.currentTimeMillis() + 24L * 3600 * 1000;
        token.getBundle().putString("userName", "user" + token.uid);
        listener.onSuccess(token);
    }

    /** The sign-in answer arrives under request code 32973; a cancelled one reports cancel. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode == 32973 && resultCode == Activity.RESULT_CANCELED && listener != null) {
            listener.cancel();
        }
    }
}
