// Stand-in for the Weibo SDK (not served): a request listener (reply text, or an error).
package com.sina.weibo.sdk.net;

public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(com.sina.weibo.sdk.exception.WeiboException error);
}
