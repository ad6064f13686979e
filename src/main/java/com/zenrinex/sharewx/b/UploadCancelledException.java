/*
 * Unchecked exception that FileChunkEntity throws when it sees the context cancelled mid-write.
 */
package com.zenrinex.sharewx.b;

public class UploadCancelledException extends RuntimeException {

    public UploadCancelledException() {
        super("user cancel upload !!");
    }
}
