/*
 * Talks to the share upload service in two ways. Commands such as filename, getpresignedurl,
 * completeuploadpart and uploaded are form-encoded POSTs built by createBaseParams and sent
 * through postForm and sendBytes on HttpURLConnection, with replies wrapped in ApiResponse. File
 * data goes up as PUTs through executeRequest on the Apache HttpClient, either from a byte array
 * with retries in uploadData or streamed from a chunk with progress in performUpload. Failures
 * mostly come back as null bodies, not exceptions, so callers test for null or a non-success code.
 */
package com.zenrinex.sharewx;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenrinex.sharewx.a.ShareFileInfo;
import com.zenrinex.sharewx.a.UploadResponse;
import com.zenrinex.sharewx.b.ByteProgressListener;
import com.zenrinex.sharewx.b.CompleteResult;
import com.zenrinex.sharewx.b.FileChunkEntity;
import com.zenrinex.sharewx.b.RetryRunner;
import com.zenrinex.sharewx.b.UploadCancelledException;
import com.zenrinex.sharewx.b.UploadListener;
import com.zenrinex.sharewx.b.UploadPart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ShareApi {

	/**
	 * 从服务器获取文件名
	 */
	public static UploadResponse requestFileName(ShareFileInfo shareFileInfo) {
		// Returns null unless the reply succeeds; otherwise the UploadResponse is built from the
		// whole reply JSON, not just its result object.
		Map<String, Object> params = createBaseParams("filename");
		params.put("type", shareFileInfo.type);
		// Only cached files send iscode, and they send ratio (the height) only when it is positive.
		if (shareFileInfo.type == ShareFileInfo.TYPE_CACHED) {
			if (shareFileInfo.height > 0) {
				params.put("ratio", String.valueOf(shareFileInfo.height));
			}
			params.put("iscode", "264");
		}
		params.put("psv", Build.VERSION.SDK_INT);
		params.put("pv", Build.MANUFACTURER + " " + Build.MODEL);
		params.put("ps", 2);
		ApiResponse result = postApiRequest(params);
		UploadResponse uploadResponse = null;
		if (result.isSuccess()) {
			Log.e("ShareWx", "getFileName =-> " + result.isSuccess());
			uploadResponse = new UploadResponse(result.json);
		}
		return uploadResponse;
	}

	public static ApiResponse reportUploaded(String filename, int type) {
		Map<String, Object> params = createBaseParams("uploaded");
		params.put("type", type);
		params.put("filename", filename);
		return postApiRequest(params);
	}

	public static HttpPut newPutRequest(String url, byte[] data) {
		HttpPut put = new HttpPut(url);
		if (data != null) {
			put.setEntity(new ByteArrayEntity(data));
		}
		return put;
	}

	/**
	 * Every command starts with cmd, org and version; postForm later writes version again from the
	 * same source.
	 */
	public static Map<String, Object> createBaseParams(String command) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cmd", command);
		params.put("org", "mv1");
		params.put("version", ShareUtils.getAppVersion());
		return params;
	}

	/**
	 * 从服务器申请上传分片的URL
	 */
	public static ApiResponse requestPresignedUrl(String filename,
			int partNumber, int type) {
		Map<String, Object> params = createBaseParams("getpresignedurl");
		params.put("filename", filename);
		params.put("partnumber", partNumber);
		// A negative type leaves the type key out of the request.
		if (type > -1)
			params.put("type", type);
		return postApiRequest(params);
	}

	/**
	 * 上传分片完成后，去服务器确认
	 */
	public static ApiResponse completeUploadPart(String filename,
			String uploadId, int type) {
		Map<String, Object> params = createBaseParams("completeuploadpart");
		params.put("filename", filename);
		params.put("uploadid", uploadId);
		params.put("type", type);
		return postApiRequest(params);
	}

	/**
	 * 上传分片文件
	 */
	public static CompleteResult uploadData(final String url,
			final byte[] data, final int type, int retries) {
		// The anonymous RetryAction can't assign a local variable, so the response body is passed
		// out through this holder.
		final ShareUtils.Holder<String> holder = new ShareUtils.Holder<String>();
		RetryRunner.run(new RetryRunner.RetryAction() {
			@Override
			public boolean attempt() {
				HttpPut put = newPutRequest(url, data);
				if (type == ShareFileInfo.TYPE_CACHED) {
					put.addHeader("content-type", "video/mp4");
				} else if (type == ShareFileInfo.TYPE_NEW) {
					put.addHeader("content-type", "image/png");
				}
				holder.value = executeRequest(put);
				// An attempt counts as done only when executeRequest returned a body, which takes
				// HTTP 200 with an entity or a 504.
				return holder.value != null;
			}
		}, retries);
		// The holder keeps the body of the latest attempt that ran, which is null if that attempt
		// failed.
		return new CompleteResult(holder.value);
	}

	/**
	 * 向服务器发送POST请求
	 */
	public static ApiResponse postApiRequest(Map<String, Object> params) {
		// The endpoint comes from the share.api.url system property when set, else the built-in
		// default; a failed connection or unparsable body gives code -1.
		return new ApiResponse(postForm(System.getProperty("share.api.url", "http://api.share.example:9999"), params));
	}

	/**
	 * 使用POST上传FORM
	 */
	public static String postForm(String url, Map<String, Object> params) {
		// Returns the raw reply body, or null when the connection can't be opened, the status
		// isn't 200 or I/O fails.
		HttpURLConnection conn = openPostConnection(url);
		StringBuilder form = new StringBuilder();
		if (params != null) {
			// This writes into the caller's map, so the map must be mutable.
			params.put("version", ShareUtils.getAppVersion());
			boolean first = true;
			for (String key : params.keySet()) {
				// Entries with an empty key or a null value are dropped. Example: {cmd=uploaded,
				// type=1} becomes cmd=uploaded&type=1 or type=1&cmd=uploaded, since HashMap order
				// isn't fixed.
				if (TextUtils.isEmpty(key))
					continue;
				Object value = params.get(key);
				if (value == null)
					continue;
				if (first) {
					form.append(key);
					first = false;
				} else {
					form.append("&").append(key);
				}
				// Only values are URL-encoded, with the one-argument encoder that uses the
				// platform default charset; keys are sent as they are.
				form.append("=").append(URLEncoder.encode(value.toString()));
			}
		}
		return sendText(conn, form.toString(),
				"application/x-www-form-urlencoded");
	}

	public static String uploadTask(UploadPart task) {
		return performUpload(task);
	}

	/**
	 * Returns a configured but unconnected connection with 30-second connect and read timeouts, or
	 * null after printing any URL, method or I/O error.
	 */
	private static HttpURLConnection openConnection(String url, String method) {
		URL uri = null;
		HttpURLConnection conn = null;
		try {
			uri = new URL(url);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (METHOD_POST.equals(method) || METHOD_PUT.equals(method))
				conn.setDoOutput(true);
			conn.setDoInput(true);
			return conn;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs on a fresh client with 30 s connect and 90 s socket timeouts. Gives the body for 200,
	 * {"rval":504} for 504, and null for other statuses, a cancelled upload or an I/O error.
	 */
	private static String executeRequest(HttpRequestBase request) {
		String responseStr = null;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 90 * 1000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpResponse response = null;
		try {
			try {
				response = httpClient.execute(request);
			} catch (UploadCancelledException e) {
				request.abort();
				Log.e("ShareWx",
						String.format("url =-> %s abort", request.getURI()));
			}
			StatusLine statusLine = null;
			if (response != null) {
				statusLine = response.getStatusLine();
			}
			if (statusLine != null) {
				int statusCode = statusLine.getStatusCode();
				Log.e("ShareWx", String.format(
						"statusLine code =-> %s, info =-> %s, url =-> %s",
						statusCode, statusLine, request.getURI()));
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream content = entity.getContent();
						responseStr = ShareUtils.readStream(content);
					}
				} else if (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
					responseStr = ApiResponse.timeoutJson();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call builds its own client, so shutting its manager down here frees every
			// connection it opened.
			httpClient.getConnectionManager().shutdown();
		}
		return responseStr;
	}

	/**
	 * 上传文件分片
	 */
	private static String performUpload(UploadPart task) {
		// Streams the part file to task.partUrl through FileChunkEntity and returns
		// executeRequest's body, or null.
		HttpPut put = new HttpPut(task.partUrl);
		// Content types are set only in mode TYPE_CACHED.
		if (task.options.mode == ShareFileInfo.TYPE_CACHED) {
			if (task.options.mode == ShareFileInfo.TYPE_NEW) {
				put.addHeader("content-type", "image/png");
			} else if (task.options.mode == ShareFileInfo.TYPE_CACHED) {
				put.addHeader("content-type", "video/mp4");
			}
		}
		FileChunkEntity entity = new FileChunkEntity(task,
				new ByteProgressListener() {
					// Starts at 0, so a 0% update is never reported; later values go out only when
					// the whole percent changes.
					int lastPercent;
					UploadListener listener = task.context.listener;

					@Override
					public void onBytesUploaded(final String filePath,
							final long total, final long uploaded) {
						if (listener != null) {
							// Long math before the cast: 1,234,567 of 2,000,000 bytes gives
							// 123,456,700 / 2,000,000 = 61.
							int percent = (int) (100 * uploaded / total);
							Log.e("ShareWx",
									String.format("upload progress =-> %s",
											percent));
							if (percent != lastPercent) {
								listener.onProgress(filePath, percent);
								lastPercent = percent;
							}
						}
					}
				});
		put.setEntity(entity);
		return executeRequest(put);
	}

	/**
	 * ------------ HTTP ------------
	 */

	private static final String METHOD_POST = "POST";
	private static final String METHOD_PUT = "PUT";

	public static HttpURLConnection openPostConnection(String url) {
		return openConnection(url, METHOD_POST);
	}

	/**
	 * Writes data, then returns the body only for HTTP 200; any other status, an I/O error or a
	 * null connection gives null, and a connection that was used is disconnected.
	 */
	public static String sendBytes(HttpURLConnection conn, byte[] data,
			String contentType) {
		String body = "";
		if (null != conn) {
			if (!TextUtils.isEmpty(contentType)) {
				// Set before connect, since request properties can't change once the connection is
				// open.
				conn.setRequestProperty("Content-Type", contentType);
			}
			OutputStream os;
			InputStream is;
			try {
				conn.getRequestMethod();
				conn.getRequestProperties();
				conn.connect();
				os = conn.getOutputStream();
				os.write(data);
				os.flush();
				os.close();
				int code = conn.getResponseCode();
				conn.getResponseMessage();
				if (code == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					body = ShareUtils.readStream(is);
				} else {
					body = null;
				}
				conn.disconnect();
				return body;
			} catch (IOException e) {
				e.printStackTrace();
				conn.disconnect();
			}
		}
		return null;
	}

	public static String sendText(HttpURLConnection conn, String text,
			String contentType) {
		// getBytes uses the platform default charset.
		return sendBytes(conn, text.getBytes(), contentType);
	}
}
