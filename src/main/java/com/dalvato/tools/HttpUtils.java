package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;
import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Functions to make http requests.
 *
 */
public class HttpUtils {
	/** Debug tag. */
	private static final String TAG = HttpUtils.class.getSimpleName() + " - ";

	/** HTTP time out (in milliseconds). */
	private static final int HTTP_TIME_OUT = 30000;

	/**
	 * Sent both in the Content-Type header and, prefixed with "--", as the delimiter between
	 * parts, so it must not appear inside any part's body.
	 */
	private static final String POST_BOUNDARY = "--------------------------------boundary";
	
	private static final byte[] POST_SEPARATOR;
	private static final byte[] POST_CR_LF;
	
	static {
		try {
			// Each part opens with "--" + boundary + CRLF; the closing delimiter instead adds "--"
			// after the boundary.
			POST_SEPARATOR = ("--" + POST_BOUNDARY + "\r\n").getBytes("utf-8");
			POST_CR_LF = "\r\n".getBytes("utf-8");
		} catch(UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this cannot be thrown.
			throw new AssertionError(e); // unreachable
		}
	}
	
	/**
	 * Creates and returns an http client with an http time out.
	 */
	private static HttpClient getHttpClient() {
		HttpParams httpParams = new BasicHttpParams();

		// Each request builds a fresh client, so there are no pooled connections that could go
		// stale.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIME_OUT);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		// Redirects are not followed, so a 3xx reply reaches the callers as an
		// HttpResponseException, like any status of 300 or more.
		HttpClientParams.setRedirecting(httpParams, false);

		return new DefaultHttpClient(httpParams);
	}

