/*
 * Hosts the app's whole UI as one X5 web view that loads the bundled index page and exposes the
 * "android" bridge, and binds LinphoneService for calls. Page-facing work is done through public
 * methods: saving the token, SIP registration, the GPS prompt and downloading an update. Results
 * from the scan, NFC, image picker and file chooser screens come back through onActivityResult.
 * They are then handed to the page either through nativeCallJs or through the chrome client's
 * pending upload callbacks. Token, userId and username live in the preferences file shared through
 * BaseActivity.
 */
package com.zenlanor.cyoubike;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.client.android.Intents;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.zenlanor.cyoubike.customwebview.utils.WebviewGlobals;
import com.zenlanor.cyoubike.customwebview.x5webview.X5WebChromeClient;
import com.zenlanor.cyoubike.customwebview.x5webview.X5WebView;
import com.zenlanor.cyoubike.customwebview.x5webview.X5WebViewJSInterface;
import com.zenlanor.cyoubike.location.BaseActivity;
import com.zenlanor.cyoubike.service.LinphoneService;
import com.zenlanor.cyoubike.utils.AppConstant;
import com.zenlanor.cyoubike.utils.GPSUtils;
import com.zenlanor.cyoubike.utils.OkHttpCallback;
import com.zenlanor.cyoubike.utils.OkHttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    public static final String INDEX_URL = "file:///android_asset/index.html";
    /**
     * onActivityResult routes only by request code, so these two must differ from each other and
     * from the picker, chooser and record codes.
     */
    public static final int SCAN_REQUEST_CODE = 111;
    public static final int NFC_REQUEST_CODE = 112;

    /**
     * Null until the bound service connects and again after it disconnects; initSip and onResume
     * depend on it being set.
     */
    public LinphoneService linphoneService;
    private X5WebView x5WebView;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            linphoneService = ((LinphoneService.LocalBinder) service).getService();
            linphoneService.setActivityContext(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            linphoneService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the saved token into the global before the page loads, so native requests made at
        // startup carry it. It is "" when nothing was saved.
        AppConstant.ADMIN_TOKEN = getStringData("token");
        x5WebView = new X5WebView(this);
        setContentView(x5WebView);
        // The bridge is added before the first load so the page can reach window.android from its
        // first script.
        x5WebView.addJavascriptInterface(X5WebViewJSInterface.getInstance(this, x5WebView), "android");
        x5WebView.loadWebUrl(INDEX_URL);
        // BIND_AUTO_CREATE creates the service if needed. The connection arrives asynchronously,
        // so linphoneService is still null for the rest of onCreate.
        bindService(new Intent(this, LinphoneService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 在后台时来的电话，回到前台后打开通话界面
        if (linphoneService != null) {
            // Pops the stored call intent so it is shown only once.
            Intent callIntent = linphoneService.popPendingCallIntent();
            if (callIntent != null) {
                startActivity(callIntent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds the connection bound in onCreate before the activity is torn down.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    public void setToken() {
        // The localStorage value arrives JSON-encoded. replaceAll strips every double quote, so
        // "\"abc\"" becomes abc, which is saved and set as the global token.
        x5WebView.evaluateJavascript("window.localStorage.getItem('xy_token')", value -> {
            String token = value.replaceAll("\"", "");
            writeStringData("token", token);
            AppConstant.ADMIN_TOKEN = token;
        });
    }

    public void initSip() {
        // Requires the service to be connected first; userId and username are "" if never saved.
        linphoneService.register(getStringData("userId"), getStringData("username"));
    }

    public void isGps() {
        // The dialog appears only when location is off. Confirm opens the system location
        // settings, and cancel just dismisses it.
        if (!GPSUtils.getInstance(this).isLocationProviderEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notifyTitle)
                    .setMessage("请打开GPS定位")
                    .setPositiveButton("确定", (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    // 下载新版本并打开安装界面
    public void updateApp(String apkUrl) {
        // A fixed name in the private files directory, so each download overwrites the last one.
        File apk = new File(getFilesDir(), "update.apk");
        // Both callbacks switch to the UI thread with runOnUiThread before showing a toast or
        // starting an activity.
        OkHttpUtils.getInstance().get(apkUrl, new OkHttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Failed HTTP statuses reuse the network-failure path, so a 404 becomes
                    // IOException("HTTP 404") and the same "download failed" toast.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // try-with-resources closes the body stream even if the copy fails. That
                // IOException then leaves onResponse and the installer is not opened.
                try (InputStream in = response.body().byteStream()) {
                    Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                runOnUiThread(() -> installApk(apk));
            }
        });
    }

    private void installApk(File apk) {
        // The authority is the package name plus .fileprovider. getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers the file.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK starts it in its own
        // task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST_CODE || requestCode == NFC_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                boolean scan = requestCode == SCAN_REQUEST_CODE;
                String value = data.getStringExtra(scan ? Intents.Scan.RESULT : NfcActivity.EXTRA_NFC_ID);
                // For example, scanning ABC runs
                // nativeCallJs({'method':'scanResult','param':'ABC'}). A cancelled scan or NFC
                // screen sends nothing but still returns here.
                x5WebView.evaluateJavascript("javascript:nativeCallJs({'method':'" + (scan ? "scanResult" : "nfcResult")
                        + "','param':'" + value + "'})", null);
            }
            return;
        }
        // Other request codes are ignored so they never touch the upload callbacks.
        if (requestCode != X5WebViewJSInterface.REQUEST_SELECT_IMAGES_CODE
                && requestCode != WebviewGlobals.CHOOSE_FILE_REQUEST_CODE
                && requestCode != WebviewGlobals.RECORD_REQUEST_CODE) {
            return;
        }
        // results stays null on cancel or with no data, and passing null to the callback cancels
        // the page's file request.
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            results = requestCode == X5WebViewJSInterface.REQUEST_SELECT_IMAGES_CODE ? pictureUris(data) : intentUris(data);
        }
        Log.d(TAG, "onActivityResult " + requestCode + " files: " + (results == null ? 0 : results.length));
        X5WebChromeClient chromeClient = x5WebView.getX5WebChromeClient();
        // Each callback that is set is answered and then cleared, so a later chooser on the page
        // can store a new one.
        if (chromeClient.getmUploadCallbackAboveL() != null) {
            chromeClient.getmUploadCallbackAboveL().onReceiveValue(results);
            chromeClient.setmUploadCallbackAboveL(null);
        }
        if (chromeClient.getmUploadMessage() != null) {
            // The single-Uri callback receives only the first selected file.
            chromeClient.getmUploadMessage().onReceiveValue(results == null ? null : results[0]);
            chromeClient.setmUploadMessage(null);
        }
    }

    private static Uri[] pictureUris(Intent data) {
        // An empty selection returns null, which is treated like a cancel.
        List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
        if (list.isEmpty()) {
            return null;
        }
        Uri[] uris = new Uri[list.size()];
        for (int i = 0; i < uris.length; i++) {
            String path = list.get(i).getPath();
            uris[i] = PictureMimeType.isContent(path) ? Uri.parse(path) : Uri.fromFile(new File(path));
        }
        return uris;
    }

    private static Uri[] intentUris(Intent data) {
        ClipData clipData = data.getClipData();
        // ClipData holds multi-selection results; otherwise the single data URI is used, and with
        // neither the result is null.
        if (clipData != null) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clipData.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page's history first. Only when there is none left does the
        // activity's default back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && x5WebView.canGoBack()) {
            x5WebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
