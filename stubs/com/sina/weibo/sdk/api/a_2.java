// Stand-in for the Weibo SDK (not served): a share message holding one media object (c).
package com.sina.weibo.sdk.api;

public class a_2 {
    public WebpageObject c;
}
