/*
 * HTTP request body that streams one part of a file from the UploadContext channel in bufferSize
 * chunks, starting at the part's offset. It checks the context's cancel flag before each chunk and
 * reports cumulative bytes after it. The channel and read buffer belong to the context, so the
 * parts of one file must be written one at a time.
 */
package com.zenrinex.sharewx.b;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import com.zenrinex.sharewx.ShareUtils;

import org.apache.http.entity.ByteArrayEntity;

public class FileChunkEntity extends ByteArrayEntity {

    private UploadContext uploadContext;

    private long offset;
    private long length;
    private long bytesWritten = 0;
    private ByteProgressListener listener;

    public FileChunkEntity(UploadPart part, ByteProgressListener listener) {
        // The empty array only satisfies the superclass; writeTo supplies the content and
        // getContentLength the length.
        super(new byte[0]);
        this.uploadContext = part.context;
        this.offset = part.offset;
        this.length = part.partSize;
        this.listener = listener;
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        // bytesWritten lives on the entity, so a second writeTo after a complete write sends
        // nothing.
        if (bytesWritten == length) {
            return;
        }
        FileChannel channel = uploadContext.channel;
        ByteBuffer byteBuffer = uploadContext.buffer;
        int bufferSize = uploadContext.bufferSize;
        // The read count is length divided by bufferSize, rounded up. For example, 100000 bytes in
        // 32768-byte buffers is 3 full reads plus one of 1696 bytes, so count is 4.
        long count = length / bufferSize;
        if (length % bufferSize > 0) {
            count += 1;
        }
        int bytesRead;
        byte[] buffer = new byte[bufferSize];
        for (int i = 0; i < count; i++) {
            if (uploadContext.cancelled) {
                ShareUtils.closeQuietly(stream);
                throw new UploadCancelledException();
            }
            long position = bytesWritten;
            byteBuffer.clear();
            // The limit keeps the last read inside the part: 100000 - 98304 = 1696 bytes, never
            // bytes of the next part.
            byteBuffer.limit((int) Math.min(bufferSize, length - position));
            // A positional read leaves the channel's own position unchanged, so each part
            // addresses the file by offset alone.
            bytesRead = channel.read(byteBuffer, offset + position);
            byteBuffer.flip();
            // End of file (-1) or no bytes stops the loop early.
            if (bytesRead <= 0) {
                break;
            }
            byteBuffer.get(buffer, 0, bytesRead);
            // context.uploaded counts across all parts of the file, which is why the listener gets
            // fileSize as the total.
            uploadContext.uploaded += bytesRead;
            bytesWritten += bytesRead;
            stream.write(buffer, 0, bytesRead);
            if (listener != null) {
                listener.onBytesUploaded(uploadContext.filePath, uploadContext.fileSize, uploadContext.uploaded);
            }
        }
    }
}
