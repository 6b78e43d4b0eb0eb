/*
 * Exposes native Android features to pages in an X5WebView and returns results by evaluating
 * JavaScript in that page. Pages call jsCallNative with a command string. The call is posted to
 * the view's thread, and nativeCallWeb then dispatches on exact names or prefixes to start
 * activities, read location, device or push data, or manage SIP calls. Picker results reach the
 * page's pending file-upload callbacks through onResultWithList. All methods share one static
 * instance whose context and view are replaced on each getInstance call, so the context must be an
 * Activity (usually MainActivity) for the casts to succeed.
 */
package com.zenlanor.cyoubike.customwebview.x5webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi;
import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;
import cn.finalteam.rxgalleryfinal.utils.Logger;

import com.amap.api.location.AMapLocation;
import com.zenlanor.cyoubike.BuildConfig;
import com.zenlanor.cyoubike.CallActivity;
import com.zenlanor.cyoubike.CaptureExtActivity;
import com.zenlanor.cyoubike.JumpPermissionManagement;
import com.zenlanor.cyoubike.MainActivity;
import com.zenlanor.cyoubike.NfcActivity;
import com.zenlanor.cyoubike.THApplication;
import com.zenlanor.cyoubike.customwebview.utils.WebviewGlobals;
import com.zenlanor.cyoubike.device.Installation;
import com.zenlanor.cyoubike.device.THDeviceManager;
import com.zenlanor.cyoubike.location.CheckPermissionsActivity;
import com.zenlanor.cyoubike.location.LocationBackGroundActivity;
import com.zenlanor.cyoubike.network.NetWorkUtil;
import com.zenlanor.cyoubike.utils.LocationContinueUtils;
import com.zenlanor.cyoubike.utils.LocationUtils;
import com.zenlanor.cyoubike.utils.Utils;
import com.igexin.sdk.PushManager;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.tencent.smtt.sdk.ValueCallback;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class X5WebViewJSInterface {
    /**
     * The one shared bridge object. It stays null until getInstance is first called.
     */
    private static X5WebViewJSInterface instance = null;
    private Context context;
    private X5WebView x5WebView;
    private static final String TAG = "X5WebViewJSInterface";

    /**
     * Creates the instance only once but always overwrites context and view, so every later bridge
     * call uses the most recently passed pair.
     */
    public static X5WebViewJSInterface getInstance(Context context, X5WebView x5WebView) {
        if (instance == null) {
            instance = new X5WebViewJSInterface();
        }
        instance.context = context;
        instance.x5WebView = x5WebView;
        return instance;
    }

    /**
     * Requires getInstance to have run first; otherwise instance is null and this throws.
     */
    public static X5WebView getX5WebView() {
        return instance.x5WebView;
    }

    /**
     * Opens the camera through PictureSelector. The photo is delivered to the Activity's result
     * handler under REQUEST_SELECT_IMAGES_CODE, the same code chooseFile uses.
     */
    @JavascriptInterface
    public void takePicture() {
        PictureSelector.create((Activity) context)
                .openCamera(PictureMimeType.ofImage())
                .loadImageEngine(GlideEngine.createGlideEngine())
                .forResult(REQUEST_SELECT_IMAGES_CODE);

    }

    /**
     * Opens a gallery of all media types, allowing up to 9 items in a 4-column grid. The result
     * arrives under the same code as takePicture.
     */
    @JavascriptInterface
    public void chooseFile() {
        PictureSelector.create((Activity) context)
                .openGallery(PictureMimeType.ofAll())
                .loadImageEngine(GlideEngine.createGlideEngine())
                .maxSelectNum(9)// 最大图片选择数量
                .imageSpanCount(4)// 每行显示个数
                .forResult(REQUEST_SELECT_IMAGES_CODE);

    }

    /**
     * Type 0 opens the default video multi-select and type 1 calls setType(702, 2) first. Both
     * forward the selection to onResultWithList. Type 2 only logs its result, and any other type
     * opens nothing.
     */
    private void openVideoSelectMultiMethod(int type) {
        if (type != 0) {
            if (type != 1) {
                if (type == 2) {
                    RxGalleryFinalApi.openMultiSelectVD((Activity) context, new RxBusResultDisposable<ImageMultipleResultEvent>() {
                        @Override
                        protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                            Logger.i("多选视频的回调");
                        }
                    });
                }
            } else {
                RxGalleryFinalApi.getInstance((Activity) context)
                        .setType(702, 2)
                        .setVDMultipleResultEvent(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                            @Override
                            protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                                Logger.i("多选视频的回调");

                                onResultWithList(imageMultipleResultEvent.getResult());

                            }
                        }).open();
            }
        } else {
            RxGalleryFinalApi.getInstance((Activity) context)
                    .setVDMultipleResultEvent(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                        @Override
                        protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                            Logger.i("多选视频的回调");

                            onResultWithList(imageMultipleResultEvent.getResult());
                        }
                    }).open();
        }
    }


    /**
     * Only type 1, which calls setType(801, 2), passes the selected images to onResultWithList.
     * The type 0 and type 2 handlers receive the event and do nothing with it, and other types
     * open nothing.
     */
    private void openImageSelectMultiMethod(int type) {
        if (type != 0) {
            if (type != 1) {
                if (type == 2) {
                    RxGalleryFinalApi.openMultiSelectImage((Activity) context, new RxBusResultDisposable<ImageMultipleResultEvent>() {
                        @Override
                        protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                        }
                    });
                }
            } else {
                RxGalleryFinalApi.getInstance((Activity) context)
                        .setType(801, 2)
                        .setImageMultipleResultEvent(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                            @Override
                            protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                                List<MediaBean> result = imageMultipleResultEvent.getResult();

                                onResultWithList(result);
                            }
                        }).open();
            }
        } else {
            RxGalleryFinalApi.getInstance((Activity) context)
                    .setImageMultipleResultEvent(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                        @Override
                        protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                        }
                    }).open();
        }
    }

    /**
     * Turns the selected items' original paths into file Uris and hands them to the web chrome
     * client's pending upload callback. For example, two items with paths a.jpg and b.jpg give a
     * two-element Uri array. The list must be non-null.
     */
    void onResultWithList(List<MediaBean> list) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            MediaBean bean = list.get(i);
            Log.e(TAG, "onEvent: " + bean.getOriginalPath());
            result.add(bean.getOriginalPath());
        }
        if (result.size() > 0) {
            Uri[] results = new Uri[result.size()];
            for (int i = 0; i < result.size(); i++) {
                File chooseFile = new File(result.get(i));
                results[i] = Uri.fromFile(chooseFile);
            }
            // A non-empty result is delivered only to the AboveL callback. Clearing it after
            // delivery makes a later call find null and skip it, so it is never answered twice.
            if (x5WebView.getX5WebChromeClient().getmUploadCallbackAboveL() != null) {
                x5WebView.getX5WebChromeClient().getmUploadCallbackAboveL().onReceiveValue(results);
                x5WebView.getX5WebChromeClient().setmUploadCallbackAboveL(null);
            }
        } else {
            // With an empty selection both callbacks receive null, which answers the page's
            // pending chooser with no files.
            if (x5WebView.getX5WebChromeClient().getmUploadMessage() != null) {
                x5WebView.getX5WebChromeClient().getmUploadMessage().onReceiveValue(null);
                x5WebView.getX5WebChromeClient().setmUploadMessage(null);
            }
            if (x5WebView.getX5WebChromeClient().getmUploadCallbackAboveL() != null) {
                x5WebView.getX5WebChromeClient().getmUploadCallbackAboveL().onReceiveValue(null);
                x5WebView.getX5WebChromeClient().setmUploadCallbackAboveL(null);
            }
        }
    }

    /**
     * Lets the system chooser pick any MIME type. The result comes back under
     * CHOOSE_FILE_REQUEST_CODE.
     */
    @JavascriptInterface
    public void chooseFile2() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        Intent chooseIntent = Intent.createChooser(intent,"File Browser");
        ((Activity) context).startActivityForResult(chooseIntent, WebviewGlobals.CHOOSE_FILE_REQUEST_CODE);
    }

    /**
     * Starts a sound-recording activity whose result returns under RECORD_REQUEST_CODE.
     */
    @JavascriptInterface
    public void openRecord() {
        Intent callIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        ((Activity) context).startActivityForResult(callIntent, WebviewGlobals.RECORD_REQUEST_CODE);
    }

    /**
     * Runs one command from the page. jsCallNative posts it to the view's thread so it can start
     * activities, show toasts and evaluate JavaScript. A null param throws at the first equals.
     * Unmatched commands are only logged.
     */
    public void nativeCallWeb(String param) {
        Log.d("nativeCallWeb", param);
        // Logout stops the background location activity and unregisters the SIP service held by
        // MainActivity.
        if (param.equals("onClickLoginout")) {
            Intent it = new Intent(context, LocationBackGroundActivity.class);
            it.putExtra("command", "stop");
            it.putExtra("finish", "true");
            context.startActivity(it);
            ((MainActivity) context).linphoneService.unregister();
        } else if (param.equals("onClickLogin")) {
            ((MainActivity) context).setToken();
            // The script joins three localStorage values with commas. The result comes back as a
            // quoted JSON string, so the quotes are removed before splitting.
            getX5WebView().evaluateJavascript("var a = window.localStorage.getItem('xy_userId');var b = window.localStorage.getItem('xy_deptId');var c = window.localStorage.getItem('xy_userName');a + ',' + b + ',' + c", userIdAndDeptId -> {
                // A limit of -1 keeps trailing empty fields so indexes 1 and 2 always exist. For
                // example, "12,3," splits to ["12","3",""], and no username is written.
                String[] idArr = userIdAndDeptId.replaceAll("\"", "").split(",", -1);
                String userId = idArr[0];
                String deptId = idArr[1];
                String userName = idArr[2];
                if (userId != null && !userId.equals("")) {
                    ((MainActivity) context).writeStringData("userId", userId);
                }
                if (deptId != null && !deptId.equals("")) {
                    ((MainActivity) context).writeStringData("deptId", deptId);
                }
                if (userName != null && !userName.equals("")) {
                    ((MainActivity) context).writeStringData("username", userName);
                }
            });

            Utils.setContext(context);

        } else if (param.equals("checkPermissions")) {
            Intent intent = new Intent(context, CheckPermissionsActivity.class);
            context.startActivity(intent);
        } else if (param.equals("netWorkResult")) {
            String netType = NetWorkUtil.getNetworkType(context);
            // Sends the network type back inside a nativeCallJs object whose method is
            // deviceResult.
            executeJavascript("nativeCallJs({'method':'deviceResult','param':'" + netType + "'})");
        } else if (param.startsWith("updateAPP/")) {
            // The URL travels URL-encoded so its own slashes don't add split fields. For example,
            // "updateAPP/a%2Fb.apk" gives "a/b.apk" after decoding.
            String[] stringArr = param.split("/");
            String apkUrl = URLDecoder.decode(stringArr[1]);
            Log.i("updateAPP", "apkUrl:" + apkUrl);
            ((MainActivity) context).updateApp(apkUrl);
        } else if (param.equals("locaResult")) {
            // Takes one location fix and returns longitude, latitude and detailed address to the
            // page. The page is called even when aMapLocation is null, with whatever values the
            // listener received.
            LocationUtils locationUtils = new LocationUtils(context);
            locationUtils.startLocation();
            locationUtils.setOnItemClickListener(new LocationUtils.OnItemClickListener() {
                @Override
                public void onItemClick(double lon, double lat, AMapLocation aMapLocation, String simpleAddress, String detailAddress) {
                    if (null == aMapLocation) {
                        Log.d(TAG, "get location failed");
                    }
                    // Backslashes are escaped before single quotes so the backslashes added for
                    // quotes aren't doubled. For example, O'K\ becomes O\'K\\ and stays a valid JS
                    // string literal.
                    executeJavascript("nativeLocationInfoCallJs('" + lon + "','" + lat + "','" + detailAddress.replace("\\", "\\\\").replace("'", "\\'") + "')");

                }
            });
        } else if (param.equals("localContinueStart")) {
            // Continuous tracking uses a shared LocationContinueUtils instance, so
            // localContinueStop below stops the same tracker. Each fix sends only longitude and
            // latitude.
            LocationContinueUtils locationContinueUtils = LocationContinueUtils.getInstance(context);
            locationContinueUtils.startLocation();
            locationContinueUtils.setOnItemClickListener((lon, lat, aMapLocation, simpleAddress, detailAddress) -> {
                if (null == aMapLocation) {
                    Log.d(TAG, "get location failed");
                }
                executeJavascript("nativeLocationInfoContinueCallJs('" + lon + "','" + lat + "')");
            });
        } else if (param.equals("localContinueStop")) {
            LocationContinueUtils locationContinueUtils = LocationContinueUtils.getInstance(context);
            locationContinueUtils.stopLocation();
        } else if (param.startsWith("openUrl#")) {
            // A limit of 2 keeps any later '#' in the URL. For example, "openUrl#page#top" loads
            // "page#top".
            String[] arr = param.split("#", 2);
            getX5WebView().loadWebUrl(arr[1]);
        } else if (param.equals("openScan")) {
            // Only the camera permission is checked here. If it is missing, camera and storage are
            // requested together and the scanner starts only when they are granted. Otherwise the
            // scanner opens directly.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AndPermission.with(context)
                        .runtime()
                        .permission(Permission.Group.CAMERA, Permission.Group.STORAGE)
                        .onGranted(permissions -> {
                            Intent intent = new Intent(context, CaptureExtActivity.class);
                            ((Activity) context).startActivityForResult(intent, MainActivity.SCAN_REQUEST_CODE);
                        })
                        .onDenied(permissions -> {
                            Toast.makeText(context, "没有权限无法扫描呦", Toast.LENGTH_LONG).show();
                        })
                        .start();
            } else {
                Intent intent = new Intent(context, CaptureExtActivity.class);
                ((Activity) context).startActivityForResult(intent, MainActivity.SCAN_REQUEST_CODE);
            }
        } else if (param.startsWith("mobileMap")) {
            // Any command starting with mobileMap that contains "offline" anywhere opens the map
            // activity with the offline-reminder command.
            if (param.contains("offline")) {
                gotoMapActivity(true);
            } else {
                gotoMapActivity(false);
            }
        } else if (param.equals("getVersion")) {
            String javaCode = "setAppVersion('" + BuildConfig.VERSION_NAME + "')";
            executeJavascript(javaCode);
        } else if (param.equals("getVersionName")) {
            String nativeCode = "nativeCallJsWithVersionName('" + BuildConfig.VERSION_NAME + "')";
            executeJavascript(nativeCode);
        } else if (param.equals("getDeviceId")) {
            // Sends the static device name and the installation id to the page's bindDeviceId.
            THDeviceManager thDeviceManager = new THDeviceManager(context);
            String deviceName = THDeviceManager.getDeviceName();
            String androidId = Installation.id(context);
            String javaCode = "bindDeviceId('" + deviceName + "', '" + androidId + "')";
            executeJavascript(javaCode);
        } else if (param.equals("getGTCid")) {
            // Polls the push client id up to 5 times, sleeping 500 ms after each null. When every
            // attempt fails this blocks the calling thread for 2.5 s before the failure toast.
            String cid = null;
            int index = 0;
            while (index < 5) {
                cid = PushManager.getInstance().getClientid(context);
                if (cid != null)
                    break;
                index++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
            if (cid == null) {
                Toast.makeText(context, "cid获取失败", Toast.LENGTH_LONG).show();
            } else {
                String javaCode = "bindUserCid('" + cid + "')";
                executeJavascript(javaCode);
            }
        } else if ("openNfc".equals(param)) {
            // The NFC activity starts only if checkNfcStatus finds an adapter that is enabled.
            boolean isOpen = checkNfcStatus();
            if (isOpen) {
                Intent it = new Intent(context, NfcActivity.class);
                ((Activity) context).startActivityForResult(it, MainActivity.NFC_REQUEST_CODE);
            }
        } else if (param.startsWith("sipUserCall/")) {
            // Expects exactly sipUserCall/targetId/target/media, for example
            // "sipUserCall/7/800/audio". Fewer segments throw an ArrayIndexOutOfBoundsException.
            String[] stringArr = param.split("/");
            String targetId = stringArr[1];
            String target = stringArr[2];
            String media = stringArr[3];

            Intent intent = new Intent(context, CallActivity.class);
            intent.putExtra("command", "outgoing");
            intent.putExtra("targetId", targetId);
            intent.putExtra("target", target);
            intent.putExtra("media", media);
            ((Activity) context).startActivity(intent);
        } else if (param.startsWith("sipToggleVideo/")) {
            // The single segment after the slash is passed through unchanged as the toggle extra.
            String[] stringArr = param.split("/");
            String toggle = stringArr[1];

            Intent intent = new Intent(context, CallActivity.class);
            intent.putExtra("command", "togglevideo");
            intent.putExtra("toggle", toggle);
            ((Activity) context).startActivity(intent);
        } else if (param.equals("initSdks")) {
            ((THApplication) THApplication.getContext()).init();
            ((MainActivity) context).isGps();
            ((MainActivity) context).initSip();
        } else if (param.equals("notificationSettings")) {
            PushManager.getInstance().openNotification(context);
        } else if (param.equals("goToSetting")) {
            JumpPermissionManagement.GoToSetting((MainActivity) context);
        } else if (param.equals("startPatrol")) {
            // Uses the same activity and finish flag as logout, but with the start command.
            Intent it = new Intent(context, LocationBackGroundActivity.class);
            it.putExtra("command", "start");
            it.putExtra("finish", "true");
            context.startActivity(it);
        } else {
            Log.d(TAG, "===");
        }
    }

    @JavascriptInterface
    public void getDeviceInfo() {
    }

    private void executeJavascript(String js) {
        executeJavascript(js, null);
    }

    /**
     * Defaults to a callback that only logs the script's result. The "javascript:" prefix is added
     * here, so callers pass bare script text.
     */
    private void executeJavascript(String js, ValueCallback<String> callback) {
        if (null == callback)
            callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.d(TAG, "onReceiveValue value=" + value);
                }
            };
        String code = "javascript:" + js;
        x5WebView.evaluateJavascript(code, callback);
    }

    /**
     * With offlineRemind false the intent carries no command extra at all.
     */
    private void gotoMapActivity(boolean offlineRemind) {
        Intent it = new Intent(context, LocationBackGroundActivity.class);
        if (offlineRemind)
            it.putExtra("command", "offlineRemind");
        ((Activity) context).startActivity(it);
    }

    /**
     * Only logs the network type; nothing is returned to the page.
     */
    @JavascriptInterface
    public void getNetworkStatus() {
        String type = NetWorkUtil.getNetworkType(context);
        Log.d("getNetworkStatus", type);
    }

    /**
     * Runs nativeCallWeb through the view's post, moving it off the thread that delivered the
     * JavaScript call and onto the view's UI thread.
     */
    @JavascriptInterface
    public void jsCallNative(final String param) {
        Log.d("jsCallNative", param);
        x5WebView.post(new Runnable() {
            @Override
            public void run() {
                nativeCallWeb(param);
            }
        });
    }

    /**
     * Returns false with a toast when the device has no NFC adapter or NFC is switched off.
     */
    private boolean checkNfcStatus() {
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (mNfcAdapter == null) {
            Toast.makeText(context, "设备不支持NFC", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!mNfcAdapter.isEnabled()) {
            Toast.makeText(context, "请在系统设置中先启用NFC功能", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Shared by takePicture and chooseFile, so the result handler can't tell those two apart by
     * request code.
     */
    public static final int REQUEST_SELECT_IMAGES_CODE = 0x01;
    public static String mCurrentPhotoPath;
    private String X5param;


}
