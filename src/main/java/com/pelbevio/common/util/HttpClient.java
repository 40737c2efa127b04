/*
 * Sends JSON POST requests over one shared OkHttp client set up for mutual TLS and persistent
 * cookies, and hands results back on the main thread. Callers use the static send, which creates
 * the singleton from the callback's context on first use, builds a POST with a fixed User-Agent
 * and enqueues it. OkHttp runs the callback on a background thread, where the response is sorted
 * into three outcomes: success, a server-reported error (a JSON body with an "error" key), or a
 * transport, status or parse failure. Each outcome is posted through one main-looper Handler, so
 * HttpCallback methods and toasts run on the UI thread.
 */
package com.pelbevio.common.util;

import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import okio.Buffer;

import com.pelbevio.common.R;
import com.pelbevio.common.base.EmptyDataException;
import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.util.cookie.PersistentCookieJar;
import com.pelbevio.common.util.manager.UserSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * okhttp网络库
 */
public class HttpClient {
    /**
     * Created lazily in getInstance; every later call returns this same client, whatever context
     * it is given.
     */
    private static HttpClient instance;

    /**
     * Shared by all requests, so the connection pool, cookie jar and TLS setup are built only
     * once.
     */
    private OkHttpClient client;
    /**
     * Bound to the main looper; the dispatch methods post through it because OkHttp delivers
     * callbacks on its own worker threads.
     */
    private Handler mainHandler;

    /**
     * Sent as the User-Agent header on each request, joining the app version, device brand, model
     * and Android release with underscores.
     */
    private String userAgent = "sampleapp_andorid_" + MyApplication.appVersionName + "_" + Build.BRAND
            + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE;