	/**
	 * Http GET request.
	 *
	 * @param url the url to GET
	 * @param userAgent an optional user agent
	 *
	 * @return the response as plain text
	 * @throws IOException on network error or on error from server
	 * @throws ClientProtocolException on client error
	 */
	public static String get(final String url, final String userAgent) throws IOException,
			ClientProtocolException {

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "GET " + url + (userAgent == null ? "" : " (with userAgent=" + userAgent + ")"));
		}

		HttpGet httpGet = new HttpGet(url);

		if (userAgent != null) {
			HttpProtocolParams.setUserAgent(httpGet.getParams(), userAgent);
		}

		String res;
		HttpClient httpClient = getHttpClient();
		try {
			// BasicResponseHandler throws HttpResponseException for a status of 300 or more, and
			// otherwise returns the body as a string.
			res = httpClient.execute(httpGet, new BasicResponseHandler());
		} catch (HttpResponseException e) {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP", TAG + "error in get() method - status code: " + e.getStatusCode());
			}
			throw e;
		}

		if(AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "GET result: " + res);
		}

		return res;
	}

	/**
	 * Http GET request.
	 *
	 * @param url the url to GET
	 * @param userAgent an optional user agent
	 *
	 * @return the response as a byte array
	 * @throws IOException on network or server related error
	 * @throws ClientProtocolException on client error
	 */
	public static byte[] getAsBytes(final String url, final String userAgent) throws IOException,
			ClientProtocolException {

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "GET " + url + (userAgent == null ? "" : " (with userAgent=" + userAgent + ")"));
		}

		HttpGet httpGet = new HttpGet(url);

		if (userAgent != null) {
			HttpProtocolParams.setUserAgent(httpGet.getParams(), userAgent);
		}

		HttpClient httpClient = getHttpClient();
		HttpResponse httpResponse = httpClient.execute(httpGet);
		StatusLine statusLine = httpResponse.getStatusLine();

		// Same rule as BasicResponseHandler in get(): any status from 300 up, redirects included,
		// is an error.
		if (statusLine.getStatusCode() >= 300) {
			httpClient.getConnectionManager().shutdown();
			throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
		}

		HttpEntity entity = httpResponse.getEntity();

		byte[] res = EntityUtils.toByteArray(entity);

		if(AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "GET result: " + res.length + " bytes");
		}

		return res;
	}

	/**
	 * Http POST request as multipart form data.
	 *
	 * @param urlBase the base url to post
	 * @param params the optional parameters to post (may be <code>null</code>)
	 * @param content the optional data of a file to post (may be <code>null</code>)
	 * @param contentType the optional content type of the file (may be <code>null</code>)
	 * @param parameterName the optional parameter name of the file (<code>null</code> to set "data")
	 * @param fileName the optional name of the file (<code>null</code> to set "data")
	 * @param userAgent the optional user agent (may be <code>null</code>)
	 * @param username the optional user name for authentification (may be <code>null</code>)
	 * @param password the optional user password for authentification, ignored if username is <code>null</code>
	 *
	 * @return the response as plain text
	 * @throws IOException on network or server related error
	 */
	public static String post(final String urlBase, final Map<String, String> params,
			final InputStream content, final String contentType, final String parameterName, final String fileName,
			final String userAgent, final String username, final String password) throws IOException {

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "POST " + urlBase + ", params=" + params + (userAgent == null ? "" : " (with userAgent=" + userAgent + ")"));
		}

		HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(urlBase).openConnection();
		httpURLConnection.setReadTimeout(HTTP_TIME_OUT);
		httpURLConnection.setConnectTimeout(HTTP_TIME_OUT);
		httpURLConnection.setRequestMethod("POST");
		if(username != null) {
			// For example, "user:pass" gives the header "Basic dXNlcjpwYXNz".
			String cred = username + ":" + password;
			String encodedCred = new String(Base64.encodeBase64(cred.getBytes()));
			httpURLConnection.setRequestProperty("Authorization", "Basic " + encodedCred);
		}

		// Request headers must be set before connect(), or they are not sent.
		httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + POST_BOUNDARY);
		if(userAgent != null){
			httpURLConnection.setRequestProperty("User-Agent", userAgent);
		}        
		// Needed before getOutputStream(), which otherwise throws.
		httpURLConnection.setDoOutput(true);
		httpURLConnection.setDoInput(true);
		httpURLConnection.connect();

		OutputStream os = httpURLConnection.getOutputStream();

		if(params != null) {
			for(Map.Entry<String, String> entry : params.entrySet()) {
				os.write(POST_SEPARATOR);
				// Each field part is written as separator, header, blank line, value, CRLF.
				os.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n").getBytes("utf-8"));
				os.write(entry.getValue().getBytes("utf-8"));
				os.write(POST_CR_LF);
			}
		}

		if (content != null) {
			os.write(POST_SEPARATOR);
			os.write(("Content-Disposition: form-data; name=\"" + (parameterName == null ? "data" : parameterName) + "\"; filename=")
					.getBytes("utf-8"));
			os.write(("\"" + (fileName == null ? "data" : fileName) + "\"\r\n").getBytes("utf-8"));
			if(contentType != null) {
				os.write(("Content-Type: " + contentType + "\r\n").getBytes("utf-8"));
			}
			// Finally write the data
			os.write("\r\n".getBytes("utf-8"));

			long bytes = IoUtils.copy(content, os);
			// CRLF ends the file data, then the closing delimiter marks the end of the body.
			os.write(("\r\n--" + POST_BOUNDARY + "--\r\n").getBytes("utf-8"));

			if (AppConfig.DEBUG) {
				Log.d("MOBILEBACKUP", TAG + "POST fileData length: " + bytes + " bytes");
			}
		} else if (params != null) {
			// The field parts already end with CRLF, so only the closing delimiter is needed.
			os.write(("--" + POST_BOUNDARY + "--\r\n").getBytes("utf-8"));
		}       
		os.flush();

		// Process the response
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1500);
		// Blocks until the server replies. For an error status, HttpURLConnection throws an
		// IOException here instead of returning the body.
		InputStream responseIs = null;
		String res;
		try {
			responseIs = httpURLConnection.getInputStream();
			IoUtils.copy(responseIs, baos);
			// Decoded as UTF-8 whatever charset the response declares.
			res = baos.toString("utf-8");
		} finally {
			if (responseIs != null) {
				responseIs.close();
			}
			os.close();
			httpURLConnection.disconnect();
		}

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "POST result: " + res);
		}

		return res;
	}

	/**
	 * Http POST request.
	 *
	 * @param url the url to POST
	 * @param data the data to post (may be <code>null</code>)
	 *
	 * @return the response as plain text
	 * @throws IOException on network or server related error
	 * @throws ClientProtocolException on client error
	 */
	public static String post(final String url, final byte[] data) throws IOException,
			ClientProtocolException {

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "POST " + url);
		}

		HttpPost httpPost = new HttpPost(url);

		// With null data, the POST is sent without a body.
		if (data != null) {
			httpPost.setEntity(new ByteArrayEntity(data));
		}

		HttpClient httpClient = getHttpClient();
		String res = httpClient.execute(httpPost, new BasicResponseHandler());

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG + "POST result: " + res);
		}

		return res;
	}
}
