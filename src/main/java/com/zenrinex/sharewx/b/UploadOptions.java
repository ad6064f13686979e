/*
 * Configuration and part layout for one FileUploader run, filled through fluent setters.
 * fetchPartUrls first splits totalSize into parts, then asks ShareApi for presigned URLs with
 * retries and builds one URL per part. FileUploader relies on the resulting partCount, partSize
 * and partUrls.
 */
package com.zenrinex.sharewx.b;

import android.text.TextUtils;

import com.zenrinex.sharewx.ApiResponse;
import com.zenrinex.sharewx.ShareApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UploadOptions {
    public String remoteFileName;

    public int retryTimes;

    /**
     * These bounds apply only when partSize was not set: a 10 MiB cap and a 6 MiB floor.
     */
    public int maxPartSize = 10 * 1024 * 1024;
    public int minPartSize = 6 * 1024 * 1024;

    /**
     * 上传文件的路径
     */
    public String filePath;

    /**
     * 上传文件的总大小
     */
    public long totalSize;

    /**
     * 分片上传的每个分片的大小
     */
    public long partSize;

    /**
     * 上传类型
     */
    public int mode = -1;

    /**
     * 上传分片的数量
     */
    public int partCount;
    /**
     * 上传的唯一ID，分片上传服务器得到的
     */
    public String uploadId;

    /**
     * 基本的URL 分片上传第一步得到
     */
    public String baseUrl;
    /**
     * 上这分片的URL 从第一步 baseurl 得到
     */
    public List<String> partUrls;

    public UploadListener listener;

    public UploadOptions setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }

    public UploadOptions setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public UploadOptions setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public UploadOptions setPartSize(long partSize) {
        this.partSize = partSize;
        return this;
    }

    public UploadOptions setRetryTimes(int retry) {
        this.retryTimes = retry;
        return this;
    }

    public UploadOptions setRemoteFileName(String remoteFileName) {
        this.remoteFileName = remoteFileName;
        return this;
    }

    /**
     * Requires totalSize to be set first. It returns true only when a base URL came back and
     * exactly partCount URLs were built, so a multipart reply with too few signatures fails here,
     * as does a zero-byte total.
     */
    public boolean fetchPartUrls() {
        computeParts();
        RetryRunner.run(new RetryRunner.RetryAction() {

            @Override
            public boolean attempt() {
                ApiResponse response = ShareApi.requestPresignedUrl(remoteFileName, partCount, mode);
                boolean success = response.isSuccess();
                if (success) {
                    baseUrl = response.result.optString("baseurl");
                    partUrls = new ArrayList<>(partCount);
                    if (partCount > 1) {
                        uploadId = response.result.optString("uploadid");
                        JSONArray signatures = response.result.optJSONArray("signatures");
                        if (signatures != null) {
                            int length = signatures.length();
                            for (int i = 0; i < length; i++) {
                                String signature = signatures.optString(i);
                                // Part numbers in the URL are 1-based, so signature i goes with
                                // partNumber i + 1.
                                String partUrl = baseUrl + "&partNumber=" + (i + 1) + "&Signature=" + signature;
                                partUrls.add(partUrl);
                            }
                        }
                    } else {
                        partUrls.add(baseUrl);
                    }
                }
                return success;
            }
        }, retryTimes);
        return !TextUtils.isEmpty(baseUrl) && partCount > 0 && partUrls != null && partUrls.size() == partCount;
    }

    /**
     * An explicit partSize is kept. Otherwise a file under 6 MiB gets 6 MiB parts. Larger files
     * get a hundredth of their size, clamped: 2048 MiB gives 20.48 MiB, capped to 10 MiB, and 300
     * MiB gives 3 MiB, raised to 6 MiB. partSize is therefore always positive before the division
     * below.
     */
    public void computeParts() {
        if (partSize <= 0) {
            if (totalSize < minPartSize) {
                partSize = minPartSize;
            } else {
                // 按照100分片计算
                partSize = totalSize / 100;
                // 不能超过10M
                if (partSize > maxPartSize) {
                    partSize = maxPartSize;
                }
                // 最小不能小于6M
                else if (partSize < minPartSize) {
                    partSize = minPartSize;
                }
            }
        }
        // 计算总共分多少片
        partCount = (int) (totalSize / partSize);
        // Rounds up: 25 MiB / 10 MiB is 2 remainder 5 MiB, so partCount becomes 3.
        if (totalSize % partSize > 0) {
            partCount += 1;
        }
        // 如果只有一片，partSize 就是文件总大小
        if (partCount == 1) {
            // For example, 4 MiB with 6 MiB parts gives one 4 MiB part, the size the
            // single-request path sends.
            partSize = totalSize;
        }
    }
}
