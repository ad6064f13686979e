/*
 * Plain data holder for one shared file: local path, thumbnail path, type, size and, once the
 * server replies, the share link.
 */
package com.zenrinex.sharewx.a;

public class ShareFileInfo {

    public static int TYPE_NEW = 0;
    public static int TYPE_CACHED = 1;

    /** 文件路径 */
    public String filePath;
    /** 缩略图路径 */
    public String cachePath;

    /** 主体类型 */
    public int type;

    /** 本地文件大小 */
    public long fileSize;
    public long duration;

    /** 分享链接 */
    public String shareUrl;
    public int height;

    public int width;

}
