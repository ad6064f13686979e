/*
 * Shares a local file to a WeChat chat or timeline by uploading the file and its thumbnail, then
 * sending a webpage message that points at the server's share URL. init stores the app context,
 * app id and cache folder and creates the single instance that the static share methods use.
 * startUpload checks the path on the caller's thread. On an AsyncTask pool thread it then builds a
 * ShareFileInfo, asks ShareApi for remote file names and runs an UploadTask synchronously. Upload
 * events are re-posted to the main thread through mainHandler. When the media upload succeeds and
 * is reported, the WeChat request is built and sent there.
 */
package com.zenrinex.sharewx;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zenrinex.sharewx.a.ShareFileInfo;
import com.zenrinex.sharewx.a.UploadResponse;
import com.zenrinex.sharewx.b.ShareCallback;
import com.zenrinex.sharewx.b.UploadTask;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

public class WxShareHelper {

    /**
     * Only the most recently started task is kept, so cancel() reaches that one alone; each
     * startUpload that gets a server response overwrites it from a pool thread.
     */
    private static UploadTask currentTask = null;

    public static String appId;
    static String cacheDir;
    public static Context appContext;

    private static WxShareHelper instance;
    private IWXAPI wxApi;

    private ShareCallback listener;
    /**
     * Bound to the main looper, so every caller callback and the WeChat send run on the UI thread,
     * whichever thread raised the event.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private WxShareHelper() {}

    /**
     * Must run before any share call, because shareToSession and shareToTimeline dereference
     * instance. The app id and the cache folder (where thumbnails are written) are overwritten on
     * every call, but the instance is created only once. The application context is kept rather
     * than the caller's context.
     */
    public static void init(Context context, String cacheDir, String appId) {
        appContext = context.getApplicationContext();
        WxShareHelper.appId = appId;
        WxShareHelper.cacheDir = cacheDir;
        if (instance == null) {
            instance = new WxShareHelper();
        }
    }

