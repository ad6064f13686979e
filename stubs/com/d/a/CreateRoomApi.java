// Stand-in for the Weibo live-room service (not served): a small local service kept in the app's
// preferences. This request creates a live room for the signed-in user and answers with its id,
// room_id and push url; the push url is a file on this device (an FLV the stream is written to).
package com.d.a;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class CreateRoomApi {
    static final String ROOMS = "weibo_live_rooms";

    private final Context context;
    private final String appKey;
    private final com.sina.weibo.sdk.auth.Oauth2AccessToken token;
    private final JSONObject room = new JSONObject();
    private Activity activity;

    public CreateRoomApi(Context context, String appKey, com.sina.weibo.sdk.auth.Oauth2AccessToken token) {
        this.context = context;
        this.appKey = appKey;
        this.token = token;
    }

    /** The screen the answer is delivered on (its UI thread). */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public void setWidth(String width) {
        put("width", width);
    }

    public void setHeight(String height) {
        put("height", height);
    }

    public void setBitrate(String bitrate) {
        put("bitrate", bitrate);
    }

    public void setAudio(String audio) {
        put("audio", audio);
    }

    public void setQuality(String quality) {
        put("quality", quality);
    }

    public void setFps(String fps) {
        put("fps", fps);
    }

    public void setWatermark(String watermark) {
        put("watermark", watermark);
    }

    private void put(String key, String value) {
        try {
            room.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Creates the room; the listener gets the room as JSON, or an error, on the activity's UI thread. */
    public void request(final RequestListener listener) {
        if (activity == null) {
            create(listener);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    create(listener);
                }
            });
        }
    }

    private void create(RequestListener listener) {
        if (token == null || !token.isSessionValid() || appKey == null || appKey.isEmpty()) {
            listener.onWeiboException(new com.sina.weibo.sdk.exception.WeiboException("invalid access token"));
            return;
        }
        if (room.optString("title").isEmpty()) {
            listener.onWeiboException(new com.sina.weibo.sdk.exception.WeiboException("title is required"));
            return;
        }
        SharedPreferences rooms = context.getSharedPreferences(ROOMS, Context.MODE_PRIVATE);
        long id = rooms.getLong("next_id", 1);
        String roomId = token.getUid() + "_" + id;
        File url = new File(context.getFilesDir(), "weibo_live/" + roomId + ".flv");
        url.getParentFile().mkdirs();
        try {
            room.put("id", String.valueOf(id));
            room.put("room_id", roomId);
            room.put("url", url.getPath());
            room.put("uid", token.getUid());
            room.put("shared", false);
        } catch (JSONException e) {
            listener.onWeiboException(new com.sina.weibo.sdk.exception.WeiboException(e.toString()));
            return;
        }
        rooms.edit().putLong("next_id", id + 1).putString(String.valueOf(id), room.toString()).commit();
        listener.onComplete(room.toString());
    }
}
