// Stand-in for the Weibo SDK (not served): a web-page card (url a, title d, description e, thumbnail).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WebpageObject {
    public String a;
    public String d;
    public String e;
    public byte[] thumbData;

    public void a(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}
