/*
 * WeiboShareParams holds the settings for a live room creation request. Every value is a string,
 * and WeiboManager.share copies them one by one onto the room-creation API. The bitrate is read
 * again later when WeiboManager shares the room. The constructor sets defaults for width, height,
 * audio, fps and watermark. Title and bitrate stay null unless a caller sets them.
 */
package ThirdParty.weibo;

import android.support.annotation.NonNull;

public class WeiboShareParams {

    /**
     * 直播间的标题
     */
    private String title;

    /**
     * 分享的宽度
     */
    private String width;

    /**
     * 分享的高度
     */
    private String height;

    /**
     * 分享的码率
     */
    private String bitrate;

    /**
     * 是否录入音频
     */
    private String audioEnabled;

    /**
     * 视频质量参数
     */
    private String quality;

    /**
     * 分享的视频的帧数
     */
    private String fps;

    /**
     * 是否需要添加微博水印
     */
    private String watermark;

    /**
     * 直播设备的名称
     */
    private String deviceName;

    /**
     * Defaults are width "640", height "1280", audio "0", fps "1" and watermark "1". Callers can
     * override any of them through the setters before posting the params to WeiboManager.
     */
    public WeiboShareParams() {
        this.setWidth("640");
        this.setHeight("1280");
        this.setAudioEnabled("0");
        this.setFps("1");
        this.setWatermark("1");
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(@NonNull String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(@NonNull String height) {
        this.height = height;
    }

    public String getBitrate() {
        return bitrate;
    }

    /**
     * The value is sent twice, first with room creation and then with the share request.
     */
    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(String audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public String getQuality() {
        return quality;
    }

    public String getFps() {
        return fps;
    }

    public void setFps(String fps) {
        this.fps = fps;
    }

    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
