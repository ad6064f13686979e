/*
 * Appends camera details to an existing file as a length-prefixed box tree. write first builds the
 * three child boxes in memory, so the parent's size is known before the file is touched. It then
 * opens the file in append mode and writes the parent header followed by the children. Each call
 * adds another box after whatever the file already ends with.
 */
package GeneralFunction.metadata;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Adds the camera's metadata to a finished MP4 file: a top-level "udta" box at its end holding
 * one text box each for the serial number (csn ), firmware version (cfw ) and product name (cpn ).
 */
public class MetadataWriter {

    /** 0 when written, -1 when the file is missing, -2 when it can't be written. */
    public int write(String path, MetadataInfo info) {
        File file = new File(path);
        if (!file.isFile()) {
            return -1;
        }
        try {
            // The children are collected here rather than streamed, because the udta size field
            // has to come before them.
            ByteArrayOutputStream children = new ByteArrayOutputStream();
            textBox(children, "csn ", info.serialNumber);
            textBox(children, "cfw ", info.firmwareVersion);
            textBox(children, "cpn ", info.productName);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true))) {
                // A box's size counts its own 8-byte header. For example, serial "SN1", firmware
                // "1.0" and product "X" give children of 11 + 11 + 9 = 31 bytes, so udta's size is
                // 39.
                out.writeInt(8 + children.size());
                out.writeBytes("udta");
                children.writeTo(out);
            }
            return 0;
        } catch (IOException e) {
            return -2;
        }
    }

    private static void textBox(ByteArrayOutputStream parent, String type, String text) throws IOException {
        // A null field still yields an 8-byte box with no text. The size comes from the UTF-8 byte
        // count, not the char count.
        byte[] value = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(parent);
        out.writeInt(8 + value.length);
        // writeBytes keeps only the low byte of each char, which is enough for the four-letter
        // ASCII box types.
        out.writeBytes(type);
        out.write(value);
    }
}
