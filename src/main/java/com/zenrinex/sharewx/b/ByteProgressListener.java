/*
 * FileChunkEntity calls this after each buffer it writes, passing the file's total size and the
 * bytes sent so far.
 */
package com.zenrinex.sharewx.b;

public interface ByteProgressListener {

    void onBytesUploaded(String path, long total, long uploaded);
}
