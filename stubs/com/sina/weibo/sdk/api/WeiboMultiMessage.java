// Stand-in for the Weibo SDK (not served): a share message holding one media object.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
}
