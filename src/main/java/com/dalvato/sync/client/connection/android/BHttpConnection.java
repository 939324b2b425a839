/*
 * Sends sync payloads as HTTP POST requests on Android through one Apache DefaultHttpClient and
 * returns the response body. send copies the body into the caller's fixed buffer, while post
 * copies it into a new array. Each call keeps its request in _post so closeHttpConnection can
 * abort it, and its finally block clears that field again. The class also serves as the client's
 * redirect handler and response interceptor: redirects are never followed, the interceptor saves
 * the Location of a 301, 302 or 307 reply, and the callers turn that status into
 * HttpRedirectException carrying the saved URL. All other failures are rethrown as SyncException
 * with a numeric code.
 */
package com.dalvato.sync.client.connection.android;

import android.content.Context;
import android.os.Build;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.BConnectionManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.HttpRedirectException;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Provide an implementation of BConnectionManager for Android
 *
 */
public class BHttpConnection extends BConnectionManager implements RedirectHandler, HttpResponseInterceptor
{
    /** Context */
    private Context mContext = null;
    /** SyncML Content type */
    private String _contentType = null;

    /** Request */
    private HttpPost _post = null;

    /**
     * Caller-owned receive buffer that send fills from index 0; its length caps the response size
     * send accepts, and post never uses it.
     */
    private byte[] mBuffer = null;

    /**
     * Package-header values set only by parse, with -1 meaning the header had the wrong shape; the
     * getters return them as they stand.
     */
    private int _offset = 0;
    private int _packageCount = 0;
    private int _packagePos = 0;
    private int _size = 0;

    /**
     * Built once in the constructor and reused for every request, so the timeouts, retry handler
     * and any registered interceptor persist across calls.
     */
    private DefaultHttpClient mClient = null;
    /** Redirect url given by the server */
    private String mRedirectUrl = null;

