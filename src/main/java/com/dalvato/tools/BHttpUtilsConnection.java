/*
 * Sends HTTP requests through one Apache HttpClient that is created lazily and kept for the life
 * of the instance: post uploads a byte payload and returns the response body as bytes, and
 * getPicture downloads an image and re-encodes it as PNG. Both post overloads share a single
 * HttpPost object, and each call overwrites its URI and entity before executing it. close() aborts
 * that shared post but leaves the client and request fields in place. open() only forces the lazy
 * creation, because every getter creates its object on first use anyway.
 */
package com.dalvato.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class BHttpUtilsConnection {

	private final static String TAG = "BHttpUtilsConnection - ";

	/**
	 * Created on the first getHttpClient() call; close() never clears it, so later calls reuse the
	 * same client.
	 */
	private DefaultHttpClient mHttpClient;
	/**
	 * Reused by every post() call; each call replaces its URI and entity.
	 */
	protected HttpPost mHttpPost;

	protected DefaultHttpClient getHttpClient() {
		if (mHttpClient != null) {
			return mHttpClient;
		} else {
			// Params start empty, so no timeouts or other settings are applied here.
			HttpParams params = new BasicHttpParams();

			mHttpClient = new DefaultHttpClient(params);

			return mHttpClient;
		}
	}

	protected HttpPost getHttpPost() {
		if (mHttpPost == null) {
			mHttpPost = new HttpPost();
		}
		return mHttpPost;
	}


	public byte[] post(String a_Url, byte[] a_Data) throws IOException, SyncException {
		// A null encoding makes the three-argument post convert the body with the platform default
		// charset.
		return post(a_Url, a_Data, null);
	}

	public byte[] getPicture(String a_Url) throws IOException, SyncException {

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "getPicture: at URL=" + a_Url);
		}

		HttpGet httpGet = new HttpGet();
		// URI.create throws the unchecked IllegalArgumentException on a malformed URL.
		httpGet.setURI(URI.create(a_Url));

		HttpClient client = getHttpClient();
		HttpResponse response = client.execute(httpGet);
		InputStream is = response.getEntity().getContent();
		Bitmap bitmap;
		try {
			// decodeStream returns null when the body is not a decodable image; the finally block
			// closes the stream even if decoding throws.
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
		if (null != bitmap) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (null != baos) {
				// The image is re-encoded as PNG whatever its source format; PNG is lossless and
				// ignores the quality value of 100.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				return baos.toByteArray();
			}
		}
		return null;
	}

	public byte[] post(String a_Url, byte[] a_Data, String a_Encoding) throws IOException, SyncException {

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "send: at URL=" + a_Url + " with encoding=" + a_Encoding);
		}

		getHttpPost().setURI(URI.create(a_Url));

		if (a_Data != null) {
			// Setting the entity to null clears any payload left by a previous post on the shared
			// request, so a null a_Data sends no body.
			mHttpPost.setEntity(new ByteArrayEntity(a_Data));
		} else {
			mHttpPost.setEntity(null);
		}

		// BasicResponseHandler returns the body as a String and throws HttpResponseException, an
		// IOException, for any status of 300 or above.
		String res = getHttpClient().execute(mHttpPost, new BasicResponseHandler());

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "send: result=" + res);
		}

		// For example, "UTF-8" encodes the string as UTF-8; null or "" uses the default charset;
		// an unknown name throws UnsupportedEncodingException.
		return TextUtils.isEmpty(a_Encoding) ? res.getBytes() : res.getBytes(a_Encoding);
	}

	public void open() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "open");
		}
		// Optional, because the getters create both objects lazily.
		mHttpClient = getHttpClient();
		mHttpPost = getHttpPost();
	}

	/**
	 * close connection
	 */
	public void close() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "close");
		}

		if (mHttpPost != null) {
			// Aborting cancels an execute that is in progress on the shared post; the client is
			// not shut down and mHttpPost stays set.
			mHttpPost.abort();
		}
	}

}
