/*
 * Sends HTTP GET and POST requests through one shared Apache client and returns either the
 * response text or a decoded Bitmap. The static initializer runs first: it installs a cookie
 * handler and builds the client with its timeouts and a scheme registry that routes https through
 * TlsSocketFactory. sendRequest builds the request and optionally passes bodies through ByteCodec.
 * For a GET it stores the body and its Last-Modified value in HttpCache, so that later 304 answers
 * can be served from that cache.
 */
package com.unionpay.tsm.io;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.unionpay.tsm.se.ByteCodec;
import com.unionpay.tsm.utils.HttpCache;
import com.unionpay.tsm.utils.Logger;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public final class HttpRequestSender {
    /**
     * Built once in the static block and shared by every call; the ThreadSafeClientConnManager
     * lets concurrent callers use it.
     */
    private static DefaultHttpClient httpClient;

    static {
        int sdkVersion = Build.VERSION.SDK_INT;
        // CookieManager exists only from API level 9, hence this check and the NewApi suppression;
        // below that no default cookie handler is installed here.
        if (9 <= sdkVersion) {
            // The null store gives the manager its default in-memory store, and cookies are
            // accepted only from the server that was contacted.
            CookieHandler.setDefault(new CookieManager(null,
                    CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }

        HttpParams httpParams = new BasicHttpParams();
        // Both the connect timeout and the read timeout are 60000 ms, that is 60 seconds;
        // TlsSocketFactory.connectSocket reads them back from these params.
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", TlsSocketFactory
                .getSocketFactory(), 443));
        ClientConnectionManager conManager = new ThreadSafeClientConnManager(
                httpParams, registry);
        httpClient = new DefaultHttpClient(conManager, httpParams);
    }

    /**
     * retry, isText and isReady2Send are all passed as true. Every call therefore yields a String,
     * and a GET may carry If-Modified-Since.
     */
    public final static Object sendMessage(String serviceURL, String message,
            String requestMethod, HashMap<String, String> headers,
            boolean encrypt) throws AuthException, IOException {
        return sendRequest(serviceURL, message, requestMethod, headers, true,
                true, true, encrypt);
    }

    // Sends the request and returns the text or bitmap body; GET responses are cached
    // by Last-Modified, and a 304 answer is served from that cache.
    private static Object sendRequest(String serviceURL, String message,
            String requestMethod, HashMap<String, String> headers,
            boolean retry, boolean isText, boolean isReady2Send, boolean encrypt)
            throws AuthException, IOException {
        Object obj = null;
        HttpUriRequest request = null;
        HttpResponse response = null;
        Logger.logDebug("sendMessage:" + serviceURL + ", " + requestMethod
                + ", " + message);

        // A null or empty URL fails before any request is built.
        if (TextUtils.isEmpty(serviceURL)) {
            throw new IOException();
        }

        AbstractHttpEntity entity = null;
        // With encrypt set, the body is the byte array from ByteCodec.encode; otherwise it is sent
        // as UTF-8 text. An empty message leaves the request without a body.
        if (!TextUtils.isEmpty(message)) {
            if (encrypt) {
                entity = new ByteArrayEntity(ByteCodec.encode(message));
            } else {
                entity = new StringEntity(message, "UTF-8");
            }
        }

        // Any method other than POST (case-insensitive, including null) is sent as a GET, and a
        // GET never carries the body built above.
        if ("POST".equalsIgnoreCase(requestMethod)) {
            HttpPost httpPost = new HttpPost(serviceURL);
            request = httpPost;
            if (entity != null) {
                httpPost.setEntity(entity);
            }
        } else {
            HttpGet httpGet = new HttpGet(serviceURL);
            request = httpGet;
            // The server may answer 304 when nothing changed since the cached date. The reload
            // after a failed cache read passes retry false, so that request omits this header.
            if (retry && isReady2Send) {
                String cacheDate = HttpCache.getLastModified(serviceURL);
                Logger.logDebug("Http resouce last modified:" + cacheDate);
                httpGet.addHeader("If-Modified-Since", cacheDate);
            }
        }

        // Content-Type is set on every request before the caller's headers are added. addHeader
        // appends, so a caller's Content-Type becomes a second header rather than replacing this
        // one.
        request.setHeader("Content-Type",
                "application/x-www-form-urlencoded; charset=utf-8");
        if (headers != null) {
            for (String key : headers.keySet()) {
                request.addHeader(key, headers.get(key));
            }
        }
        request.addHeader("accpet", "*/*");

        try {
            response = httpClient.execute(request);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == statusCode) {
                    // BufferedHttpEntity reads the whole body into memory before decoding. A body
                    // that does not decode yields a null Bitmap, which is returned but not cached.
                    if (!isText) {
                        Bitmap bm = BitmapFactory
                                .decodeStream(new BufferedHttpEntity(response
                                        .getEntity()).getContent());
                        Logger.logDebug("response:" + bm);
                        if ("GET".equalsIgnoreCase(requestMethod) && bm != null) {
                            if (isReady2Send) {
                                Header l = response.getLastHeader("Last-Modified");
                                if (l != null) {
                                    String lastModified = l.getValue();
                                    // The Last-Modified date is stored only when saveBitmapCache
                                    // reports success.
                                    if (HttpCache.saveBitmapCache(serviceURL, bm)) {
                                        Logger.logDebug("url image cache success:" + serviceURL);
                                        HttpCache.saveLastModified(serviceURL, lastModified);
                                    }
                                }
                            }
                        }
                        obj = bm;
                    } else {
                        String strResult = null;
                        // Encrypted responses are read as raw bytes and handed to
                        // ByteCodec.decode; plain ones are read as UTF-8 text.
                        if (!encrypt) {
                            strResult = EntityUtils.toString(response
                                    .getEntity(), "UTF-8");
                        } else {
                            strResult = ByteCodec.decode(EntityUtils
                                    .toByteArray(response.getEntity()));
                        }
                        Logger.logDebug("response:" + strResult);
                        // Text from a GET is cached whenever Last-Modified is non-empty,
                        // regardless of isReady2Send; the date is stored only if saving the text
                        // succeeded.
                        if ("GET".equalsIgnoreCase(requestMethod)) {
                            Header l = response.getLastHeader("Last-Modified");
                            if (l != null) {
                                String lastModified = l.getValue();
                                if (!TextUtils.isEmpty(lastModified)) {
                                    Logger.logDebug("Http resouce start cache");
                                    if (HttpCache
                                            .saveTextCache(serviceURL,
                                                    strResult)) {
                                        Logger.logDebug("Http resouce cache success:"
                                                        + lastModified);
                                        HttpCache.saveLastModified(serviceURL,
                                                lastModified);
                                    }
                                }
                            }
                        }
                        obj = strResult;
                    }
                    return obj;
                } else if (HttpStatus.SC_NOT_MODIFIED == statusCode
                        && "GET".equalsIgnoreCase(requestMethod)) {
                    // A 304 is handled only for GET; a 304 answering a POST falls through to the
                    // final IOException.
                    Logger.logDebug("Http resouce not modified");
                    if (!isText) {
                        obj = HttpCache.readBitmapCache(serviceURL);
                        // A missing cached image triggers a full reload with retry false, so the
                        // new GET goes out without If-Modified-Since.
                        if (obj == null) {
                            Logger.logError("read cache failed, ready for reload");
                            return sendRequest(serviceURL, message,
                                    requestMethod, headers, false, isText,
                                    isReady2Send, encrypt);
                        }
                    } else {
                        try {
                            obj = HttpCache.readTextCache(serviceURL);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.logError("read cache failed, ready for reload");
                            return sendRequest(serviceURL, message,
                                    requestMethod, headers, false, isText,
                                    isReady2Send, encrypt);
                        }
                    }
                    return obj;
                } else if ((HttpStatus.SC_UNAUTHORIZED == statusCode)
                        || (HttpStatus.SC_BAD_REQUEST == statusCode)) {
                    // Only 400 and 401 raise AuthException; any other status falls through to the
                    // IOException at the end.
                    throw new AuthException();
                }
            }
        } catch (ClientProtocolException e) {
            // Protocol and I/O failures are rethrown as a new IOException with no message or
            // cause, so the detail survives only in the printed stack trace.
            e.printStackTrace();
            throw new IOException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException();
        } finally {
            // Consuming what is left of the entity lets the connection manager reuse the
            // connection. This runs on every exit, including the returns and recursive reloads
            // above.
            if (response != null) {
                HttpEntity entityResult = response.getEntity();

                if (entityResult != null) {
                    entityResult.consumeContent();
                }
            }
        }
        // No response or an unhandled status code.
        throw new IOException();
    }
}
