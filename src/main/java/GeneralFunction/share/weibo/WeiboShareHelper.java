/*
 * Shares content to Weibo in two ways. share() passes a webpage card to the Weibo client through
 * the SDK share handler. handleShare() uploads a local file in chunks to a multimedia HTTP
 * endpoint on a background thread. registerSdk must run first, because it creates the SSO and
 * share handlers. On the upload path, handleShare stores pendingRequest and then authorizes, using
 * a stored token or SSO login. uploadTask runs initUpload, which gets a fileToken and chunk length
 * and then calls uploadChunks. Results reach the ShareListener as ShareResult status codes. The
 * volatile cancelled flag and call are shared between the caller's thread and the upload thread.
 */
package GeneralFunction.share.weibo;

import GeneralFunction.Logger;
import GeneralFunction.share.ShareParams;
import GeneralFunction.share.ShareResult;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenrotor.mini.R;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WbShareCallback so that the WbShareHandler built in registerSdk reports share()
 * outcomes back to this instance.
 */
public class WeiboShareHelper extends Activity implements WbShareCallback {
    /**
     * Static, so each new instance overwrites it for all instances. The value "0" makes
     * registerSdk skip setup and makes share() return 6.
     */
    private static String appId = null;
    private static String scope = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
    /**
     * The thumbnail is scaled to exactly this size, so the aspect ratio of the source image is not
     * kept.
     */
    public int thumbWidth = 160;
    public int thumbHeight = 80;
    private int shareMode = 1;
    public WbShareHandler shareHandler = null;
    private Oauth2AccessToken accessToken = null;
    public SsoHandler ssoHandler = null;
    /**
     * fileToken and chunkSize come from the init response. chunkSize is multiplied by 1024 to get
     * the chunk length in bytes.
     */
    private String fileToken = null;
    private int chunkSize = 0;
    /**
     * Written by handleShare and read later by uploadTask, which may start from TokenCallback
     * after SSO login finishes.
     */
    private ShareParams pendingRequest = null;
    /**
     * Volatile because handleShare sets it on the caller's thread while the upload thread reads
     * and resets it.
     */
    private volatile boolean cancelled = false;
    private ShareListener listener = null;
    private Activity activity = null;

    private OkHttpClient httpClient = null;
    /**
     * The chunk request currently running. handleShare may cancel it from another thread, so the
     * field is volatile.
     */
    private volatile Call call = null;

