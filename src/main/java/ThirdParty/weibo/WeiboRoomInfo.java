/*
 * WeiboRoomInfo is a mutable holder for the room WeiboManager created last, keeping the id, room
 * id and url parsed from the creation response. It also holds the share parameters used for that
 * room and the user name read from or written to preferences. Every field starts null until set.
 */
package ThirdParty.weibo;

public class WeiboRoomInfo {

    private WeiboShareParams shareParams;

    private String id = null;
    private String roomId = null;
    private String url = null;
    private String userName = null;

    public WeiboShareParams getShareParams() {
        return shareParams;
    }

    public void setShareParams(WeiboShareParams shareParams) {
        this.shareParams = shareParams;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
