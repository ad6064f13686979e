// Stand-in for the Weibo SDK (not served): a Weibo request error.
package com.sina.weibo.sdk.exception;

public class WeiboException extends Exception {
    public WeiboException(String message) {
        super(message);
    }
}
