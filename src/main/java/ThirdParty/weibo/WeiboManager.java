/*
 * WeiboManager is a singleton that runs Weibo OAuth login and live-room creation and sharing on
 * one background HandlerThread. Callers run init, then post messages whose what code (1 to 5)
 * picks a step, and results come back only through the WeiboCallback passed to init. Two pieces of
 * state are shared across steps. accessToken is reread from AccessTokenKeeper by each isAuthorized
 * call and is handed to the request objects. roomInfo keeps the last created room, its share
 * parameters and the user name, so room sharing (code 4) works only after a room creation (code 3)
 * has stored an id and params.
 */
package ThirdParty.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.d.a.CreateRoomApi;
import com.d.a.ShareRoomApi;
import com.fenrotor.mini.R;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import GeneralFunction.prefs.PrefsProvider;
import common.message.MessageBundle;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class WeiboManager {
    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static WeiboManager instance = null;

    private int stateIdle = 0;
    private int stateAuthorizing = 1;
    private int stateSharing = 2;
    private int stateDone = 3;
    private int stateCurrent = stateIdle;

    /**
     * Passed with the app id and scope into AuthInfo when authorize first builds the SSO handler.
     */
    private final String redirectUrl = "https://api.weibo.com/oauth2/default.html";
    private final String scope = "email,direct_messages_read,direct_messages_write,friendships_groups_read," +
            "friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";

    private HandlerThread handlerThread = null;
    private Handler handler = null;
    private Context context = null;
    private Activity activity = null;
    /**
     * Overwritten by every isAuthorized call, by AuthListener on success and by logout, so it
     * always holds the latest read or write.
     */
    private Oauth2AccessToken accessToken = null;
    private CreateRoomApi shareAction = null;
    /**
     * Built lazily by authorize and reset to null by each AuthListener outcome, so every new
     * attempt after a finished one builds a fresh AuthInfo and calls WbSdk.install again.
     */
    private SsoHandler ssoHandler = null;
    private WeiboCallback callback = null;
    /**
     * Null until init; init replaces it, dropping any room id kept from earlier shares.
     */
    private WeiboRoomInfo roomInfo = null;

    private String appId = null;

    private WeiboManager() {
    }

    /**
     * Writes at error level whenever level is at most 5; the calls here pass 0 and 3, so all of
     * them print.
     */
    private void log(String text, int level) {
        int allowedLevel = 5;
        if (level <= allowedLevel) {
            Log.e("WeiboManager", text);
        }
    }

    /**
     * The synchronized lock ensures that concurrent first calls still produce a single instance.
     */
    public static synchronized WeiboManager getInstance() {
        if (instance == null) {
            instance = new WeiboManager();
        }
        return instance;
    }

    /**
     * Must run before sendMessage or sendMessageDelayed, because it creates the handler. The
     * context must be a UI_ModeMain, since the user-name preferences cast it. Calling init again
     * quits the previous handler thread, starts another and replaces roomInfo.
     */
    public void init(Context context, Activity activity, WeiboCallback callback) {
        this.context = context;
        this.activity = activity;
        this.callback = callback;

        appId = this.activity.getString(R.string.weibo_app_id);
        // Must exist before loadUserName, which stores the saved name into it.
        roomInfo = new WeiboRoomInfo();

        loadUserName();
        initHandlerThread();
    }

    /**
     * The message runs later on the handler thread, not on the caller's thread.
     */
    public void sendMessage(Message message) {
        handler.sendMessage(message);
    }

    /**
     * Builds a message carrying only the what code, which suits codes 1, 2, 4 and 5. Code 3 reads
     * a WeiboShareParams from the message's "weiboParameter" entry, so send it through sendMessage
     * with that payload.
     */
    public void sendMessageDelayed(int msg, long delay) {
        Message message = new Message();
        message.what = msg;
        handler.sendMessageDelayed(message, delay);
    }

    private void initHandlerThread() {
        // quitSafely lets messages already due on the old looper finish, while pending delayed
        // ones are dropped.
        if (handlerThread != null) handlerThread.quitSafely();
        handlerThread = new HandlerThread("weiboManagerHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 1: check auth, 2: authorize, 3: share, 4: send room share, 5: logout
                switch (msg.what) {
                    case 1:
                        callback.onAuthChecked(isAuthorized());
                        break;
                    case 2:
                        authorize();
                        break;
                    case 3:
                        // Any other what code falls through the switch and is ignored.
                        WeiboShareParams shareParams = (WeiboShareParams) new MessageBundle(msg).getObject("weiboParameter").getValue();
                        share(shareParams);
                        break;
                    case 4:
                        sendRoomShare();
                        break;
                    case 5:
                        logout();
                        break;
                }
            }
        };
    }

    public boolean isAuthorized() {
        // Reads the persisted token on every call, so writes by AuthListener and clears by logout
        // are seen at once; the field it sets is what share and sendRoomShare pass to their
        // requests.
        accessToken = AccessTokenKeeper.readAccessToken(activity);
        // The null check runs first so getToken is never called on a missing token, and an empty
        // token string counts as not authorized.
        return accessToken != null && !accessToken.getToken().equals("") && accessToken.isSessionValid();
    }

    public String getUserName() {
        return roomInfo.getUserName();
    }

    private void authorize() {
        if (!isAuthorized()) {
            if (ssoHandler == null) {
                AuthInfo authInfo = new AuthInfo(activity, appId, redirectUrl, scope);
                WbSdk.install(activity, authInfo);
                ssoHandler = new SsoHandler(activity);
            }
            // The result arrives in AuthListener once onActivityResult forwards the SSO activity
            // result.
            ssoHandler.authorize(new AuthListener());
        } else {
            log("Is auth... " + accessToken.getUid(), 0);
            // Reports an empty user name on this path; the stored name stays available through
            // getUserName.
            callback.onAuthSuccess(accessToken, "");
        }
    }

    private void logout() {
        // After this, isAuthorized reads from the cleared keeper, so later shares report not
        // authorized until the user signs in again.
        AccessTokenKeeper.clear(context);
        accessToken = new Oauth2AccessToken();
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The result is ignored when no authorization is in progress, since ssoHandler is null
        // then, and when the request code does not match.
        if (ssoHandler != null && requestCode == 32973) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void share(WeiboShareParams params) {
        // An unauthorized call returns before roomInfo is touched, so any earlier room data is
        // kept.
        if (!isAuthorized()) {
            callback.onNotAuthorized();
        } else {
            // Stored before the request because sendRoomShare later reads the bitrate from these
            // params.
            roomInfo.setShareParams(params);

            shareAction = new CreateRoomApi(context, activity.getString(R.string.weibo_app_id), accessToken);

            shareAction.setActivity(activity);
            shareAction.setTitle(params.getTitle());
            shareAction.setWidth(params.getWidth());
            shareAction.setHeight(params.getHeight());
            shareAction.setBitrate(params.getBitrate());
            shareAction.setAudio(params.getAudioEnabled());
            shareAction.setQuality(params.getQuality());
            shareAction.setFps(params.getFps());
            shareAction.setWatermark(params.getWatermark());
            shareAction.request(new RequestListener() {
                @Override
                public void onComplete(String response) {
                    if (parseRoomInfo(response)) {
                        callback.onRoomInfoReady(roomInfo.getId(), roomInfo.getRoomId(), roomInfo.getUrl());
                    } else {
                        // A response that is not valid JSON is reported through onNotAuthorized,
                        // the same way as a request exception.
                        callback.onNotAuthorized();
                    }
                }

                @Override
                public void onWeiboException(WeiboException error) {
                    callback.onNotAuthorized();
                }
            });
        }
    }

    private void sendRoomShare() {
        if (!isAuthorized()) {
            callback.onShareResult(false);
        } else if (roomInfo.getId() == null) {
            callback.onShareResult(false);
        } else {
            ShareRoomApi api = new ShareRoomApi(context, activity.getString(R.string.weibo_app_id), accessToken);
            // 设置直播房间id
            api.setId(roomInfo.getId());

            // 设置分享码率
            api.setBitrate(roomInfo.getShareParams().getBitrate());
            api.setShare("1");
            // 发起分享请求
            api.request(new RequestListener() {
                @Override
                public void onComplete(String response) {
                    // Any completed response counts as success, because its body is not inspected.
                    callback.onShareResult(true);
                }

                @Override
                public void onWeiboException(WeiboException error) {
                    callback.onShareResult(false);
                }
            });
        }
    }

    /**
     * optString returns an empty string for absent keys, so only unparsable JSON gives false. For
     * example, "{}" sets id, room id and url to "" and returns true.
     */
    private boolean parseRoomInfo(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            roomInfo.setId(jsonObject.optString("id"));
            roomInfo.setRoomId(jsonObject.optString("room_id"));
            roomInfo.setUrl(jsonObject.optString("url"));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void saveUserName() {
        log("saveWeiboUserName", 3);
        // getInstance() returns this same object, so the saved value is roomInfo's user name;
        // apply writes in the background.
        PrefsProvider.getEditor((UI_ModeMain) context)
                .putString("weiboUserName", getInstance().getUserName()).apply();
    }

    private void loadUserName() {
        log("loadWeiboUserName", 3);
        // Null when nothing has been saved yet.
        roomInfo.setUserName(PrefsProvider.getPreferences((UI_ModeMain) context)
                .getString("weiboUserName", null));
    }

    /**
     * response listener
     */
    private class AuthListener implements WbAuthListener {
        @Override
        public void onSuccess(Oauth2AccessToken token) {
            // Only this path stores the token (kept for isAuthorized, which reads it back) and
            // persists the user name, taken from the token's "userName" entry.
            if (token.isSessionValid() && !token.getToken().equals("")) {
                accessToken = token;
                AccessTokenKeeper.writeAccessToken(context, token);
                callback.onAuthSuccess(accessToken,
                        accessToken.getBundle().getString("userName"));
                log("User name: " + accessToken.getBundle().getString("userName"), 0);
                roomInfo.setUserName(accessToken.getBundle().getString("userName"));
                saveUserName();
            } else
                callback.onAuthFailed();

            // Cleared after both outcomes so the next authorize starts with a new SSO handler.
            ssoHandler = null;
        }

        @Override
        public void cancel() {
            callback.onAuthCancel();
            ssoHandler = null;
        }

        @Override
        public void onFailure(WbConnectErrorMessage exception) {
            callback.onAuthFailed();
            ssoHandler = null;
        }
    }
}
