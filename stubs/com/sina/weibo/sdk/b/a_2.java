// Stand-in for the Weibo SDK (not served): a Weibo request error.
package com.sina.weibo.sdk.b;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