    /**
     * A new thread is created for each run. The task reads pendingRequest when it runs, not when
     * the thread is created.
     */
    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            initUpload(pendingRequest);
        }
    };

    public WeiboShareHelper(Activity activity) {
        // The app id resource is read on every construction and replaces the static value.
        appId = activity.getString(R.string.weibo_app_id);
        this.activity = activity;
        ssoHandler = null;
        accessToken = null;
        shareHandler = null;
        log("WeiboMain APP_ID:" + appId, 0);
    }

    private void log(String message, int flag) {
        Logger.log("WeiboMain", message, flag);
    }

    /**
     * When appId is "0", ssoHandler and shareHandler stay null, so neither sharing path has
     * handlers.
     */
    public void registerSdk(Activity activity) {
        AuthInfo authInfo = null;
        if (!appId.equals("0")) {
            authInfo = new AuthInfo(activity, appId, "https://api.weibo.com/oauth2/default.html", scope);
            WbSdk.install(activity, authInfo);
            ssoHandler = new SsoHandler(activity);
            shareHandler = new WbShareHandler(activity, this);
        }
    }

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on whichever thread reports the result: the upload thread for chunk progress, or the
     * SDK callback thread for auth and share results.
     */
    public void notifyListener(ShareResult result) {
        if (listener != null) {
            listener.onShareUpdate(result);
        }
    }

    /**
     * Returns 6 when the app id is "0" and 0 otherwise. Hands the card (title, description,
     * thumbnail, url) to the Weibo client through the shareHandler that registerSdk creates; its
     * answer reaches the listener through the WbShareCallback methods. p.thumbPath must decode to a bitmap.
     */
    public int share(Context context, ShareParams p) {
        int result = 0;
        if (appId.equals("0")) {
            result = 6;
        } else {
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            WebpageObject mediaObject = new WebpageObject();
            mediaObject.title = p.title;
            mediaObject.description = p.description;
            Bitmap bitmap = BitmapFactory.decodeFile(p.thumbPath);
            // Scales to the fixed thumbWidth x thumbHeight, then recycles the decoded source
            // bitmap.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
            bitmap.recycle();
            mediaObject.setThumbImage(thumbBmp);
            mediaObject.actionUrl = p.url;
            weiboMessage.mediaObject = mediaObject;
            // Passes true when shareMode is 1. The outcome comes back asynchronously through the
            // onWbShare* methods.
            shareHandler.shareMessage(weiboMessage, shareMode == 1);
        }
        return result;
    }

    /**
     * Receives the SSO authorization result. A valid token is saved and the deferred upload
     * starts. An invalid token, cancel or failure all report status 1.
     */
    private class TokenCallback implements WbAuthListener {
        @Override
        public void onSuccess(Oauth2AccessToken token) {
            accessToken = token;
            log("Token:" + token, 0);
            if (accessToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(activity, accessToken);
                log("Token stored", 0);
                // This is the deferred start for the case where handleShare returned 9 because no
                // valid token was stored yet.
                new Thread(uploadTask, "WeiboUploadThread").start();
            } else {
                ShareResult result = new ShareResult();
                result.status = 1;
                notifyListener(result);
            }
        }

        @Override
        public void cancel() {
            ShareResult result = new ShareResult();
            result.status = 1;
            notifyListener(result);
            log("cancel", 0);
        }

        @Override
        public void onFailure(WbConnectErrorMessage error) {
            ShareResult result = new ShareResult();
            result.status = 1;
            notifyListener(result);
            log("onFailure:" + error, 0);
        }
    }

    /**
     * Returns true only when a stored token passes isSessionValid(). Otherwise it requests
     * authorization and the upload starts later from TokenCallback. Needs the ssoHandler set by
     * registerSdk.
     */
    private boolean ensureAuthorized() {
        boolean authorized = false;
        // Reloads the saved token on every call, replacing any token held in memory.
        accessToken = AccessTokenKeeper.readAccessToken(activity);
        if (accessToken == null) {
            ssoHandler.authorize(new TokenCallback());
        } else {
            if (!accessToken.isSessionValid()) {
                ssoHandler.authorize(new TokenCallback());
            } else {
                authorized = true;
            }
        }
        return authorized;
    }

    /**
     * Announces the upload with a POST that carries all parameters in the query string. It reads
     * fileToken and the chunk length from the JSON reply, reports status 7 with progress 0, and
     * then uploads the chunks on this same thread.
     */
    private void initUpload(ShareParams p) {
        String result = null;
        ShareResult sr = new ShareResult();
        // The host can be overridden with the system property weibo.upload.host.
        StringBuilder data = new StringBuilder(System.getProperty("weibo.upload.host", "https://multimedia.api.weibo.com") + "/2/multimedia/open_init.json");
        File file = new File(p.filePath);
        FileInputStream fis = null;
        try {
            // If the file is missing, fis stays null. computeMd5 then catches the failure and
            // returns "", and the length parameter below becomes 0.
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        String desc = "MadvMini360";
        try {
            desc = URLEncoder.encode(p.description, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        log("encodedDescription:" + desc, 0);
        // The whole file is hashed here, and each chunk is hashed separately later as
        // sectioncheck.
        String md5 = computeMd5(fis);
        try {
            if (fis != null) fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Without a token, no request is sent and no status reaches the listener.
        if (accessToken != null) {
            data.append("?access_token").append("=").append(accessToken.getToken());
            data.append("&").append("type").append("=").append("panorama_image");
            data.append("&").append("client").append("=").append("android");
            data.append("&").append("status_visible").append("=").append(0);
            data.append("&").append("length").append("=").append(file.length() + "");
            data.append("&").append("name").append("=").append("test.jpg");
            data.append("&").append("status_text").append("=").append(desc);
            data.append("&").append("status_visible").append("=").append("0");
            data.append("&").append("check").append("=").append(md5);

            // The first argument is null and the request has no body; everything is in the URL.
            result = httpPost(null, data.toString());
            if (result != null) {
                log("WeiboUploadInit Response:" + result, 0);
                try {
                    // The reply must contain both a string fileToken and an int length. If either
                    // is missing, a JSONException is thrown and the status is 5.
                    fileToken = new JSONObject(result).getString("fileToken");
                    chunkSize = new JSONObject(result).getInt("length");
                } catch (JSONException e) {
                    e.printStackTrace();
                    sr.status = 5;
                    notifyListener(sr);
                    return;
                }
                // A reply that parses but has a zero or negative length ends the upload without
                // notifying the listener.
                if (fileToken != null && chunkSize > 0) {
                    sr.status = 7;
                    sr.progress = 0;
                    notifyListener(sr);
                    uploadChunks(p);
                }
            }
            else {
                sr.status = 5;
                notifyListener(sr);
            }
        }
    }

    /**
     * Sends a body-less POST and returns the response lines, each ending in "\n". It returns "0"
     * for an empty body and null on IOException. HttpURLConnection throws that exception from
     * getInputStream for error status codes.
     */
    private String httpPost(String host, String urlStr) {
        String result = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(
                    "User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36");
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "text/json;charset=utf-8");
            // getResponseCode sends the request, so the connection is open before the body is
            // read.
            log("urlConnection status:" + urlConnection.getResponseCode(), 0);
            log("urlConnection getResponseMessage:" + urlConnection.getResponseMessage(), 0);
            InputStream inStream = urlConnection.getInputStream();
            StringBuffer buffer = new StringBuffer();
            if (inStream != null) {
                BufferedReader inReader = new BufferedReader(new InputStreamReader(inStream));
                String line;
                for (; ; ) {
                    line = inReader.readLine();
                    if (line == null) break;
                    buffer.append(line + "\n");
                }
                // Returning "0" for an empty body still fails JSON parsing in initUpload, which
                // then reports status 5.
                result = buffer.length() == 0 ? "0" : buffer.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Splits the file into chunkSize*1024-byte slices and POSTs each one with its byte offset and
     * its own MD5. It reports status 7 with progress after each chunk, status 0 with progress 100
     * after the last, 8 on cancel and 5 on failure.
     */
    private void uploadChunks(ShareParams p) {
        ShareResult result = new ShareResult();
        StringBuilder query = new StringBuilder(System.getProperty("weibo.upload.host", "https://multimedia.api.weibo.com") + "/2/multimedia/open_upload.json");
        query.append("?access_token=").append(accessToken.getToken()).append("&type=").append("panorama_image").append("&filetoken=").append(fileToken).append("&client=").append("android");
        String dataUrl = query.toString();
        // For example, a chunkSize of 512 gives 524288 bytes per chunk.
        int chunkSizeByte = chunkSize * 1024;
        RandomAccessFile randomFile = null;
        int count = 0;
        int size = 0;
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(80L, TimeUnit.SECONDS)
                .build();
        try {
            randomFile = new RandomAccessFile(p.filePath, "r");
            // Rounds up. A 1,200,000-byte file gives 1200000/524288 = 2, and the remainder 151424
            // adds 1, for 3 chunks.
            count = (int) (randomFile.length() / chunkSizeByte) + (randomFile.length() % chunkSizeByte > 0 ? 1 : 0);
            log("ChunkCount" + count, 0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the file cannot be opened or is empty, since a 0-byte file gives count 0.
        // Status 5 is reported.
        if (randomFile == null || count == 0) {
            try {
                if (randomFile != null) randomFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            result.status = 5;
            notifyListener(result);
            cancelled = false;
            return;
        }
        for (int i = 0; i < count; i++) {
            // Checked only between chunks. A chunk already in flight is stopped by handleShare
            // cancelling call, which makes execute throw.
            if (cancelled) {
                log("Weibo Share Cancel", 0);
                result.status = 8;
                notifyListener(result);
                cancelled = false;
                break;
            }
            try {
                // the last chunk carries the remainder of the file
                size = (i == count - 1) ? ((int) randomFile.length()) - (count - 1) * chunkSizeByte : chunkSizeByte;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The chunk's start offset. Chunk 2 of the example starts at 2*524288 = 1048576.
            long offset = i * chunkSizeByte;
            try {
                randomFile.seek(offset);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] data = new byte[size];
            try {
                randomFile.read(data, 0, size);
            } catch (IOException e) {
                e.printStackTrace();
            }
            ByteArrayInputStream byteInput = null;
            query.setLength(0);
            query.append(dataUrl);
            // startloc tells the server where this slice belongs in the file.
            query.append("&startloc=").append(i * chunkSizeByte);
            byteInput = new ByteArrayInputStream(data);
            // The hash covers only this chunk's bytes and consumes byteInput to its end.
            query.append("&sectioncheck=").append(computeMd5(byteInput));
            String url = query.toString();
            Request request = new Request.Builder()
                    .cacheControl(new CacheControl.Builder().noCache().build()).url(url)
                    .post(RequestBody.create(MediaType.parse("image/jpeg"), data, 0,  size))
                    .build();
            try {
                call = httpClient.newCall(request);
                Response response = call.execute();
                // Reading the body consumes and closes it, so it is logged before the status code
                // is checked.
                log("upload url:" + response.body().string(), 0);
                if (!response.isSuccessful()) {
                    throw new IOException("chunk " + i + " refused: " + response.code());
                }
                if (i == count - 1) {
                    result.progress = 100;
                    result.status = 0;
                }
                else {
                    // For the example, i=0 gives round(100*524288/1200000) = 44 and i=1 gives 87.
                    // The last chunk is set to 100 separately.
                    result.progress = Math.round((i + 1) * 100f * chunkSizeByte / randomFile.length());
                    result.status = 7;
                }
                notifyListener(result);
            } catch (IOException e) {
                log("upload file exception", 0);
                try {
                    byteInput.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                // A cancel during execute shows up as an IOException. The flag separates a user
                // cancel (8) from a network or server failure (5).
                if (cancelled) {
                    result.status = 8;
                }
                else {
                    result.status = 5;
                }
                notifyListener(result);
                // Cleared so the next upload does not stop at once.
                cancelled = false;
                break;
            }
            try {
                byteInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            randomFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared so a later cancel request from handleShare does not act on a finished call.
        httpClient = null;
        call = null;
    }

    /**
     * Reads the stream to its end and returns 32 lowercase hex characters. It returns "" on any
     * exception, including a null stream. The stream is not closed here.
     */
    private static String computeMd5(InputStream baseStream) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = baseStream.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            byte[] temp = digest.digest();
            StringBuilder sb = new StringBuilder(32);
            for (byte b : temp) {
                // Get the hex representation of the two quartets
                sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps a 0–15 nibble value to its lowercase hex character.
     */
    private static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Returns 0 when a cancel was requested or the upload thread started. Returns 9 when SSO
     * authorization was launched, and TokenCallback then starts the upload.
     */
    public int handleShare(Context context, ShareParams p) {
        int result = 0;
        // 36866 requests cancellation of a running upload
        if (p.actionCode == 36866) {
            // The flag is set before cancelling the call so that the upload thread's catch block
            // sees it and reports 8 rather than 5.
            cancelled = true;
            if (call != null) {
                call.cancel();
            }
        }
        else {
            // Stored before authorization because the upload may start later from TokenCallback.
            pendingRequest = p;
            // Clears any earlier cancel request so it does not stop this new upload.
            cancelled = false;
            if (ensureAuthorized()) {
                new Thread(uploadTask, "WeiboUploadThread").start();
            }
            else {
                result = 9;
            }
        }
        return result;
    }

    /**
     * Called for share() results: success reports status 0, failure status 5 and cancel status 2.
     */
    @Override
    public void onWbShareSuccess() {
        log("onWbShareSuccess", 3);
        ShareResult result = new ShareResult();
        result.status = 0;
        notifyListener(result);
    }

    @Override
    public void onWbShareFail() {
        log("onWbShareFail", 3);
        ShareResult result = new ShareResult();
        result.status = 5;
        notifyListener(result);
    }

    @Override
    public void onWbShareCancel() {
        log("onWbShareCancel", 3);
        ShareResult result = new ShareResult();
        result.status = 2;
        notifyListener(result);
    }

    /**
     * Receives every status update from both sharing paths, possibly on a background thread.
     */
    public interface ShareListener {
        public void onShareUpdate(ShareResult result);
    }
}
