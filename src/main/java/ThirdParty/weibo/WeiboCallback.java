/*
 * Callbacks through which WeiboManager reports authorization, room-creation and room-sharing
 * outcomes, called from its handler thread or from the SDK listeners.
 */
package ThirdParty.weibo;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public interface WeiboCallback {
    void onAuthSuccess(Oauth2AccessToken accessToken, String userName);

    void onAuthCancel();

    void onAuthFailed();

    /*api must be used after auth*/
    void onRoomInfoReady(String id, String roomId, String url);

    void onShareResult(boolean result);

    void onAuthChecked(boolean result);

    void onNotAuthorized();

}
