/*
 * Implements both UploadListener methods as empty bodies, so subclasses override only what they
 * need.
 */
package com.zenrinex.sharewx.b;

public class NoOpUploadListener implements UploadListener {
    @Override
    public void onProgress(String filePath, int progress) {}

    @Override
    public void onError(String filePath, String msg) {}
}
