/*
 * Shows a launch screen for 1.5 seconds, then sets up push registration and opens IntroActivity.
 * The image is the cached download when that file exists and a nonzero version is stored;
 * otherwise it is the bundled drawable. While the screen is shown, fetchSplashConfig asks the
 * server for the current splash version. If that version is newer, it downloads the image for the
 * screen's density bucket and then stores the version, so a new image appears from the next
 * launch. loadSplashConfig sets savedSplashVersion and splashImagePath, and the later steps read
 * them.
 */
package com.lormevio.funds;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.lormevio.data.RequestMsg;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.FileUtil;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.PrefUtils;
import com.lormevio.util.ScreenUtils;
import com.lormevio.util.StringUtils;
import com.lormevio.fundnj.R;
import com.lormevio.push.PushManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.belnorex.yystat.StatFacade;

import java.io.IOException;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    /**
     * Version of the cached image as stored in preferences; 0 means no cached image is used.
     */
    private int savedSplashVersion;
    private String splashImagePath;
    /**
     * Runs the delayed hand-off on the main thread; its queue is cleared in onDestroy.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        StatFacade.trackAppStart(this);
        // Must run before the image check below, which reads both fields it sets.
        loadSplashConfig();
        SimpleDraweeView sdvSplash = (SimpleDraweeView) findViewById(R.id.splash_image);
        // Both conditions are needed: a file on disk with stored version 0 has been reset by the
        // server and is not shown.
        if (FileUtil.isFileExists(splashImagePath) && savedSplashVersion != 0) {
            Uri uri = Uri.fromFile(FileUtil.getFile(splashImagePath));
            sdvSplash.setImageURI(uri);
        } else {
            sdvSplash.setBackgroundResource(R.drawable.splash_screen);
        }
        // If the activity is destroyed before the delay ends, onDestroy removes this runnable, so
        // IntroActivity is not opened.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initPush();
                openActivity(IntroActivity.class);
                finish();
            }
        }, 1500L);
        fetchSplashConfig();
    }

    private void loadSplashConfig() {
        savedSplashVersion = PrefUtils.getInt("SPLASH_VERSION", 0);
        splashImagePath = getCacheDir().getPath() + "/splash.jpg";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    private void fetchSplashConfig() {
        String url = ApiConfig.getInstance().getAppConfigUrl();
        OkHttpUtils.postForm(this, url, null, new ResponseCallback() {
            @Override
            public void onResult(RequestMsg msgObj) {
                // Any code other than 1 leaves the cached file and stored version as they are.
                if (msgObj.getCode() != 1) {
                    return;
                }
                JSONObject info = JsonUtils.getJsonObject(msgObj.getResult(), "results", "config", "android");
                int saveVersion = JsonUtils.getInt(info, "version");
                // Server version 0 with a nonzero saved version resets the stored version to 0, so
                // the next launch shows the bundled image. A higher version starts a download:
                // with 3 saved and 5 from the server, the image is fetched and 5 stored; a server
                // version of 3 or lower changes nothing.
                if (saveVersion == 0 && savedSplashVersion != 0) {
                    PrefUtils.putInt("SPLASH_VERSION", saveVersion);
                } else if (saveVersion > savedSplashVersion) {
                    String splashUrl = pickImageUrl(info);
                    downloadSplash(splashUrl, saveVersion);
                }
            }
        });
    }

    /**
     * Picks the URL for the screen's density bucket, using the xxhdpi URL for any density not
     * matched first; returns an empty string when info is null.
     */
    private String pickImageUrl(JSONObject info) {
        String url = "";
        if (info == null) return url;
        if (ScreenUtils.isMdpi()) {
            url = JsonUtils.getString(info, "mdpi");
        } else if (ScreenUtils.isHdpi()) {
            url = JsonUtils.getString(info, "hdpi");
        } else if (ScreenUtils.isXhdpi()) {
            url = JsonUtils.getString(info, "xhdpi");
        } else {
            url = JsonUtils.getString(info, "xxhdpi");
        }
        return url;
    }

    private void downloadSplash(String url, final int version) {
        // An empty URL, including the null-info case, skips the download.
        if (StringUtils.isEmpty(url)) return;
        Request request = new Request.Builder().url(url).build();
        // Download failures are ignored, leaving the old file and version in place.
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    FileUtil.writeFile(FileUtil.getFile(splashImagePath), body.bytes(), true);
                    // The version is stored only after writeFile returns, so a failed write does
                    // not record the new version.
                    PrefUtils.putInt("SPLASH_VERSION", version);
                }
            }
        });
    }

    private void initPush() {
        // Registers the push service with an app id, key and message secret, then enables and
        // registers it; only called from the delayed hand-off.
        PushManager.getInstance(this).setAppInfo("YOUR_PUSH_APP_ID", "YOUR_PUSH_APP_KEY");
        PushManager.getInstance(this).setMessageSecret(AppConstants.UMENG_MESSAGE_SECRET);
        PushManager.getInstance(this).setEnabled(true);
        PushManager.getInstance(this).register();
    }
}
