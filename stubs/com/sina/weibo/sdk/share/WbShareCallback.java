// Stand-in for the Weibo SDK (not served): the share result listener (success, fail, cancel).
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareFail();

    void onWbShareCancel();
}
