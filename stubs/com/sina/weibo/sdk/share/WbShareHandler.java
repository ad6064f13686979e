// Stand-in for the Weibo SDK's share handler (the Weibo client is a host program, not rebuilt):
// hands the card to the Weibo client; without the client the share fails.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private Activity activity;
    private WbShareCallback callback;

    public WbShareHandler(Activity activity, WbShareCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        WebpageObject card = message.mediaObject;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.sina.weibo");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, card.title);
        intent.putExtra(Intent.EXTRA_TEXT, card.description + " " + card.actionUrl);
        intent.putExtra("thumbData", card.thumbData);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callback.onWbShareFail();
        }
    }
}
