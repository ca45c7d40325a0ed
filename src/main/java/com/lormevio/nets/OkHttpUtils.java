/*
 * Wraps one shared OkHttp client for form and multipart POST requests whose JSON replies are
 * delivered on the main thread. init configures that client with timeouts, a trust store built
 * from a single raw-resource certificate, and two interceptors: one records the server clock
 * offset and one gzip-compresses request bodies. postForm and postBody add common parameters, send
 * the request asynchronously and parse the reply into a RequestMsg. If the calling context is
 * still alive, they run login-expiry handling and then the callback. Network and parse failures
 * become a RequestMsg with code -1 through notifyError, and appVersion and sourceChannel are
 * static caches shared by both request paths.
 */
package com.lormevio.nets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lormevio.busevents.LogOutEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.data.RequestMsg;
import com.lormevio.util.AppUtils;
import com.lormevio.util.LoginDialogs;
import com.lormevio.fundnj.R;
import com.lormevio.funds.BaseActivity;
import com.lormevio.funds.LormevioFund;
import com.lormevio.funds.UserInfoActivity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * OKhttp 适配封装
 */

public final class OkHttpUtils {

    private static final boolean DEBUG = LormevioFund.DEBUG;
    /**
     * Needed because OkHttp runs enqueue callbacks on its own worker threads, while callers and
     * Toasts expect the UI thread.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static OkHttpClient client;
    /**
     * Filled on first use and shared by the form and multipart paths; an empty value means the
     * lookup has to be done again.
     */
    private static String appVersion;
    private static String sourceChannel;
    private OkHttpUtils(){}

    /**
     * Every request in this class goes through this one shared client, so settings made in init
     * apply to all of them.
     */
    public static OkHttpClient getClient(){
        // Created lazily. The second null check inside the lock stops two threads that both passed
        // the first check from each creating a client.
        if(client == null){
            synchronized (OkHttpUtils.class){
                if(client == null){
                    client = new OkHttpClient();
                }
            }
        }
        return client;
    }


