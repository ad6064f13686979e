/*
 * Rebuilds a firmware image with its DRAM parameter block replaced by the contents of another
 * file. merge reads the 512-byte header and works out the old block's length. It then writes a
 * header whose file size, second-firmware offset and checksum are shifted by the size and word-sum
 * differences. Next it copies the code between the header and the block, writes the new block, and
 * appends the second firmware when the header names one. readHeader and writeHeader walk the
 * fields in one shared little-endian order, while copyBytes and checksum do the bulk copying and
 * word summing.
 */
package GeneralFunction;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareMerger {
	
	/**
	 * Every header integer and every checksummed word is little-endian.
	 */
	private final ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
	
    /**
     * level is ignored; every message goes to Log.i, tagged with the class name.
     */
    private void log(String aLogInfo,int level)
    {
        Log.i(FirmwareMerger.class.getName(),aLogInfo);
    }
	
	/**
	 * Returns 0 on success. It returns -1 when a file cannot be opened, when the new block is not
	 * read in one call, or when any I/O step throws; the output file may then be partly written.
	 */
	public int merge(String inFileName, String outFileName, String inDramParamName) {
		RandomAccessFile sInRdFile, sOutRdFile = null;
		try {
			sInRdFile = new RandomAccessFile(inFileName, "r");
			sOutRdFile = new RandomAccessFile(outFileName, "rw");
			// Truncates the output so bytes from an earlier, longer file cannot remain past the
			// new image.
			sOutRdFile.setLength(0);
		} catch (IOException e1) {
			e1.printStackTrace();
			return -1;
		}
		
        FirmwareHeader sInHeader = new FirmwareHeader();
        FileInputStream sInDRAMFile = null;
        
        try {
			sInDRAMFile = new FileInputStream(inDramParamName);
        
	        readHeader(sInRdFile, sInHeader);
	        
	        FirmwareHeader sOutHeader = sInHeader.copy();
	        
        
	    	int lInDramSize;
        	// The old block runs up to the second firmware when there is one, otherwise to the
        	// header's file size. For example, fileSize 0x10000, dramParamOffset 0x8000 and
        	// fw2Offset 0xC000 give 0x4000 bytes.
        	if (sInHeader.fw2Offset != 0)
        		lInDramSize = sInHeader.fw2Offset - sInHeader.dramParamOffset;
        	else
        		lInDramSize = sInHeader.fileSize- sInHeader.dramParamOffset ;

	        log("sInHeader.lFileSize:"+ sInHeader.fileSize, Log.VERBOSE);
	        log("sInHeader.lFw2Offset:"+ sInHeader.fw2Offset, Log.VERBOSE);
	        log("sInHeader.lDramParamOffset:"+ sInHeader.dramParamOffset, Log.VERBOSE);
	        log("sInHeader.lChecksum:"+ sInHeader.checksum, Log.VERBOSE);
	        log("lInDramSize:"+ lInDramSize, Log.VERBOSE);
	        
	        // Read all dram param
	        sInRdFile.seek(sInHeader.dramParamOffset);
	        // Rounds the buffer up to a multiple of 4 (10 bytes become 12) so checksum sums whole
	        // words; the extra bytes stay zero and add nothing.
	        byte[] sInDrambytes = new byte[(lInDramSize+3)/4*4];
	        sInRdFile.readFully(sInDrambytes, 0, lInDramSize);
	        int sInChecksum = checksum(sInDrambytes, 0, (lInDramSize+3)/4*4);
	        
	        // Get out dram param and size
	        int lOutDramSize = sInDRAMFile.available();
	        log("lOutDramSize:"+lOutDramSize, Log.VERBOSE);
	        byte[] sOutDrambytes = new byte[(lOutDramSize+3)/4*4];
	        if (sInDRAMFile.read(sOutDrambytes, 0, lOutDramSize) != lOutDramSize) {
	        	log("lOutDramSize error", 0);
	        	return -1;
	        }
	        
	        sInDRAMFile.close();
	        
	        int sOutChecksum = checksum(sOutDrambytes, 0, (lOutDramSize+3)/4*4);
	        
	        // Get header the offset of out dram param;
	        int lOffset = lOutDramSize - lInDramSize;
	        sOutHeader.fileSize = sInHeader.fileSize + lOffset;
	        log("Checksum:" + sInHeader.checksum + " " + sInChecksum + " " + sOutChecksum, Log.VERBOSE);
	        // A stored checksum of 0 is kept as 0. Otherwise it moves opposite to the block sums:
	        // old sum 100, new sum 80 and stored 1000 give 1020. The int arithmetic wraps on
	        // overflow.
	        if (sInHeader.checksum != 0) {
		        sOutHeader.checksum = sInChecksum - sOutChecksum + sInHeader.checksum;
		        // if checksum less than 0, set zero.
		        if (sOutHeader.checksum < 0) {
		        	log("Checksum less than 0", 1);
		        	sOutHeader.checksum = 0;
		        }
	        }
	        
	        if (sInHeader.fw2Offset != 0)
	        {
	        	log("fw2 exist!!!", Log.VERBOSE);
	        	sOutHeader.fw2Offset = sInHeader.fw2Offset + lOffset;
	        }    
	        
	        writeHeader(sOutRdFile, sOutHeader);
	        
	        // Copy image code
	        sInRdFile.seek(512);
	        copyBytes(sInRdFile, sOutRdFile, sInHeader.dramParamOffset-512);
	        
	        // Write out dram param
	        sOutRdFile.write(sOutDrambytes, 0, lOutDramSize);
	     
	        // Copy fw2 
	        if (sInHeader.fw2Offset != 0)
	        {
	        	int lFw2Size = sInHeader.fileSize - sInHeader.fw2Offset;
	        	// After the code copy the reader sits at the old block's start, so skipping its
	        	// length lands exactly on fw2Offset.
	        	sInRdFile.skipBytes(lInDramSize);
	       
	        	copyBytes(sInRdFile, sOutRdFile, lFw2Size);
	        
	        }
	        
	        sInRdFile.close();
	        sOutRdFile.close();
	        
        } catch (IOException e) {
        e.printStackTrace();
        return -1;
        } finally {
        	// Runs on every exit, including the early return after a short read, so the DRAM
        	// stream is closed there too.
        	try {
        		sInRdFile.close();
        		sOutRdFile.close();
        		if (sInDRAMFile != null) sInDRAMFile.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
		
		return 0;
	}
  
    /**
     * In-memory form of the 512-byte header, with fields in file order.
     */
    private class FirmwareHeader implements Cloneable {
        byte magic[] = new byte[16];
        int fileSize;
        int version;
        int flags;
        int reserved1;
        int reserved2;
        int reserved3;
           
        // Offset from the beginning of this structure to
        // the parameter block to configure DRAM
        int dramParamOffset;
    
        // Offset of the FW2 from the beginning of this structure.
        int fw2Offset;

    
        byte reservedBlock[] = new byte[460];

    
        int checksum;
    
        public FirmwareHeader() {
                checksum = 0;
        }

		@Override
		public Object clone() {
			return copy();
		}
		
		/**
		 * Builds a new header field by field and copies both arrays, so changes to the output
		 * header leave the input header untouched.
		 */
		public FirmwareHeader copy() {
			try {
				super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			
			FirmwareHeader newHeader = new FirmwareHeader();
			System.arraycopy(this.magic, 0, newHeader.magic, 0, this.magic.length);
			newHeader.fileSize       = this.fileSize;
			newHeader.version        = this.version;
			newHeader.flags          = this.flags;
			newHeader.reserved1      = this.reserved1;
			newHeader.reserved2      = this.reserved2;
			newHeader.reserved3      = this.reserved3;
			newHeader.dramParamOffset= this.dramParamOffset;
			newHeader.fw2Offset      = this.fw2Offset;
			System.arraycopy(this.reservedBlock, 0, newHeader.reservedBlock, 0, this.reservedBlock.length);
			newHeader.checksum       = this.checksum;
			return newHeader;
		}
}    
   	    
    /**
     * Reads from the current file position, which merge sets at offset 0 right after opening. The
     * field order must stay identical to writeHeader's.
     */
    private void readHeader(RandomAccessFile iFile, FirmwareHeader oHeader) throws IOException {
    	byte[] buf = new byte[4];
        iFile.read(oHeader.magic, 0, oHeader.magic.length);
        iFile.read(buf, 0, 4);
        oHeader.fileSize=ByteBuffer.wrap(buf).order(byteOrder).getInt();
        iFile.read(buf, 0, 4);
        oHeader.version=ByteBuffer.wrap(buf).order(byteOrder).getInt();
        iFile.read(buf, 0, 4);
        oHeader.flags=ByteBuffer.wrap(buf).order(byteOrder).getInt();
        iFile.read(buf, 0, 4);
        oHeader.reserved1=ByteBuffer.wrap(buf).order(byteOrder).getInt();
        iFile.read(buf, 0, 4);
        oHeader.reserved2=ByteBuffer.wrap(buf).order(byteOrder).getInt();
        iFile.read(buf, 0, 4);
        oHeader.reserved3=ByteBuffer.wrap(buf).order(byteOrder).getInt();  
        iFile.read(buf, 0, 4);
        oHeader.dramParamOffset=ByteBuffer.wrap(buf).order(byteOrder).getInt();
        iFile.read(buf, 0, 4);
        oHeader.fw2Offset=ByteBuffer.wrap(buf).order(byteOrder).getInt();
        iFile.read(oHeader.reservedBlock, 0,oHeader.reservedBlock.length);
        iFile.read(buf, 0, 4);
        oHeader.checksum=ByteBuffer.wrap(buf).order(byteOrder).getInt();
    }
 
    private void writeHeader(RandomAccessFile iFile, FirmwareHeader iHeader) throws IOException {
    	// One 4-byte buffer is reused: putInt(0, …) overwrites the same bytes, and array() exposes
    	// them for each write.
    	ByteBuffer bb = ByteBuffer.allocate(4).order(byteOrder);
        iFile.write(iHeader.magic, 0, iHeader.magic.length);
        iFile.write(bb.putInt(0, iHeader.fileSize).array(), 0, 4);
        iFile.write(bb.putInt(0, iHeader.version).array(), 0, 4); 
        iFile.write(bb.putInt(0, iHeader.flags).array(), 0, 4);
        iFile.write(bb.putInt(0, iHeader.reserved1).array(), 0, 4);
        iFile.write(bb.putInt(0, iHeader.reserved2).array(), 0, 4);
        iFile.write(bb.putInt(0, iHeader.reserved3).array(), 0, 4);
        iFile.write(bb.putInt(0, iHeader.dramParamOffset).array(), 0, 4);
        iFile.write(bb.putInt(0, iHeader.fw2Offset).array(), 0, 4);
        iFile.write(iHeader.reservedBlock, 0,iHeader.reservedBlock.length); 
        iFile.write(bb.putInt(0, iHeader.checksum).array(), 0, 4);
    }
    
    /**
     * Copies from the reader's position to the writer's in 1024-byte chunks, so 2500 bytes go as
     * 1024, 1024, 452. readFully throws EOFException if the input ends first.
     */
    private void copyBytes(RandomAccessFile iRFile, RandomAccessFile iWFile, int iSize) throws IOException {
    	int lSize = 1024;
    	byte bytes[] = new byte[lSize];
    	
    	while(iSize != 0)
    	{
    		if (iSize > lSize)
    		{
    			iRFile.readFully(bytes, 0, lSize);
    			iWFile.write(bytes, 0, lSize);
    			iSize -= lSize;
    		}
    		else
    		{
    			iRFile.readFully(bytes, 0, iSize);
    			iWFile.write(bytes, 0, iSize);
    			iSize = 0;	
    		}
    	}
    }
    
    /**
     * Adds little-endian 32-bit words with int wraparound, so bytes 01 00 00 00 02 00 00 00 give
     * 3. An offset or length that is not a multiple of 4 is logged and gives -1.
     */
    private int checksum(byte[] iBuf, int iOffset, int iLength) {
    	int lChecksum = 0;
    	if (iOffset%4 != 0 || iLength%4 != 0)
    	{
    		log("getChecksum lLength is not 4 multiple:" + iOffset +" "+ iLength, 0);
    		return -1;
    	}
    	for (int i=0; i<iLength/4; i++)
    	{
    		//挨个相加
    		lChecksum += ((iBuf[4*i+iOffset+3]&0xFF) << 24) + ((iBuf[4*i+iOffset+2]&0xFF) << 16) + ((iBuf[4*i+iOffset+1]&0xFF) << 8) + (iBuf[4*i+iOffset]&0xFF); 
    	}
    	return lChecksum;
    }
}