    /**
     * Response header that process reads the redirect target from.
     */
    private static final String REDIRECT_HEADER = "Location";
    /**
     * Constructor
     *
     * @param a_SyncInfos the configuration of the Sync Engine
     * @param a_Buffer the buffer to receive datas
     * @param a_SyncEvent AbstractSyncEvent to callback for notification
     */
    public BHttpConnection(BSyncInfos a_SyncInfos, byte[] a_Buffer, ISyncEvent a_SyncEvent)
    {
        // _syncInfos, used below and in send, is presumably the parent's copy of a_SyncInfos,
        // since the timeout branch tests it in place of the parameter.
        super(a_SyncInfos, a_SyncEvent);

        if (a_SyncInfos != null)
        {
            mContext = (Context) a_SyncInfos.getContext();
        }

        // Default body type; setEncodedContentType and setDefaultContentType switch this value,
        // which is read by both send and post on each request.
        _contentType = "application/vnd.syncml+wbxml";

        mBuffer = a_Buffer;
        
        HttpParams httpParams = new BasicHttpParams();
        if (_syncInfos != null)
        {
            // Connect and read timeouts take the same configured value, in milliseconds per
            // HttpConnectionParams.
            HttpConnectionParams.setConnectionTimeout(httpParams, _syncInfos.getConnectionTimeOut());
            HttpConnectionParams.setSoTimeout(httpParams, _syncInfos.getConnectionTimeOut());
        }
        else
        {
            // Without configuration both timeouts fall back to 60000 ms, i.e. 60 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
        }
        
        mClient = new DefaultHttpClient(httpParams);

        // Retries an I/O failure up to 5 times, but the false flag stops retries of a request
        // whose body was already sent, so a payload is not resent after partial delivery.
        mClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(5, false));
 
    }
    /**
     * Switches later send and post calls to form-encoded bodies until setDefaultContentType is
     * called.
     */
    public void setEncodedContentType() {
        _contentType = "application/x-www-form-urlencoded";
    }

    public void setDefaultContentType() {
        _contentType = "application/vnd.syncml+wbxml";
    }
    /**
     * Aborts the current request, if any
     */
    @Override
    public void closeHttpConnection()
    {
        // Reads the field once into a local because send and post set _post to null in their
        // finally blocks; testing and using the field directly could fail if that happens between
        // the check and abort.
        HttpPost post = _post;
        if (post != null)
        {
            post.abort();
        }
    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BConnectionManager#send(java.lang.String, byte[])
     */
    @Override
    protected int send(String urlString, byte[] datas) throws IOException, SyncException {
        InputStream inputStream = null;
        int sizeToRead = 0;
        int bytesRead = 0;

        try
        {
            // A stop requested before the request is built ends the call with 0 bytes and no
            // network traffic.
            if (_stop)
            {
                return 0;
            }

            _post = new HttpPost(urlString);          

            BSyncInfos.IHttpParams httpParams = null;
            if (_syncInfos != null)
            {
                httpParams = _syncInfos.getHttpParams();

                if (httpParams != null)
                {
                    String ua = httpParams.getUserAgent(mContext);
                    if(ua!=null)
                        _post.setHeader("user-agent", ua);
                }

                // Per-request read timeout, set again here on the request itself, matching the
                // client-level value from the constructor.
                _post.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, new Integer(_syncInfos.getConnectionTimeOut()));
            }
            else
            {
                _post.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,60000);
            }

            if (_syncEvent != null)
            {
                // The x-vox headers are added only while a sync event listener is still attached,
                // which in practice means until the first successful response clears _syncEvent
                // below.
                _post.setHeader("x-vox-key", _syncInfos.getXVoxKey());

                if (_syncType != null)
                {
                    _post.setHeader("x-vox-synctype", _syncType);
                }

                if (_resume)
                {
                    _post.setHeader("x-vox-resume", "TRUE");
                }

                // first use
                if (_syncInfos.isFirstSync())
                {
                    _post.setHeader("x-vox-first-use", "true");
                }
                // auth token
                String token = _syncInfos.getAuthToken();

                // The auth token is sent only on Wi-Fi and only when it is non-empty.
                if (_syncInfos.isWifi() && token != null && token.length() > 0)
                {
                    _post.setHeader("x-vox-auth-token",token);
                }

                //custom headers
                if (httpParams != null)
                {
                        Map<String, String> headers = httpParams.getHeaders();

                        if (headers != null)
                        {
                                Iterator<Map.Entry<String, String>>  entriesMap = headers.entrySet().iterator();

                                while(entriesMap.hasNext())
                                {
                                        Map.Entry<String, String> entryMap = entriesMap.next();

                                        String key = entryMap.getKey();
                                        String value = entryMap.getValue();

                                        // setHeader replaces any earlier header of the same name,
                                        // so a custom header can override user-agent or an x-vox
                                        // header set above.
                                        _post.setHeader(key, value);
                                }
                        }
                }
            }

            // Set after the custom headers, so Content-Type and x-vox-content-length always
            // reflect this request even if a custom header used those names.
            _post.setHeader("Content-Type", _contentType);
            _post.setHeader("x-vox-content-length", Integer.toString(datas.length));

            //Update status
            _sizeSended += datas.length;

            _post.setEntity(new ByteArrayEntity(datas));

            HttpResponse response=null;
            try {
                // Registering this instance lets process record a redirect Location, and the
                // handler makes the client return the 3xx response instead of following it.
                mClient.addResponseInterceptor(this);
                mClient.setRedirectHandler(this);
                response = mClient.execute(_post);
            } catch(Exception e) {
                if (AppConfig.DEBUG)
                {
                    AndroidDBLogger.error(e);
                }
                // Any execution failure, including an abort from closeHttpConnection, becomes
                // SyncException code 16.
                throw new SyncException(16, e.toString());
            }

            // A stop requested while the request was running discards the response and returns 0.
            if (_stop)
            {
                return 0;
            }

            StatusLine stat = response.getStatusLine();
            if(stat!=null)
            {
                int status = stat.getStatusCode();

                if (AppConfig.DEBUG)
                {
                    AndroidDBLogger.debug("Response code has been get = " + status);
                }

                if(status!=HttpURLConnection.HTTP_OK){
                    _post.abort();
                    // A redirect status becomes HttpRedirectException code 23 only when process
                    // captured a Location; a redirect without one falls through to the generic
                    // code 16.
                    if(mRedirectUrl != null && (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == 307)) {
                        if (AppConfig.DEBUG){
                            AndroidDBLogger.debug("Http retcode : " + status);
                        }
                        throw new HttpRedirectException(23, mRedirectUrl);
                    } else {
                        if (AppConfig.DEBUG){
                            AndroidDBLogger.error("Http retcode : " + status);
                        }
                        throw new SyncException(16, "Http retcode : " + status);
                    }
                }
            }

            if (_syncEvent != null)
            {
                // Fired only after a 200 response, so listeners learn that the server answered.
                _syncEvent.event(2, 0, null);
                // To never fire this event after
                _syncEvent = null;
            }

            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // getContentLength gives -1 when the length is unknown, which triggers the fallback to
            // the contentSize header; a non-numeric value there throws NumberFormatException,
            // caught below as code 16.
            sizeToRead = (int) entity.getContentLength();

            if(sizeToRead == -1){
                Header header = response.getFirstHeader("contentSize");
                if(header!=null){
                    String data = header.getValue();
                    if(data!=null)
                        sizeToRead = Integer.parseInt(data);
                }
            }

            // On doit avoir en taille non nul
            if (sizeToRead <= 0)
            {
                if (AppConfig.DEBUG)
                {
                    AndroidDBLogger.debug("We receive no data");
                }
                throw new SyncException(16, "No data");
            }

            // The body must fit in the caller's buffer; for example, a 70000-byte reply with a
            // 65536-byte buffer fails here before anything is read.
            if (sizeToRead > mBuffer.length)
            {
                if (AppConfig.DEBUG)
                {
                    AndroidDBLogger.debug("Response size exceeds buffer : " + sizeToRead);
                }
                throw new SyncException(16, "Response too large : " + sizeToRead);
            }

            while (bytesRead != sizeToRead)
            {
                // Reads in a loop because one read may return fewer bytes than requested; an early
                // end of stream leaves bytesRead below sizeToRead, and that smaller count is what
                // the method returns.
                int bytesIn = inputStream.read(mBuffer, bytesRead, sizeToRead - bytesRead);

                if (bytesIn == -1)
                {
                    break;
                }

                bytesRead += bytesIn;
            }

            //Update received datas
            _sizeReceived += sizeToRead;
            inputStream.close();           
        }
        
        catch (SyncException ex)
        {
            // Passed through unchanged so the codes and the redirect URL set above are not
            // rewrapped by the generic handlers below.
            throw ex;
        }
        catch (IOException ex)
        {
            if (AppConfig.DEBUG)
            {
                AndroidDBLogger.debug("IOException : ");
                AndroidDBLogger.debug(ex);
            }
            // Stream failures while reading map to code 22, distinct from the code 16 used for
            // request and protocol failures.
            throw new SyncException(22, ex.toString());
        }
        
        catch (Throwable ex)
        {
            if (AppConfig.DEBUG)
            {
                AndroidDBLogger.debug("UnknownException : ");
                AndroidDBLogger.debug(ex);
            }
            throw new SyncException(16, ex.toString());
        }
        finally
        {
            if (AppConfig.DEBUG)
            {
                AndroidDBLogger.debug("BMidpConnectionManager.send(): size received = " + sizeToRead +
                                ", bytesRead = " + bytesRead);
            }

            // Closes the stream again on every path; a second close after the success path is
            // harmless, and close errors are only logged so they cannot hide the original
            // exception.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                
                catch (IOException ex)
                {
                    if (AppConfig.DEBUG)
                    {
                        AndroidDBLogger.debug("IOException on inputStream.close() : ");
                        AndroidDBLogger.debug(ex);
                    }
                }
            }
            // Clearing the field ends the window in which closeHttpConnection can abort this
            // request.
            _post = null;
        }
        return bytesRead;
    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BConnectionManager#send(java.lang.String, byte[], int,
     *      int, int, int, int, int)
     */
    @Override
    protected byte[] send(String a_Url, byte[] a_Data, int a_Id, int a_Offset, int a_Size,
            int a_PacketPos, int a_PacketCount, int a_PacketSize) throws IOException, SyncException
    {
        // Always returns null; the packet arguments are not used here.
        return null;
    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BConnectionManager#getNext(java.lang.String, byte[],
     *      int, int)
     */
    @Override
    protected void getNext(String a_Url, byte[] a_Data, int a_PacketCount, int a_PacketSize) throws IOException, SyncException
    {

    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BConnectionManager#getOffset()
     */
    @Override
    protected int getOffset()
    {
        return _offset;
    }

    /**
     * @return the size read from the package header
     */
    protected int getSize()
    {
        return _size;
    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BConnectionManager#getPacketCount()
     */
    @Override
    protected int getPacketCount()
    {
        return _packageCount;
    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BConnectionManager#getPacketPos()
     */
    @Override
    protected int getPacketPos()
    {
        return _packagePos;
    }

    /**
     * Parses a "count,pos,offset,size" package header; all values become -1 if it is malformed.
     *
     * @param headerPkg
     */
    private void parse(String headerPkg)
    {
        // A four-part header such as "3,1,0,500" gives count 3, position 1, offset 0 and size 500;
        // a field that is not a number throws NumberFormatException instead of giving -1.
        String temps[] = BUtils.split(headerPkg, ',', false);

        if (temps != null && temps.length == 4)
        {
            _packageCount = Integer.parseInt(temps[0]);
            _packagePos = Integer.parseInt(temps[1]);
            _offset = Integer.parseInt(temps[2]);
            _size = Integer.parseInt(temps[3]);
        }
        else
        {
            _packageCount = -1;
            _packagePos = -1;
            _offset = -1;
            _size = -1;
        }

    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BConnectionManager#post(java.lang.String, byte[])
     */
    @Override
    protected byte[] post(String urlString, byte[] datas) throws IOException, SyncException
    {
        InputStream inputStream = null;
        int sizeToRead = 0;
        int bytesRead = 0;
        byte[] result = null;

        try
        {
            if (_stop)
            {
                return null;
            }
            _post = new HttpPost(urlString);
            // Builds a fixed user agent from device fields, e.g.
            // brand/model/fingerprint/release/SyncClient, instead of the configurable one send
            // uses, and adds none of the x-vox session headers.
            _post.setHeader("user-agent", Build.BRAND
                    + "/" + Build.MODEL
                    + "/" + Build.FINGERPRINT
                    + "/" + Build.VERSION.RELEASE
                    + "/" + "SyncClient");
            // Timeout is fixed at 60 seconds here, regardless of the configured value.
            _post.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
            _post.setHeader("Content-Type", _contentType);
            _post.setHeader("x-vox-content-length", Integer.toString(datas.length));

            //Update status
            _sizeSended += datas.length;

            _post.setEntity(new ByteArrayEntity(datas));

            HttpResponse response=null;
            try {
                // This call does not register the interceptor or the redirect handler itself, so
                // mRedirectUrl holds a value only if an earlier send registered them on the shared
                // client.
                response = mClient.execute(_post);
            } catch(Exception e) {
                if (AppConfig.DEBUG)
                {
                    AndroidDBLogger.error(e);
                }
                throw new SyncException(16, e.toString());
            }

            if (_stop)
            {
                return null;
            }

            StatusLine stat = response.getStatusLine();
            if(stat!=null)
            {
                int status = stat.getStatusCode();

                if (AppConfig.DEBUG)
                {
                    AndroidDBLogger.debug("Response code has been get = " + status);
                }

                if(status!=HttpURLConnection.HTTP_OK){
                    if (AppConfig.DEBUG){
                        AndroidDBLogger.error("Http retcode : " + status);
                    }
                    _post.abort();
                    // Same redirect rule as send: code 23 with the saved URL only when a Location
                    // was recorded, otherwise code 16.
                    if(mRedirectUrl != null && (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == 307)) {
                        throw new HttpRedirectException(23, mRedirectUrl);
                    } else {
                        throw new SyncException(16, "Http retcode : " + status);
                    }
                }
            }

            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            sizeToRead = (int) entity.getContentLength();

            if(sizeToRead == -1){
                Header header = response.getFirstHeader("contentSize");
                if(header!=null){
                    String data = header.getValue();
                    if(data!=null)
                        sizeToRead = Integer.parseInt(data);
                }
            }

            // On doit avoir en taille non nul
            if (sizeToRead <= 0)
            {
                if (AppConfig.DEBUG)
                {
                    AndroidDBLogger.debug("We receive no data");
                }
                throw new SyncException(16, "No data");
            }

            // The body goes into a growing stream rather than mBuffer, so post has no buffer-size
            // limit; the initial capacity is capped at 8192 so a large declared length does not
            // preallocate memory up front.
            ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(sizeToRead, 8192));
            byte[] chunk = new byte[8192];
            while (bytesRead != sizeToRead)
            {
                // Each read asks for at most one chunk; for a 20000-byte body the reads are 8192,
                // 8192 and 3616 bytes.
                int bytesIn = inputStream.read(chunk, 0, Math.min(chunk.length, sizeToRead - bytesRead));

                if (bytesIn == -1)
                {
                    break;
                }

                received.write(chunk, 0, bytesIn);
                bytesRead += bytesIn;
            }
            // The array length equals the bytes actually read, which can be less than sizeToRead
            // if the stream ended early.
            result = received.toByteArray();

            //Update received datas
            _sizeReceived += sizeToRead;
            inputStream.close();
        }
        catch (SyncException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            if (AppConfig.DEBUG)
            {
                AndroidDBLogger.debug("IOException : ");
                AndroidDBLogger.debug(ex);
            }
            throw new SyncException(22, ex.toString());
        }
        catch (Throwable ex)
        {
            if (AppConfig.DEBUG)
            {
                AndroidDBLogger.debug("UnknownException : ");
                AndroidDBLogger.debug(ex);
            }
            throw new SyncException(16, ex.toString());
        }
        finally
        {
            if (AppConfig.DEBUG)
            {
                AndroidDBLogger.debug("BMidpConnectionManager.send(): size received = " + sizeToRead +
                                ", bytesRead = " + bytesRead);
            }

            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ex)
                {
                    if (AppConfig.DEBUG)
                    {
                        AndroidDBLogger.debug("IOException on inputStream.close() : ");
                        AndroidDBLogger.debug(ex);
                    }
                }
            }

            _post = null;
        }

        return result;
    }

	/**
	 * Never consulted for a target, since isRedirectRequested always returns false; returning null
	 * keeps the client from building a redirect URI.
	 */
	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context)
			throws ProtocolException {
		if (AppConfig.VERBOSE) {
			BSyncDBLogger.debug("BHttpConnection getLocationURI return null");
		}
		return null;
	}
	/**
	 * Returning false makes the client hand any 3xx response back to send or post, which then
	 * raise HttpRedirectException.
	 */
	@Override
	public boolean isRedirectRequested(HttpResponse response,
			HttpContext context) {
		if (AppConfig.VERBOSE) {
			BSyncDBLogger.debug("BHttpConnection isRedirectRequested return false");
		}
		return false;
	}
	/**
	 * Runs for every response on the client after registration, before send inspects the status,
	 * so mRedirectUrl is set by the time the status check happens.
	 */
	@Override
	public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException {
        if (AppConfig.VERBOSE) {
            BSyncDBLogger.debug("BHttpConnection process response");
        }

		int response_code = response.getStatusLine().getStatusCode();
        if (response_code==302 || response_code==301 || response_code==307) {
            if (AppConfig.DEBUG)
            {
                BSyncDBLogger.debug("BHttpConnection process redirect response");
            }

			// Only the first Location header is used; a redirect without one leaves mRedirectUrl
			// unchanged.
			Header h = response.getFirstHeader(REDIRECT_HEADER);
            if (h != null) {
                mRedirectUrl = h.getValue();
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.debug("BHttpConnection process redirect url is " + mRedirectUrl);
                }
            }
        }

	}
}
