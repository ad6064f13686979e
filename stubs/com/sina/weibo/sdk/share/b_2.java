// Stand-in for the Weibo SDK's share handler (the Weibo client is a host program, not rebuilt):
// hands the card to the Weibo client; without the client the share fails.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.sina.weibo.sdk.api.WebpageObject;

public class b_2 {
    private Activity activity;
    private a_2 callback;

    public b_2(Activity activity, a_2 callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void a(com.sina.weibo.sdk.api.a_2 message, boolean clientOnly) {
        WebpageObject card = message.c;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.sina.weibo");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, card.d);
        intent.putExtra(Intent.EXTRA_TEXT, card.e + " " + card.a);
        intent.putExtra("thumbData", card.thumbData);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callback.b();
        }
    }
}
