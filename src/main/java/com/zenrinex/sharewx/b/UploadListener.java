package com.zenrinex.sharewx.b;

/**
 * Upload events for one file. Errors carry the message given to FileUploader.fail.
 */
public interface UploadListener {

    /**
     * 上传进度
     * @param filePath 文件路径
     * @param progress 进度
     */
    void onProgress(String filePath, int progress);

    /**
     * 上传错误会调用
     * @param filePath 上传文件
     * @param msg 错误信息
     */
    void onError(String filePath, String msg);
}
