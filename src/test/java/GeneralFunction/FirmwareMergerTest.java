/*
 * Tests FirmwareMerger.merge, which writes a copy of a firmware image with its DRAM block replaced
 * by the contents of a separate file. The copy has the later block offset shifted, the total
 * length updated and the checksum adjusted. merge returns 0 on success and -1 when the image is
 * cut short or the DRAM file does not exist. firmware() builds a small synthetic image laid out so
 * that every offset can be checked by hand.
 */
package GeneralFunction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareMergerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] CODE = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] OLD_DRAM = {10, 0, 0, 0, 20, 0, 0, 0};
    private static final byte[] NEW_DRAM = {1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0};
    private static final byte[] FW2 = {9, 9, 9, 9, 8, 8, 8, 8};

    /** 512-byte little-endian header, image code, DRAM block at 520, FW2 at 528; checksum 1000. */
    private File firmware() throws Exception {
        // 536 = 512 header bytes + 8 code + 8 DRAM + 8 FW2.
        ByteBuffer b = ByteBuffer.allocate(536).order(ByteOrder.LITTLE_ENDIAN);
        b.put("FW-MAGIC-0123456".getBytes());
        // After the 16-byte magic these land at offset 16 (total length 536), 20 (7), 24 to 36
        // (zeros), 40 (DRAM offset 520) and 44 (FW2 offset 528).
        b.putInt(536).putInt(7).putInt(0).putInt(0).putInt(0).putInt(0).putInt(520).putInt(528);
        // The checksum is the header's last int at 508; bytes 48 to 507 stay zero.
        b.position(508);
        b.putInt(1000).put(CODE).put(OLD_DRAM).put(FW2);
        File f = tmp.newFile("FPUPDATE.DAT");
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void newDramBlockReplacesTheOldAndHeaderFollows() throws Exception {
        File in = firmware();
        File prm = tmp.newFile("V35MA.prm");
        Files.write(prm.toPath(), NEW_DRAM);
        File out = tmp.newFile("FPUPDATE.tmp");
        // The 2000 pre-filled bytes show that the output is truncated to the new length, not
        // written over in place.
        Files.write(out.toPath(), new byte[2000]); // an older, longer file is replaced whole

        assertEquals(0, new FirmwareMerger().merge(in.getPath(), out.getPath(), prm.getPath()));
        ByteBuffer o = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 540 = 536 - 8 old DRAM bytes + 12 new ones.
        assertEquals(540, o.limit());
        assertEquals("FW-MAGIC-0123456", new String(o.array(), 0, 16));
        assertEquals(540, o.getInt(16));
        assertEquals(520, o.getInt(40));
        // The DRAM offset at 40 stays 520, while the FW2 offset moves from 528 to 532 by the
        // 4-byte growth.
        assertEquals(532, o.getInt(44));
        // Sum of the old block (30) minus the new one (6) added to the old checksum.
        assertEquals(1000 + 30 - 6, o.getInt(508));
        assertArrayEquals(CODE, Arrays.copyOfRange(o.array(), 512, 520));
        assertArrayEquals(NEW_DRAM, Arrays.copyOfRange(o.array(), 520, 532));
        assertArrayEquals(FW2, Arrays.copyOfRange(o.array(), 532, 540));
    }

    @Test
    public void firmwareCutShortFails() throws Exception {
        File in = firmware();
        // Keeping only 530 bytes leaves just 2 of FW2's 8 bytes after its offset 528.
        Files.write(in.toPath(), Arrays.copyOf(Files.readAllBytes(in.toPath()), 530)); // FW2 cut
        File prm = tmp.newFile("V35MA.prm");
        Files.write(prm.toPath(), NEW_DRAM);
        // The output file is not created beforehand; failure is reported by the return value
        // alone.
        assertEquals(-1, new FirmwareMerger().merge(in.getPath(), new File(tmp.getRoot(), "out").getPath(), prm.getPath()));
    }

    @Test
    public void missingDramFileFails() throws Exception {
        File in = firmware();
        assertEquals(-1, new FirmwareMerger().merge(in.getPath(), new File(tmp.getRoot(), "out").getPath(),
                new File(tmp.getRoot(), "none.prm").getPath()));
    }
}
