/*
 * Uploads a share's thumbnail and then its media file, one after the other on the calling thread,
 * and reports each stage to a ShareCallback. start() first sends cachePath as a TYPE_NEW upload
 * named thumbnailFileName. Only if that succeeds does it reuse the same FileUploader to send
 * filePath in params.mode as mediaFileName. notifyResult turns each UploadResult into one
 * callback, given the path just uploaded.
 */
package com.zenrinex.sharewx.b;

import java.io.File;

import com.zenrinex.sharewx.a.ShareFileInfo;

public class UploadTask {

    private UploadParams params;
    private FileUploader uploader;
    private ShareCallback listener;

    public static class UploadParams {
        public String filePath;
        public String cachePath;
        public int mode;
        public ShareCallback listener;
        public String thumbnailFileName;
        public String mediaFileName;
    }

    /**
     * Returns null for null params or a missing or empty media file; the thumbnail is not checked
     * here.
     */
    public static UploadTask create(UploadParams params) {
        UploadTask task = null;
        if (params != null) {
            File file = new File(params.filePath);
            if (file.exists() && file.length() > 0) {
                task = new UploadTask();
                task.params = params;
                task.listener = params.listener;
            }
        }
        return task;
    }

    /**
     * Does nothing until start() has created the uploader; afterwards it cancels whichever of the
     * two uploads is running.
     */
    public void cancel() {
        // 这里对cancel 做判断
        if (uploader != null) {
            uploader.cancel();
        }
    }

    public void start() {
        if (listener != null) {
            // onStart is reported with the thumbnail path, not the media path.
            listener.onStart(params.cachePath);
        }
        UploadOptions options = new UploadOptions()
                .setFilePath(params.cachePath)
                .setPartSize(10 * 1024 * 1024)
                .setRetryTimes(5)
                .setMode(ShareFileInfo.TYPE_NEW)
                .setListener(new NoOpUploadListener() {
                    @Override
                    public void onProgress(String filePath, int progress) {
                        if (listener != null) {
                            listener.onProgress(filePath, progress);
                        }
                    }
                })
                .setRemoteFileName(params.thumbnailFileName);
        uploader = FileUploader.create(options);
        UploadResult result = uploader.upload();
        // A failed or cancelled thumbnail upload is reported with cachePath, and the media file is
        // then never sent; a null cachePath fails at once in FileUploader.
        if (options == null || !result.isSuccess()) {
            notifyResult(result, params.cachePath);
        } else {
            if (listener != null) {
                // The thumbnail's onSuccess goes out before the media upload begins.
                listener.onSuccess(params.cachePath);
            }
            options = new UploadOptions()
                    .setFilePath(params.filePath)
                    .setRetryTimes(5)
                    .setMode(params.mode)
                    .setPartSize(6 * 1024 * 1024)
                    .setRemoteFileName(params.mediaFileName)
                    .setListener(new NoOpUploadListener() {
                        @Override
                        public void onProgress(String filePath, int progress) {
                            if (listener != null) {
                                listener.onProgress(filePath, progress);
                            }
                        }
                    });
            // withOptions clears started, so the same uploader, and cancel() with it, carries over
            // to the media upload.
            uploader.withOptions(options);
            result = uploader.upload();
            notifyResult(result, params.filePath);
        }
    }

    protected void notifyResult(UploadResult result, String path) {
        if (listener == null) {
            return;
        }
        // A null result or any code besides success, cancel and exists ends in onFailure.
        if (result == null) {
            listener.onFailure(path);
        } else if (result.isSuccess()) {
            listener.onSuccess(path);
        } else if (result.isCancelled()) {
            listener.onCancel(path);
        } else if (result.isExists()) {
            listener.onExists(path);
        } else {
            listener.onFailure(path);
        }
    }
}
