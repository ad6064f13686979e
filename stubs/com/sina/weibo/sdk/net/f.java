// Stand-in for the Weibo SDK (not served): a request listener (reply text, or an error).
package com.sina.weibo.sdk.net;

public interface f {
    void a(String response);

    void a(com.sina.weibo.sdk.b.a_2 error);
}
