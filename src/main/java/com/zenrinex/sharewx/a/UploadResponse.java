/*
 * Holds the server's reply to a file-name request, copying each known key of the JSON object into
 * a public field.
 */
package com.zenrinex.sharewx.a;

import org.json.JSONObject;

public class UploadResponse {

    public int resultCode;
    public String fileName;
    public String region;
    public String mediaFileName;
    public String thumbnailFileName;
    public String bucket;
    public String url;
    public String macKey;
    public String accessToken;

    /**
     * 分享缩略图
     */
    public String thumbnail;
    public String shareUrl;

    /**
     * A null result leaves every field at its default of 0 or null. For a non-null result,
     * org.json's opt methods give 0 or an empty string for missing keys, so no lookup throws.
     */
    public UploadResponse(JSONObject result) {
        if (result != null) {
            resultCode = result.optInt("rval");
            fileName = result.optString("filename");
            region = result.optString("region");
            mediaFileName = result.optString("filename_media");
            thumbnailFileName = result.optString("filename_thumbnail");
            bucket = result.optString("bucket");
            url = result.optString("url");
            macKey = result.optString("mac_key");
            accessToken = result.optString("access_token");
            thumbnail = result.optString("thumbnail");
            shareUrl = result.optString("shareurl");
        }
    }
}
