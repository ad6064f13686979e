/*
 * Receives each upload stage for a path: start, progress, success, already exists, failure and
 * cancel.
 */
package com.zenrinex.sharewx.b;

public interface ShareCallback {

    void onStart(String path);

    void onProgress(String path, int progress);

    void onSuccess(String path);

    void onExists(String path);

    void onFailure(String path);

    void onCancel(String path);
}
