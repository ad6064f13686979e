// Stand-in for the Weibo live-room service (not served), see CreateRoomApi: this request shares a room the
// signed-in user created, marking it shared with the bitrate asked for, and answers with the room.
package com.d.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareRoomApi {
    private final Context context;
    private final String appKey;
    private final com.sina.weibo.sdk.auth.Oauth2AccessToken token;
    private String id;
    private String bitrate;
    private String share;

    public ShareRoomApi(Context context, String appKey, com.sina.weibo.sdk.auth.Oauth2AccessToken token) {
        this.context = context;
        this.appKey = appKey;
        this.token = token;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public void request(RequestListener listener) {
        if (token == null || !token.isSessionValid() || appKey == null || appKey.isEmpty()) {
            listener.onWeiboException(new com.sina.weibo.sdk.exception.WeiboException("invalid access token"));
            return;
        }
        SharedPreferences rooms = context.getSharedPreferences(CreateRoomApi.ROOMS, Context.MODE_PRIVATE);
        String stored = id == null ? null : rooms.getString(id, null);
        try {
            JSONObject room = stored == null ? null : new JSONObject(stored);
            if (room == null || !token.getUid().equals(room.optString("uid"))) {
                listener.onWeiboException(new com.sina.weibo.sdk.exception.WeiboException("no such room: " + id));
                return;
            }
            room.put("bitrate", bitrate);
            room.put("shared", "1".equals(share));
            rooms.edit().putString(id, room.toString()).commit();
            listener.onComplete(room.toString());
        } catch (JSONException e) {
            listener.onWeiboException(new com.sina.weibo.sdk.exception.WeiboException(e.toString()));
        }
    }
}
