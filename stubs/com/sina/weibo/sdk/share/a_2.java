// Stand-in for the Weibo SDK (not served): the share result listener (success, fail, cancel).
package com.sina.weibo.sdk.share;

public interface a_2 {
    void a();

    void b();

    void c();
}
