/*
 * One part of a FileUploader run: its index, offset, size and URL, plus the shared options and
 * context. uploadPart and uploadSingle send it through ShareApi.uploadTask inside RetryRunner.
 * Each reply is parsed into a response type whose check decides whether to retry. The nested
 * response classes parse JSON in their base constructors.
 */
package com.zenrinex.sharewx.b;

import android.text.TextUtils;
import android.util.Log;

import com.zenrinex.sharewx.ShareApi;
import com.zenrinex.sharewx.ShareUtils;

import org.json.JSONObject;

public class UploadPart {

    public int partIndex;
    public long partSize;
    public long offset;
    public String partUrl;
    public UploadOptions options;
    public UploadContext context;

    /**
     * 上传当前分片
     */
    public PartResponse uploadPart() {
        final ShareUtils.Holder<PartUploadResponse> holder = new ShareUtils.Holder<>();
        // Each attempt resets context.uploaded to its value before this part, so bytes a failed
        // attempt counted are not counted twice.
        final long uploadedBefore = context.uploaded;
        RetryRunner.run(new RetryRunner.RetryAction() {
            @Override
            public boolean attempt() {
                context.uploaded = uploadedBefore;
                String result = ShareApi.uploadTask(UploadPart.this);
                holder.value = new PartUploadResponse(result);
                return holder.value.isValidFor(UploadPart.this);
            }
        }, this.context.retryTimes);
        // Never null, because RetryRunner makes at least one attempt and each one sets it. It is
        // the last attempt's response, valid or not, so the caller checks it again.
        return holder.value;
    }

    public ObjectResponse uploadSingle() {
        final ShareUtils.Holder<ObjectResponse> holder = new ShareUtils.Holder<>();
        RetryRunner.run(new RetryRunner.RetryAction() {
            @Override
            public boolean attempt() {
                // A single upload covers the whole file, so progress restarts at 0 on each
                // attempt.
                context.uploaded = 0;
                String result = ShareApi.uploadTask(UploadPart.this);
                holder.value = new ObjectResponse(result);
                return holder.value.isComplete();
            }
        }, this.context.retryTimes);
        return holder.value;
    }

    public static class ObjectResponse extends JsonResponse {

        String bucketName;
        String objectName;

        public ObjectResponse(String data) {
            super(data);
        }

        @Override
        public void parseFields() {
            if (json != null) {
                bucketName = json.optString("bucketName");
                objectName = json.optString("objectName");
            }
        }

        public boolean isComplete() {
            return !TextUtils.isEmpty(bucketName) && !TextUtils.isEmpty(objectName);
        }
    }

    public static abstract class JsonResponse {
        public JSONObject json;

        public JsonResponse(String data) {
            if (!TextUtils.isEmpty(data)) {
                Log.e("Orin2", data);
            }
            json = ShareUtils.parseJson(data);
            // Called from the base constructor, before subclass field initializers run. Fields set
            // in parseFields must therefore have no initializers, or those would overwrite the
            // parsed values.
            parseFields();
        }

        public abstract void parseFields();
    }

    public static abstract class PartResponse {
        public JSONObject json;

        public PartResponse(String data) {
            if (!TextUtils.isEmpty(data)) {
                Log.e("Orin3", data);
            }
            json = ShareUtils.parseJson(data);
            parseFields();
        }

        public abstract void parseFields();

        public abstract boolean isValidFor(UploadPart part);
    }

    public static class PartUploadResponse extends PartResponse {

        String etag;
        int partNumber;
        int partSize;

        public PartUploadResponse(String data) {
            super(data);
        }

        @Override
        public void parseFields() {
            if (json != null) {
                etag = json.optString("etag");
                // -1 when missing, which never equals a 1-based part number.
                partNumber = json.optInt("partNumber", -1);
                partSize = json.optInt("partSize");
            }
        }

        @Override
        public boolean isValidFor(UploadPart part) {
            // For partIndex 2 the reply must give partNumber 3, a non-empty etag and exactly this
            // part's size.
            return !TextUtils.isEmpty(etag) && partNumber == part.partIndex + 1 && partSize == part.partSize;
        }
    }
}
