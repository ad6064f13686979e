/*
 * Helpers behind the share upload: the app version, reading and parsing HTTP bodies, closing
 * streams, and preparing media. probeMedia reads a video's size and duration and, for frames
 * larger than 512 px, saves a scaled JPEG thumbnail; createThumbnail and compressJpeg shrink still
 * images by power-of-two sampling. Thumbnails are written by saveBitmap into
 * WxShareHelper.cacheDir under a name built from the current time to the second.
 */
package com.zenrinex.sharewx;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.zenrinex.sharewx.a.ShareFileInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtils {

	/**
	 * Falls back to 1.0.0 when versionName is null or empty or the lookup throws for any reason.
	 */
	public static String getAppVersion() {
		String appVersion = "1.0.0";
		try {
			PackageInfo packageInfo = WxShareHelper.appContext
					.getPackageManager().getPackageInfo(
							WxShareHelper.appContext.getPackageName(), 0);
			if (packageInfo.versionName != null
					&& packageInfo.versionName.length() > 0) {
				appVersion = packageInfo.versionName;
			}
		} catch (Exception e) {
		}
		return appVersion;
	}

	/**
	 * 读取流
	 */
	public static String readStream(InputStream in) {
		// Joins lines without separators, so "a\nb" comes back as "ab"; null input or a read error
		// gives null, and a non-null stream is closed either way.
		String result = null;
		if (null != in) {
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = null;
			try {
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				result = sb.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeQuietly(in, br);
			}
		}
		return result;
	}

	/**
	 * Null for null, empty or malformed content, so callers see one failure value.
	 */
	public static JSONObject parseJson(String content) {
		JSONObject json = null;
		if (!TextUtils.isEmpty(content)) {
			try {
				json = new JSONObject(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Skips null entries and keeps closing the rest after one throws.
	 */
	public static void closeQuietly(Closeable... closeables) {
		if (closeables != null)
			for (Closeable closeable : closeables) {
				if (null != closeable)
					try {
						closeable.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
	}

	/**
	 * 探测文件基本信息
	 * 
	 * @param path
	 *            视频文件路径
	 */
	public static ShareFileInfo probeMedia(String path) {
		ShareFileInfo props = new ShareFileInfo();
		// The type is set to TYPE_CACHED whatever the file holds.
		props.type = ShareFileInfo.TYPE_CACHED;
		props.filePath = path;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			// A setDataSource or number-parsing failure ends the try early: fields set before it
			// stay, the rest keep their defaults, and no exception escapes.
			mmr.setDataSource(path);
			// The video's width, height and duration (in milliseconds).
			props.width = Integer.parseInt(mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			props.height = Integer.parseInt(mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			props.duration = Long.parseLong(mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			props.fileSize = new File(path).length();
			final int FRAME_MAX_SIZE = 512;
			// 获取文件缩略图并保存本地
			Bitmap thumb = mmr.getFrameAtTime(-1);
			if (thumb != null) {
				int width = thumb.getWidth();
				int height = thumb.getHeight();
				int maxHW = Math.max(width, height);
				// Only frames whose longer side exceeds 512 get a cached thumbnail; smaller ones
				// leave cachePath unset.
				if (maxHW > FRAME_MAX_SIZE) {
					// The scale keeps the aspect ratio: 1920x1080 gives 512/1920 ≈ 0.2667, so
					// 512x288.
					float ratio = ((float) FRAME_MAX_SIZE) / maxHW;
					int scaledW = Math.round(width * ratio);
					int scaledH = Math.round(height * ratio);
					Bitmap scaled = Bitmap.createScaledBitmap(thumb, scaledW,
							scaledH, true);
					String format = "yyyyMMdd_HHmmss";
					SimpleDateFormat sdf = new SimpleDateFormat(format);
					// Names have one-second resolution, so two thumbnails made in the same second
					// share a file and the later one overwrites it.
					String name = sdf.format(new Date());
					File cacheFile = new File(WxShareHelper.cacheDir, name
							+ ".jpg");
					String tartgetPath = cacheFile.getAbsolutePath();
					File targetFile = saveBitmap(scaled, tartgetPath);
					if (targetFile != null && targetFile.exists()
							&& targetFile.length() > 0) {
						props.cachePath = tartgetPath;
					}
				}
			}
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {
		} finally {
			try {
				mmr.release();
			} catch (IOException | RuntimeException ex) {
			}
		}
		return props;
	}

	/**
	 * 生成图片缩略图，并保存
	 * 
	 * @param filepath
	 *            图片文件路径
	 * @return 返回缩略图文件
	 */
	public static File createThumbnail(String filepath) {
		// Returns the saved JPEG, or null if the file can't be read or decoded or saving fails.
		File file = null;
		FileInputStream inputStream = null;
		Bitmap bitmap = null;
		final int TARGET_MINI_THUMB_WIDTH = 512;
		try {
			inputStream = new FileInputStream(filepath);
			FileDescriptor fd = inputStream.getFD();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this pass fills only outWidth and outHeight and returns
			// no pixels.
			bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
			options.inJustDecodeBounds = false;
			if (options.mCancel || options.outWidth == -1
					|| options.outHeight == -1)
				return null;
			int whichMax = (options.outWidth > options.outHeight) ? options.outWidth
					: options.outHeight;
			// Doubles the sample size until both sides fit in 512: 4000x3000 tries 2 (2000), 4
			// (1000), then 8 gives 500x375.
			if (whichMax > TARGET_MINI_THUMB_WIDTH) {
				int mSample = 2;
				options.inSampleSize = mSample;
				while ((options.outWidth / mSample) > TARGET_MINI_THUMB_WIDTH
						|| (options.outHeight / mSample) > TARGET_MINI_THUMB_WIDTH) {
					mSample <<= 1;
					options.inSampleSize = mSample;
				}
			}
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (OutOfMemoryError ex) {
			Log.e("", "Unable to decode file " + filepath + ". OutOfMemoryError.", ex);
		} finally {
			closeQuietly(inputStream);
		}
		String format = "yyyyMMdd_HHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String name = sdf.format(new Date());
		File cacheFile = new File(WxShareHelper.cacheDir, name + ".jpg");
		file = saveBitmap(bitmap, cacheFile.getAbsolutePath());
		return file;
	}

	/**
	 * 压缩图片
	 */
	public static byte[] compressJpeg(String filePath, int maxWidth,
			int maxBytes) {
		// filePath must name a decodable image. Both sides are bounded by maxWidth through
		// power-of-two sampling, then JPEG quality drops one step at a time from 100 until the
		// bytes fit maxBytes.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 将inJustDecodeBounds属性设置为true，这样Bitmap中不会书信存储实际的Bitmap位图，
		// 但是却将Bitmap的宽高存储至Options对象中。所以这一步实际上就是得到了Bitmap的宽高
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		if (opts.outWidth > maxWidth || opts.outHeight > maxWidth) {
			int mSample = 2;
			opts.inSampleSize = mSample;
			while ((opts.outWidth / mSample) > maxWidth
					|| (opts.outHeight / mSample) > maxWidth) {
				mSample <<= 1;
				opts.inSampleSize = mSample;
			}
		}
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		// 把压缩后的数据存放到bao中，第一个参数format为压缩的格式，quality为压缩的质量。
		// 数值在 0~100 之间，超过maxBytes时逐步降低质量
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bao);
		byte[] bytes = bao.toByteArray();
		while (bytes.length > maxBytes) {
			bao.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, --quality, bao);
			bytes = bao.toByteArray();
		}
		return bytes;
	}

	/**
	 * Writes a JPEG at quality 95, replacing any existing file; returns null for a null or empty
	 * bitmap, a create failure or a failed compress.
	 */
	public static File saveBitmap(Bitmap bitmap, String path) {
		File file = null;
		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			try {
				File f = new File(path);
				if (!f.exists()) {
					if (!f.createNewFile()) {
						return null;
					}
				}
				FileOutputStream out = new FileOutputStream(f);
				boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 95,
						out);
				closeQuietly(out);
				if (compressed)
					file = f;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Mutable box so an anonymous class can hand a value back to the enclosing method.
	 */
	public static class Holder<T> {
		public T value;
	}

}
