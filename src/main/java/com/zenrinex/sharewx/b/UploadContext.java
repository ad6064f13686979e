/*
 * Mutable state for one FileUploader run, shared by all its parts: the open channel, one reusable
 * buffer of bufferSize bytes, byte counters and the cancel flag.
 */
package com.zenrinex.sharewx.b;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class UploadContext {

    public String filePath;

    public File file;

    public FileChannel channel;

    public ByteBuffer buffer;

    public UploadListener listener;

    public long fileSize;

    public long uploaded;

    public int retryTimes;

    public boolean cancelled;

    public int bufferSize = 32768;
}