    private HttpClient(Context context) {
        // Connect and read both time out after 5000 ms; a timeout reaches onFailure as an
        // InterruptedIOException subclass, which dispatchError maps to the requestTimeout message.
        client = new OkHttpClient.Builder()
                .sslSocketFactory(createSslSocketFactory(context))
                .cookieJar(new PersistentCookieJar(context))
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .build();

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 对HTTPS 双向认证
     */
    public static SSLSocketFactory createSslSocketFactory(Context context) {
        // The BKS asset supplies the server certificates to trust, and the PKCS12 asset supplies
        // this client's own key and certificate for mutual TLS.
        InputStream bksIS = null;
        InputStream p12IS = null;
        // If the first asset fails to open, the second is never attempted, and any stream that did
        // not open stays null for the finally block.
        try {
            bksIS = context.getAssets().open("serverkey.bks");
            p12IS = context.getAssets().open("clientkey.p12");
        } catch (IOException e) {
            e.printStackTrace();
        }

        SSLSocketFactory sSLSocketFactory = null;
        // Any failure while loading the keystores or setting up the context is only printed, and
        // the method then returns null.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyStore trustStore = KeyStore.getInstance("bks"); //bks算法
            trustStore.load(bksIS, "KEYSTORE_PASSWORD".toCharArray());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(p12IS, "KEYSTORE_PASSWORD".toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());

            // During the handshake the key managers present the client certificate, and the trust
            // managers decide whether to accept the server's certificate.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            sSLSocketFactory = sslContext.getSocketFactory();
        } catch (Exception  e) {
            e.printStackTrace();
        }finally {
            try {
                if(bksIS != null){
                    bksIS.close();
                }
                if(p12IS != null){
                    p12IS.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sSLSocketFactory;
    }

    public static HttpClient getInstance(Context context) {
        // Double-checked locking: the outer check skips the lock once the client exists, and the
        // inner check stops two threads that both saw null from each building a client.
        if (instance == null) {
            //双重检测
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient(context);
                }
            }
        }
        return instance;
    }

    /**
     * httpCallback must be non-null, because its context is read before anything else happens.
     */
    public static void send(String url, JSONObject data, HttpCallback httpCallback) {
        getInstance(httpCallback.mContext).sendRequest(url, httpCallback, data);
    }

    private void sendRequest(String url, HttpCallback callback, JSONObject data) {
        Request request = buildRequest(url, data);

        enqueueCall(callback, request);
    }


    private void enqueueCall(final HttpCallback callback, final Request request) {
        callback.mContext.getClass().getSimpleName();
        // The call runs asynchronously, and OkHttp invokes exactly one of onFailure or onResponse,
        // both off the main thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Network-level failures, such as an unknown host or a timeout, end here with no
                // response body.
                dispatchError(request, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful covers status codes 200 to 299; any other code takes the final else
                // branch.
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    MediaType mediaType = responseBody.contentType();
                    // If the response declares no charset, the body is decoded as UTF-8.
                    Charset charset = mediaType == null ? null : mediaType.charset();
                    if (charset == null) {
                        charset = Charset.forName("UTF-8");
                    }

                    Buffer buffer = new Buffer();
                    try {
                        call.request().body().writeTo(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    buffer.close();

                    // A missing content type gives an empty subtype, which fails the json check
                    // below and is reported as a JSONException.
                    String responseSubType = mediaType == null ? "" : mediaType.subtype();

                    // A length of 0 means the body is declared empty; an unknown length is -1, and
                    // such a body is still read.
                    if (responseBody.contentLength() == 0) {
                        responseBody.close();
                        dispatchError(response.request(), new EmptyDataException(), callback);
                    } else {
                        String responseString = new String(responseBody.bytes(), charset);
                        try {
                            // matches requires the whole subtype to equal json, so
                            // application/json passes, while subtypes such as problem+json or html
                            // do not.
                            if (responseSubType.matches("json")) {
                                JSONObject responseJson = null;
                                    responseJson = new JSONObject(responseString);


                                //返回报文中有error字段表示异常
                                if (!responseJson.has("error")) {
                                    // A body without an error key counts as success, and its
                                    // JSONObject goes unchanged to onResponse.
                                    dispatchResult(responseJson, callback);
                                } else {
                                    dispatchServerError(response.request(), responseJson, callback);
                                }
                            } else {
                                dispatchError(response.request(), new JSONException("返回结果不是JSON类型" + mediaType), callback);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            // Malformed JSON is reported like any other failure and shows the
                            // dataParseException message.
                            dispatchError(response.request(), ex, callback);
                            return;
                        }
                    }
                } else {
                    // Non-2xx responses are closed unread and reported as a generic
                    // RuntimeException, which shows the serverBusy message.
                    response.close();
                    dispatchError(response.request(), new RuntimeException("请求失败"), callback);
                }
            }
        });
    }

    private void dispatchServerError(final Request request, final JSONObject response, final HttpCallback callback) {
        // optInt returns 0 when status is missing or not numeric; 0 falls to the default case, so
        // the toast is kept.
        int status = response.optInt("status");
        final String error = response.optString("error");
        boolean hasToast = true;
        // Status -7 through -4 suppresses the toast. Status -3 and -2 also log the user out and
        // still toast the server's error text. Any other status only toasts.
        switch (status) {
            case -7:
                hasToast = false;
                break;
            case -6:
                hasToast = false;
                break;
            case -5:
                hasToast = false;
                break;
            case -4:
                hasToast = false;
                break;
            case -3:
            case -2:
                // Logout is posted before the handleError runnable, so the main thread runs it
                // first.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UserSession.logout(callback.mContext, false);
                    }
                });
                break;
            default:
                break;
        }
        final boolean finalHasToast = hasToast;
        // handleError runs before the toast; its default implementation does nothing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.handleError(request, response);
                if(finalHasToast) android.widget.Toast.makeText(callback.mContext.getApplicationContext(), error, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void dispatchError(final Request request, final Exception ex, final HttpCallback callback) {
        ex.printStackTrace();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(request, ex);

                    int errorMsg = 0;
                    // UnknownHostException maps to noNetwork, InterruptedIOException to
                    // requestTimeout, and JSONException to dataParseException; everything else,
                    // including EmptyDataException, maps to serverBusy.
                    if (ex instanceof UnknownHostException) errorMsg = R.string.noNetwork;
                    else if (ex instanceof InterruptedIOException)
                        errorMsg = R.string.requestTimeout;
                    else if (ex instanceof JSONException) errorMsg = R.string.dataParseException;
                    else if(ex instanceof EmptyDataException) errorMsg = R.string.serverBusy;
                    else errorMsg = R.string.serverBusy;

                    if(callback.mContext != null && errorMsg != 0) android.widget.Toast.makeText(callback.mContext.getApplicationContext(), errorMsg, android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void dispatchResult(final Object object, final HttpCallback callback) {
        // Posted to the main looper so that onResponse can update views directly.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResponse(object);
                }
            }
        });
    }

    private Request buildRequest(String url, JSONObject data) {
        // Every request is a POST whose body is data.toString() with a JSON UTF-8 content type, so
        // data must be non-null.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), data.toString());

        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .post(requestBody);

        return builder.build();
    }

    /**
     * Callers subclass this for each request; its context creates the singleton on first use and
     * also serves for toasts and logout.
     */
    public abstract static class HttpCallback<T> {
        Context mContext;

        public HttpCallback(Context context) {
            this.mContext = context;
        }

        public void handleError(Request request, JSONObject jsonObject) {
        }

        /**
         * Receives the JSONObject parsed from a successful response, so T should be JSONObject.
         */
        public abstract void onResponse(T result);

        /**
         * Called on the main thread for every failure except server-reported errors, which go to
         * handleError.
         */
        public abstract void onError(Request request, Exception e);
    }
}
