/*
 * Reads EXIF values from image files, and reads or replaces the EXIF user-comment field of JPEG
 * files. The width and length getters go through Android's ExifInterface. The user-comment methods
 * use Sanselan: readMetadataBytes returns the field's bytes, and writeMetadataBytes writes a copy
 * of the JPEG with a new EXIF block and the image data left as it is.
 */
package GeneralFunction;

import android.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ImageMetadata {
	
	public static int getImageWidth(String fileName) {
		return readExifInt(fileName, ExifInterface.TAG_IMAGE_WIDTH);
	}
	
	public static int getImageLength(String fileName) {
		return readExifInt(fileName, ExifInterface.TAG_IMAGE_LENGTH);
	}
	
	/**
	 * Returns -1 when the tag is absent or the file cannot be read; the IOException is only
	 * printed.
	 */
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
	
	public static byte[] readMetadataBytes(String inFileName) throws IOException, ImageReadException {
		JpegImageMetadata imageJpg;
		
		// The cast throws ClassCastException when Sanselan returns metadata of another type, so
		// such files fail here instead of returning null.
		imageJpg = (JpegImageMetadata) Sanselan.getMetadata(new File(inFileName));
		
		if (imageJpg == null) {
			// Not an Image
			return null;
		}
		
		TiffImageMetadata metadata = imageJpg.getExif();
		
		if (metadata == null) {
			// Image may not have metadata
			return null;
		}

		TiffField tag = metadata.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
		if (tag == null) {
			// Image do not have this metadata
			return null;
		}
		
		// Bytes come back as stored in the field; callers interpret them.
		return tag.getByteArrayValue();
		
	}
	
	/**
	 * Write metadata to output jpg file.
	 * @param inFileName input jpg file path, can't be the same with output jpg file.
	 * @param outFileName output jpg file path
	 * @param iBytes metadata bytes
	 * @return return 0 if successfully. return -1 if input file path is same with output file.
	 * @throws IOException 
	 */
	public static int writeMetadataBytes(String inFileName, String outFileName, byte[] iBytes) throws IOException, ImageReadException, ImageWriteException {
		// The paths are compared as text only, so two spellings of one file pass this check. The
		// rewrite reads the input while writing the output, so the two must differ.
		if (inFileName.equals(outFileName)) {
			return -1;
		}
		
		File sInFile = new File(inFileName);
		File sOutFile = new File(outFileName);
		
		OutputStream os = null;
		JpegImageMetadata imageJpg;
		
		try {
			imageJpg = (JpegImageMetadata) Sanselan.getMetadata(sInFile);	
			// Return codes: -4 no metadata, -3 no EXIF, -2 no output set, 0 written.
			if (imageJpg == null) {
				// Not an Image
				return -4;
			}
			
			TiffImageMetadata metadata = imageJpg.getExif();
			
			if (metadata == null) {
				// Image may not have metadata
				return -3;
			}
			
			TiffOutputSet sTiffSet = metadata.getOutputSet();
			if (sTiffSet == null) {
				return -2;
			}
						
			TiffOutputDirectory sExifDir = sTiffSet.getOrCreateExifDirectory();
			
			// Removes any existing comment first, so the directory ends up with exactly one
			// user-comment field.
			if (sExifDir.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT) != null) {
				sExifDir.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
				
			}			
			// Stored as UNDEFINED type with a count of one per byte; a null iBytes throws
			// NullPointerException here.
			sExifDir.add(new TiffOutputField(ExifTagConstants.EXIF_TAG_USER_COMMENT, TiffFieldTypeConstants.FIELD_TYPE_UNDEFINED, iBytes.length, iBytes));
			
			os = new FileOutputStream(sOutFile);
			// os now points to the buffer, so closing it flushes and closes the file stream
			// underneath.
			os = new BufferedOutputStream(os);
			
			new ExifRewriter().updateExifMetadataLossless(sInFile, os, sTiffSet);
			os.close();
		} finally{
			// Closes again on every exit and swallows that exception, so a failure during the
			// rewrite is what propagates.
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