    /**
     * Creates and registers the WeChat API object on first use only, with the app id current at
     * that moment; a later init with another id does not rebuild it. Called only from a
     * main-thread runnable, just before sending.
     */
    private void ensureApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(appContext, appId, true);
            wxApi.registerApp(appId);
        }
    }

    /**
     * Returns once the background work is queued, and all results arrive later through callback on
     * the main thread. shareToTimeline differs only by passing false, which later selects the
     * timeline scene.
     */
    public static void shareToSession(String filePath, int type, String title, String description, ShareCallback callback) {
        instance.startUpload(filePath, type, title, description, true, callback);
    }

    public static void shareToTimeline(String filePath, int type, String title, String description, ShareCallback callback) {
        instance.startUpload(filePath, type, title, description, false, callback);
    }

    /**
     * Delegates to the latest UploadTask; if none exists yet, or its uploader has not been
     * created, nothing is stopped.
     */
    public static void cancel() {
        Log.i("WxShare", "cancel:" + currentTask);
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    private void startUpload(final String filePath, final int type, final String title, final String description, final boolean toSession, final ShareCallback callback) {
        // A null path, a missing file or an unreadable file falls through to the
        // IllegalArgumentException at the end, thrown on the caller's thread before any background
        // work starts.
        if (filePath != null) {
            final File file = new File(filePath);
            if (file.exists() && file.canRead()) {
                // listener is one field for every upload this instance runs, so clearing it drops
                // events that earlier uploads still post until this call's callback is assigned
                // below; after that, their events reach the new callback.
                listener = null;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        ShareFileInfo info;
                        // TYPE_CACHED lets ShareUtils.probeMedia fill in the info. Any other type
                        // builds it here from the file and tries to make a thumbnail, leaving
                        // cachePath null when none is produced or it is empty.
                        if (type == ShareFileInfo.TYPE_CACHED) {
                            info = ShareUtils.probeMedia(file.getAbsolutePath());
                        } else {
                            info = new ShareFileInfo();
                            info.filePath = file.getAbsolutePath();
                            info.type = type;
                            info.fileSize = file.length();
                            File thumb = ShareUtils.createThumbnail(info.filePath);
                            if (thumb != null && thumb.exists() && thumb.length() > 0) {
                                info.cachePath = thumb.getAbsolutePath();
                            }
                        }

                        // 请求上传任务信息
                        final UploadResponse response = ShareApi.requestFileName(info);
                        // A null response ends the share with the caller's onFailure.
                        if (response != null) {
                            // The server's shareUrl becomes the webpage link of the WeChat
                            // message; mediaFileName and thumbnailFileName name the remote objects
                            // that UploadTask writes.
                            info.shareUrl = response.shareUrl;
                            UploadTask.UploadParams params = new UploadTask.UploadParams();
                            // mode applies only to the media upload, because UploadTask sends the
                            // thumbnail as TYPE_NEW. filePath must stay the caller's string, since
                            // onSuccess recognises the media upload by comparing the reported path
                            // with it.
                            params.mode = type;
                            params.filePath = filePath;
                            params.cachePath = info.cachePath;
                            params.mediaFileName = response.mediaFileName;
                            params.thumbnailFileName = response.thumbnailFileName;
                            final ShareFileInfo capturedInfo = info;
                            // UploadTask calls this wrapper on the pool thread. Each method
                            // re-posts the event to the main thread and forwards it to the
                            // listener field as it stands when the runnable runs, not to callback
                            // directly.
                            params.listener = new ShareCallback() {
                                @Override
                                public void onStart(final String path) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onStart(path);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(final String path, final int progress) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onProgress(path, progress);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(final String path) {
                                    // UploadTask reports the thumbnail with cachePath and the
                                    // media file with params.filePath, so only the second success
                                    // matches; a thumbnail success just forwards onSuccess.
                                    final boolean isMedia = filePath.equals(path);
                                    // This still runs on the upload thread, where it tells the
                                    // server the media upload finished. If that report fails the
                                    // event becomes onFailure, so the caller gets no onSuccess and
                                    // no WeChat request is sent.
                                    if (isMedia && !ShareApi.reportUploaded(response.fileName, capturedInfo.type).isSuccess()) {
                                        onFailure(path);
                                        return;
                                    }
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onSuccess(path);
                                            }
                                            // The caller hears onSuccess before the request is
                                            // sent, and the send result is only logged.
                                            if (isMedia) {
                                                ensureApi();
                                                if (wxApi.isWXAppInstalled()) {
                                                    Req req = buildRequest(capturedInfo, title, description);
                                                    // toSession selects WXSceneSession for
                                                    // shareToSession and WXSceneTimeline for
                                                    // shareToTimeline.
                                                    req.scene = toSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                                                    Log.i("WxShare", "WeixinAPI sendReq S");
                                                    Log.i("WxShare", "WeixinAPI sendReq E: " + wxApi.sendReq(req));
                                                } else {
                                                    // Without WeChat installed, a long toast asks the
                                                    // user to install it and nothing is sent; the caller
                                                    // has already received onSuccess and gets no further
                                                    // event.
                                                    Toast.makeText(appContext, "请先安装微信", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onExists(final String path) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onExists(path);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(final String path) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onFailure(path);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onCancel(final String path) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onCancel(path);
                                            }
                                        }
                                    });
                                }
                            };
                            // Assigned just before start, after the wrapper is ready, so every
                            // event this task posts finds this callback.
                            listener = callback;
                            currentTask = UploadTask.create(params);
                            // start() runs both uploads synchronously on this pool thread, so
                            // doInBackground returns only after they finish, fail or are
                            // cancelled.
                            currentTask.start();
                        } else {
                            // Without a response, no wrapper exists and listener was cleared, so
                            // the caller's callback is used directly with the original filePath.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFailure(filePath);
                                    }
                                }
                            });
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }
        throw new IllegalArgumentException("file not exist or can not read");
    }

    /**
     * Builds a webpage message for file.shareUrl with a JPEG thumbnail made from
     * file.cachePath. The transaction id is the current time in milliseconds, so two
     * requests built in the same millisecond share an id.
     */
    private Req buildRequest(ShareFileInfo file, String title, String description) {
        Req req = new Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        final WXWebpageObject object = new WXWebpageObject();
        object.webpageUrl = file.shareUrl;
        WXMediaMessage msg = new WXMediaMessage(object);
        msg.title = title;
        msg.description = description;
        msg.thumbData = ShareUtils.compressJpeg(file.cachePath, 256, 32 * 1024);
        req.message = msg;
        return req;
    }
}
