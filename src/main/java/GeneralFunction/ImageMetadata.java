package GeneralFunction;

import android.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.a.b.h.a.h;
import org.apache.a.b.h.c.g;
import org.apache.a.b.h.c.k;
import org.apache.a.b.h.i;
import org.apache.a.f;

public class ImageMetadata {
	
	public static int getImageWidth(String fileName) {
		return readExifInt(fileName, ExifInterface.TAG_IMAGE_WIDTH);
	}
	
	public static int getImageLength(String fileName) {
		return readExifInt(fileName, ExifInterface.TAG_IMAGE_LENGTH);
	}
	
	private static int readExifInt(String fileName, String attrName) {
		int outValue = -1;
		try {
            ExifInterface sExifInterface = new ExifInterface(fileName);
            outValue = sExifInterface.getAttributeInt(attrName, -1);
            
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        return outValue;
	}
	
	public static byte[] readMetadataBytes(String inFileName) throws IOException, org.apache.a.d_2 {
		org.apache.a.b.d.b_2 imageJpg;
		
		imageJpg = (org.apache.a.b.d.b_2) f.a(new File(inFileName));
		
		if (imageJpg == null) {
			// Not an Image
			return null;
		}
		
		i metadata = imageJpg.a();
		
		if (metadata == null) {
			// Image may not have metadata
			return null;
		}

		org.apache.a.b.h.f tag = metadata.a(org.apache.a.b.h.a.f.dj);
		if (tag == null) {
			// Image do not have this metadata
			return null;
		}
		
		return tag.h();
		
	}
	
	/**
	 * Write metadata to output jpg file.
	 * @param inFileName input jpg file path, can't be the same with output jpg file.
	 * @param outFileName output jpg file path
	 * @param iBytes metadata bytes
	 * @return return 0 if successfully. return -1 if input file path is same with output file.
	 * @throws IOException 
	 */
	public static int writeMetadataBytes(String inFileName, String outFileName, byte[] iBytes) throws IOException, org.apache.a.d_2, org.apache.a.e_2 {
		if (inFileName.equals(outFileName)) {
			return -1;
		}
		
		File sInFile = new File(inFileName);
		File sOutFile = new File(outFileName);
		
		OutputStream os = null;
		org.apache.a.b.d.b_2 imageJpg;
		
		try {
			imageJpg = (org.apache.a.b.d.b_2) f.a(sInFile);	
			if (imageJpg == null) {
				// Not an Image
				return -4;
			}
			
			i metadata = imageJpg.a();
			
			if (metadata == null) {
				// Image may not have metadata
				return -3;
			}
			
			k sTiffSet = metadata.c();
			if (sTiffSet == null) {
				return -2;
			}
						
			g sExifDir = sTiffSet.d();
			
			if (sExifDir.b(org.apache.a.b.h.a.f.dj) != null) {
				sExifDir.a(org.apache.a.b.h.a.f.dj);
				
			}			
			sExifDir.a(new org.apache.a.b.h.c.i(org.apache.a.b.h.a.f.dj, h.i_, iBytes.length, iBytes));
			
			os = new FileOutputStream(sOutFile);
			os = new BufferedOutputStream(os);
			
			new org.apache.a.b.d.a.a_2().a(sInFile, os, sTiffSet);
			os.close();
		} finally{
			if(os != null) {
                try{
                	os.close();
                } catch (IOException e){
                }
            }
		}
		
		return 0;
	}
		
}
