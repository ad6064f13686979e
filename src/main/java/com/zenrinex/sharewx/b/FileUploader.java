/*
 * Uploads one local file to presigned URLs, either as a single request or as numbered parts
 * followed by a completion call. upload() opens the file and fills a fresh UploadContext. It lets
 * UploadOptions compute the part layout and fetch the URLs, then runs the single or multipart path
 * synchronously and returns an UploadResult. Cancelling sets a flag on the context that part
 * writers and these loops check, and every failure goes through fail(), which also tells the
 * options' listener.
 */
package com.zenrinex.sharewx.b;

import android.util.Log;

import com.zenrinex.sharewx.ApiResponse;
import com.zenrinex.sharewx.ShareApi;
import com.zenrinex.sharewx.ShareUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {

    protected boolean started;
    private boolean cancelled;
    protected UploadOptions options;
    protected UploadContext context;

    public FileUploader(UploadOptions options) {
        if (options == null) {
            throw new RuntimeException("param can not be null !!");
        }
        this.options = options;
    }

    /**
     * Stops a second upload() on the same run; only withOptions clears started.
     */
    protected void checkNotStarted() {
        if (started) {
            throw new RuntimeException("already begin !!");
        }
    }

    /**
     * 创建

     * @param options 上传的配置参数
     * @return Uploader
     */
    public static FileUploader create(UploadOptions options) {
        return new FileUploader(options);
    }

    /**
     * 开始分片上传
     *
     * @return 是否上传成功
     */
    public UploadResult upload() {
        checkNotStarted();
        final String path = options.filePath;
        final File file = path == null ? null : new File(path);
        // Null, missing or zero-length files never reach the server and give a failed result
        // through fail().
        if (file == null || !file.exists() || file.length() <= 0) {
            return fail("not a valid file !!");
        } else {
            RandomAccessFile access = null;
            try {
                long size = file.length();
                // Opened read-only. Its channel, kept in the context, stays open for the whole
                // upload, because both paths run synchronously inside this try before the finally
                // block closes it.
                access = new RandomAccessFile(file, "r");
                started = true;
                context = new UploadContext();
                // totalSize must be set before fetchPartUrls, because computeParts splits it into
                // parts.
                options.totalSize = size;
                context.file = file;
                context.channel = access.getChannel();
                context.buffer = ByteBuffer.allocate(context.bufferSize);
                context.listener = options.listener;
                context.filePath = path;
                context.retryTimes = options.retryTimes;
                context.fileSize = size;
                if (options.fetchPartUrls()) {
                    // partCount comes from computeParts; a single part takes the one-request path.
                    if (options.partCount > 1) {
                        return uploadMultipart(context);
                    } else {
                        return uploadSingle(context);
                    }
                } else {
                    return fail("init multi part upload error !!");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return fail(String.format("no this file : %s !!", path));
            } finally {
                ShareUtils.closeQuietly(access);
            }
        }
    }

    private UploadResult uploadMultipart(final UploadContext context) {
        int partCount = options.partCount;
        JSONArray parts = new JSONArray();
        UploadResult result;
        for (int i = 0; i < partCount; i++) {
            final UploadPart part = new UploadPart();
            part.partIndex = i;
            part.offset = options.partSize * i;
            part.partSize = options.partSize;
            // fetchPartUrls returns true only when partUrls holds exactly partCount entries, so
            // get(i) is in range.
            part.partUrl = options.partUrls.get(i);
            part.context = context;
            part.options = options;
            // The last part takes the remainder: 25 MiB in 10 MiB parts gives offsets 0, 10 and 20
            // MiB, and a last part of 25 - 20 = 5 MiB.
            if (i + 1 >= partCount) {
                part.partSize = options.totalSize - part.offset;
            }
            UploadPart.PartResponse uploadResponse = part.uploadPart();
            // Cancellation is checked after each part, and a cancelled run stops before any
            // further part or the completion call.
            if (isCancelled()) {
                result = new UploadResult(UploadResult.CODE_CANCELLED);
                return result;
            } else if (uploadResponse.isValidFor(part)) {
                // Each accepted part's JSON reply is kept in part order for the completion body.
                parts.put(uploadResponse.json);
            } else {
                result = fail(String.format("upload part %s error !!", i));
                return result;
            }
        }
        // Once every part is accepted, the server is asked to complete the upload and returns a
        // completeurl; the collected replies are then posted there as uploadPartResultList.
        ApiResponse response = ShareApi.completeUploadPart(options.remoteFileName, options.uploadId, options.mode);
        if (response.isSuccess()) {
            String url = response.result.optString("completeurl");
            JSONObject upload = new JSONObject();
            try {
                upload.put("uploadPartResultList", parts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!ShareApi.uploadData(url, upload.toString().getBytes(), options.mode, options.retryTimes).isValid()) {
                result = fail("complete multi part to fds server fail !!");
            } else {
                // A cancel that arrives during completion still turns the result into
                // CODE_CANCELLED.
                if (isCancelled()) {
                    result = new UploadResult(UploadResult.CODE_CANCELLED);
                } else {
                    result = UploadResult.SUCCESS;
                }
            }
        } else {
            result = fail("complete multi part fail !!");
        }
        return result;
    }

    private UploadResult uploadSingle(final UploadContext context) {
        UploadPart part = new UploadPart();
        part.partIndex = 1;
        part.offset = 0;
        part.partSize = options.totalSize;
        // For one part, fetchPartUrls stores baseUrl itself as the only URL.
        part.partUrl = options.partUrls.get(0);
        part.context = context;
        part.options = options;
        UploadPart.ObjectResponse response = part.uploadSingle();
        if (isCancelled()) {
            return new UploadResult(UploadResult.CODE_CANCELLED);
        } else if (!response.isComplete()) {
            return fail("upload file error !!");
        } else {
            return UploadResult.SUCCESS;
        }
    }

    /**
     * Before upload() has created a context there is nothing running to stop.
     */
    public void cancel() {
        cancelled = true;
        if (context != null)
            context.cancelled = true;
    }

    public boolean isCancelled() {
        // Reads the context's flag, so it is false until upload() has started and built a context.
        return started && context.cancelled;
    }

    /**
     * Lets UploadTask reuse one uploader for a second file. upload() then builds a new context, so
     * the byte counter and cancel flag start fresh.
     */
    public FileUploader withOptions(UploadOptions options) {
        this.started = false;
        this.options = options;
        return this;
    }

    /**
     * Sends the message to the options' listener and the log, then returns a new CODE_FAILED
     * result carrying it.
     */
    protected UploadResult fail(String msg) {
        if (options.listener != null) {
            options.listener.onError(options.filePath, msg);
        }
        final UploadResult result = new UploadResult(UploadResult.CODE_FAILED, msg);
        Log.e("Orin1", msg);
        return result;
    }
}
