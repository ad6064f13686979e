/*
 * Connects the gallery to two separate ways of sharing. attach must run first: it builds the Weibo
 * helper, registers its SDK and installs a listener. That listener copies each progress update and
 * posts it to the main looper, where the current callback, if any, receives it. sendRequest passes
 * the parameters straight to the helper, and onActivityResult forwards the sign-in answer to its
 * handler. share does not use the Weibo path: it builds a send intent from the content URIs and
 * opens the system chooser.
 */
package GeneralFunction.share;

import GeneralFunction.Logger;
import GeneralFunction.share.weibo.WeiboShareHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The gallery's share entry: sendRequest drives the Weibo upload, share hands the files to other
 * apps through the system chooser (request code 1). Weibo results reach the callback on the main
 * thread.
 */
public class ShareHelper {
    private WeiboShareHelper weibo = null;
    private ShareCallback callback = null;
    /**
     * Bound to the main looper at construction, so the helper can be created on any thread and
     * callbacks still arrive on the main one.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ShareCallback {
        void onShareResult(ShareResult result);
    }

    public void attach(Activity activity) {
        weibo = new WeiboShareHelper(activity);
        weibo.registerSdk(activity);
        weibo.setListener(new WeiboShareHelper.ShareListener() {
            @Override
            public void onShareUpdate(ShareResult update) {
                // WeiboShareHelper reuses one result while it uploads, so the values are copied
                final ShareResult result = new ShareResult();
                result.status = update.status;
                result.progress = update.progress;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is read when the post runs, not when the update arrives, so
                        // results posted after setCallback(null) are dropped.
                        if (callback != null) {
                            callback.onShareResult(result);
                        }
                    }
                });
            }
        });
    }

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    /**
     * Hands the Weibo sign-in's answer back to its handler.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Context context) {
        // Does nothing before attach, or before the Weibo helper has created its sign-in handler.
        if (weibo != null && weibo.ssoHandler != null) {
            weibo.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Starts (36865) or cancels (36866) the Weibo upload of p.filePath with p.description.
     * Returns WeiboShareHelper's code: 0 started, 9 waiting for sign-in.
     */
    public int sendRequest(ShareParams p, Activity activity) {
        // weibo stays null until attach runs; before that, this call throws NullPointerException.
        return weibo.handleShare(activity, p);
    }

    /**
     * Offers the files' content URIs to other apps through the system chooser.
     */
    public void share(ShareParams p, Activity activity) {
        ArrayList<Uri> streams = new ArrayList<>();
        // Either list may be null. The main URIs come first, then the extra ones.
        if (p.uris != null) {
            streams.addAll(p.uris);
        }
        if (p.extraUris != null) {
            streams.addAll(p.extraUris);
        }
        Intent intent = new Intent();
        // One file or none uses ACTION_SEND; with no files, EXTRA_STREAM is put as null.
        if (streams.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, streams.isEmpty() ? null : streams.get(0));
        }
        intent.setType(p.dataType == 4098 ? "video/*" : "image/*");
        // Lets the chosen app open the content URIs without holding a storage permission of its
        // own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Logger.log("ShareHelper", "share action " + p.action + " files " + streams.size(), 3);
        activity.startActivityForResult(Intent.createChooser(intent, null), 1);
    }
}
