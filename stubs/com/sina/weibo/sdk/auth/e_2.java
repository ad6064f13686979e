// Stand-in for the Weibo SDK (not served): the sign-in listener (success, cancel, failure).
package com.sina.weibo.sdk.auth;

public interface e_2 {
    void a(c_2 token);

    void a();

    void a(f error);
}