    /**
     * Must run before any request for these settings to reach it, and only once: each call appends
     * two more interceptors to the shared client.
     */
    public static void init(Context context){
        OkHttpClient httpClient = getClient();
        httpClient.setConnectTimeout(30_000L, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(30_000L, TimeUnit.MILLISECONDS);

        // The stream is closed here in every case, because installCertificate catches its own
        // errors and always returns normally.
        InputStream certificate = context.getResources().openRawResource(R.raw.andgjj);
        installCertificate(certificate);
        try {
            certificate.close();
        } catch (IOException e) {
            Log.e("OkhttpUtils", e.toString());
        }
        // Measures the round trip around the rest of the chain to estimate how far the server
        // clock is from the local one.
        httpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                long t = System.currentTimeMillis();
                Response res =  chain.proceed(chain.request());
                try{
                    long t2 = System.currentTimeMillis();
                    Date servDate = new Date(res.header("Date"));
                    // Assumes the server stamped Date halfway through the round trip. With t =
                    // 1000, t2 = 1400 and a server Date of 5000 ms, delta = 5000 + 200 - 1400 =
                    // 3800, so server time is local time plus 3800 ms. The HTTP Date header has
                    // one-second resolution, so the delta is only that precise.
                    long delta = servDate.getTime() + (t2 - t) / 2 - t2;
                    AppUtils.setServerTimeDelta(delta);
                }catch (Exception ex){
                    Log.e("OkhttpUtils", ex.toString());
                }

                return res;
            }
        });
        // Added after the timing interceptor, so it runs inside it, and the measured time includes
        // compression as well as the network.
        httpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                // 压缩请求体
                Request original = chain.request();
                // Bodiless requests pass through unchanged, and so does any request already
                // carrying Content-Encoding, which keeps a body from being compressed twice.
                if(original.body() == null || original.header("Content-Encoding") != null){
                    return chain.proceed(original);
                }

                Request gzipRequest = original.newBuilder()
                        .header("Content-Encoding", "gzip")
                        .method(original.method(), gzip(original.body()))
                        .build();

                return chain.proceed(gzipRequest);
            }

            private RequestBody gzip(final RequestBody body) {
                return new RequestBody() {
                    @Override public MediaType contentType() {
                        return body.contentType();
                    }

                    @Override public long contentLength() {
                        // Returning -1 makes OkHttp send the body without a Content-Length header,
                        // using chunked transfer.
                        return -1; // We don't know the compressed length in advance!
                    }
                    @Override public void writeTo(BufferedSink sink) throws IOException {
                        BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                        body.writeTo(gzipSink);
                        // Closing the gzip sink writes the gzip trailer; without it the server
                        // would receive an incomplete stream.
                        gzipSink.close();
                    }
                };
            }
        });
    }

    /**
     * Builds a KeyStore holding only this one certificate, so the socket factory set on the client
     * accepts servers whose chain leads to it instead of to the platform's default authorities.
     * Any failure is logged, and the client's socket factory is then left as it was.
     */
    private static void installCertificate(InputStream ins) {
        try{
            // 基于证书p安装
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(ins);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty store, which must happen before entries can be set.
            keyStore.load(null);
            keyStore.setCertificateEntry("ca", ca);
            //使用证书生成的KeyStore创建TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            //创建SSLSocketFactory
            getClient().setSslSocketFactory(sslContext.getSocketFactory());
        }catch (Exception ex){
            Log.e("OkhttpUtils", ex.toString());
        }
    }


    /**
     * A null params gets an empty builder, so the request still carries the common parameters.
     */
    public static Request buildFormRequest(Context context, String url, FormEncodingBuilder params) {
        if (params == null) {
            params = new FormEncodingBuilder();
        }
        addCommonFormParams(context.getApplicationContext(), params);
        return new Request.Builder()
                .url(url)
                .post(params.build())
                .build();
    }

    private static Request buildBodyRequest(Context context, String url, MultipartBuilder params) {
        if (params == null) {
            params = new MultipartBuilder();
        }

        params.type(MultipartBuilder.FORM);
        addCommonBodyParams(context.getApplicationContext(), params);
        return new Request.Builder()
                .url(url)
                .post(params.build())
                .build();
    }

    /**
     * The context is held only weakly, so a pending request does not keep a finished screen alive.
     * If the context has been collected by the time the reply arrives, the result is dropped.
     */
    public static  void postForm(Context context, final String url, FormEncodingBuilder params, final ResponseCallback callback){
        final WeakReference<Context> contextRef = new WeakReference<>(context);

        Request request = buildFormRequest(contextRef.get(), url, params);
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException downloadError) {
                notifyError(downloadError, contextRef, callback);
            }
            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String resString = response.body().string();
                    final RequestMsg msg = new RequestMsg(new JSONObject(resString));
                    msg.setResultStr(resString);
                    msg.setUpdateTime(response.header("Date"));
                    // Checked before posting to skip a needless main-thread hop, and checked again
                    // inside the Runnable because the context can die while the message waits in
                    // the queue.
                    if(!isContextAlive(contextRef)){
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!isContextAlive(contextRef)){
                                return;
                            }
                            Context ctx  = contextRef.get();
                            // Runs before the callback, so session state is already cleared by the
                            // time the caller sees an expired-login code.
                            OkHttpUtils.handleLoginExpired(msg.getCode(), msg.getDesc(), ctx);
                            callback.onResult(msg);
                        }
                    });
                } catch (Exception ioe) {
                    // Invalid JSON and body read errors land here, so callers get the same code -1
                    // message as they would for a network failure.
                    notifyError(ioe, contextRef, callback);
                }
            }
        });
    }

    public static void postBody(Context context, final String url, MultipartBuilder params, final ResponseCallback callback){
        final WeakReference<Context> contextRef = new WeakReference<>(context);

        Request request = buildBodyRequest(context, url, params);
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException downloadError) {
                notifyError(downloadError, contextRef, callback);
            }
            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // Unlike postForm, this does not copy the raw reply string or the Date header
                    // into the message.
                    final RequestMsg msg = new RequestMsg(new JSONObject(response.body().string()));
                    if(!isContextAlive(contextRef)){
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!isContextAlive(contextRef)){
                                return;
                            }
                            Context ctx  = contextRef.get();
                            OkHttpUtils.handleLoginExpired(msg.getCode(), msg.getDesc(), ctx);
                            callback.onResult(msg);
                        }
                    });
                } catch (Exception ioe) {
                    notifyError(ioe, contextRef, callback);
                }
            }
        });
    }


    /**
     * Turns any failure into a RequestMsg with code -1 and a description chosen by failure type,
     * then delivers it on the main thread, doing nothing if the context is already gone.
     */
    private static void notifyError(Exception fail, WeakReference<Context> contextRef, final ResponseCallback callback){
        if(!isContextAlive(contextRef)){
            return;
        }
        final RequestMsg errorMsg = new RequestMsg();
        // 网络请求出错或解析出错
        errorMsg.setCode(-1);
        String errorDesc = null;
        if(fail instanceof SocketTimeoutException){
            errorDesc = contextRef.get().getString(R.string.gjj_timeout_hint);
        }else if(fail instanceof IOException && null != fail.getMessage() && fail.getMessage().equals("Canceled")){
            errorDesc = null;
        }else{
            // Debug builds show the exception text, while release builds show the friendly error
            // string.
            if(LormevioFund.DEBUG){
                errorDesc = fail == null? contextRef.get().getString(R.string.gjj_friendly_error_toast) : fail.toString();
            }else{
                errorDesc = contextRef.get().getString(R.string.gjj_friendly_error_toast);
            }

        }
        errorMsg.setDesc(errorDesc);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!isContextAlive(contextRef)){
                    return;
                }
                callback.onResult(errorMsg);
            }
        });
    }

    /**
     * Takes varargs so several references can be checked at once, and a null array counts as
     * alive. The first cleared reference, or a support Fragment that is no longer added, makes the
     * whole check false.
     */
    private static boolean isContextAlive(WeakReference... contextRef){
        if(null == contextRef){
            return true;
        }

        for (int i = 0; i < contextRef.length; i ++){
            // 宿主对象销毁
            if(contextRef[i].get() == null){
                if(DEBUG){
                    Log.e("OkhttpUtils", String.format("对象已被回收(参数%d)，请求结果未处理", i));
                }
                return false;
            }

            if(contextRef[i].get() instanceof Fragment){
                if(!((Fragment)contextRef[i].get()).isAdded()){
                    if(DEBUG){
                        Log.e("OkhttpUtils", "fragment not attached to activity");
                    }
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean handleLoginExpired(int resCode, String resDesc, Context ctx){
        boolean notifyLogin = false;
        // Codes 9001 to 10000 inclusive, except 9009, count as an expired login. For example, 9500
        // triggers a logout, while 9009 and 10001 return false with no side effects.
        if(9001 <= resCode && resCode <= 10000 && resCode != 9009){
            notifyLogin = true;
            // An empty description falls back to a fixed re-login prompt.
            if(TextUtils.isEmpty(resDesc)){
                Toast.makeText(ctx, "您长时间未登录，请重新登录", Toast.LENGTH_SHORT).show();
            }else if(resCode != 9009){
                Toast.makeText(ctx, resDesc, Toast.LENGTH_SHORT).show();
            }

            // The session is cleared before the broadcast and bus event, so listeners reacting to
            // them see the user already logged out.
            UserInfoActivity.clearSession();
            LocalBroadcastManager.getInstance(ctx)
                    .sendBroadcast(new Intent("MSG_LOGOUT_SUCCESS"));
            // The login dialog that follows casts ctx to BaseActivity, so ctx must be a
            // BaseActivity whenever this branch is taken.
            BusProvider.getBus().post(new LogOutEvent());
            // 弹出登录对话框
            LoginDialogs.showLoginDialog(((BaseActivity)ctx).getSupportFragmentManager(), LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX,
                    null, null, false);
        }
        return notifyLogin;
    }
    private static void addCommonFormParams(Context context, FormEncodingBuilder params){
        // The version name is looked up once and cached. A failed lookup leaves it empty, so the
        // lookup is retried on the next request.
        if(TextUtils.isEmpty(appVersion)){
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }catch (PackageManager.NameNotFoundException ex){
                appVersion = "";
                Log.e("OkhttpUtils", ex.toString());
            }
        }

        // Read again on every form request, with a fallback of 10001 when empty. The multipart
        // path instead reads it only while the cached value is empty and has no fallback.
        sourceChannel = AppUtils.getUmengSource();
        if(TextUtils.isEmpty(sourceChannel)){
            sourceChannel = "10001";
        }
        String s = params.toString();
        params.add("releaseVersion", appVersion);
        params.add("source", sourceChannel);
        // 参数中尚无地址时补上
        if (TextUtils.isEmpty(s) || !s.contains("addressCode=")) {
            params.add("addressCode", AppUtils.getCityCode());
        }
        String appId = AppUtils.getLocalValue("appId");
        String  at = AppUtils.getLocalValue("accessToken");
        // Credentials are sent only as a pair; if either value is empty, neither is added.
        if(!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(at)){
            params.add("appId", appId);
            params.add("accessToken", at);
        }
    }

    private static void addCommonBodyParams(Context context, MultipartBuilder params){
        if(TextUtils.isEmpty(appVersion)){
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }catch (PackageManager.NameNotFoundException ex){
                appVersion = "";
                Log.e("OkhttpUtils", ex.toString());
            }
        }
        if(TextUtils.isEmpty(sourceChannel)){
            sourceChannel = AppUtils.getUmengSource();
        }
        params.addFormDataPart("releaseVersion", appVersion);
        params.addFormDataPart("source", sourceChannel);

        // Always added, even when the caller already supplied an addressCode part.
        params.addFormDataPart("addressCode", AppUtils.getCityCode());
        String appId = AppUtils.getLocalValue("appId");
        String at = AppUtils.getLocalValue("accessToken");
        if(!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(at)){
            params.addFormDataPart("appId", appId);
            params.addFormDataPart("accessToken", at);
        }
    }
}
