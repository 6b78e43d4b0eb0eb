/*
 * Shows the device's position on a map and switches a patrol between online and offline. Going
 * online (button, a "start" command or an "offlineRemind" command) posts a save request, stores
 * the returned record id, sets a local-storage flag in the shared web view, broadcasts a start
 * action and starts the heartbeat service. Going offline reads the user and department ids back
 * from web-view local storage, posts an update with the stored id and broadcasts a stop. The
 * online state lives in AppConstant.IS_START and START_TIME, mirrored in the stored keys U_TRACK
 * and PATROL_START_TIME, which onResume and stopPatrol reload. Map positions come from a location
 * client that the map creates through activate and drops through deactivate.
 */
package com.zenlanor.cyoubike.location;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.zenlanor.cyoubike.MainActivity;
import com.zenlanor.cyoubike.R;
import com.zenlanor.cyoubike.customwebview.x5webview.X5WebViewJSInterface;
import com.zenlanor.cyoubike.data.model.ResultModel;
import com.zenlanor.cyoubike.data.model.XyPatrolLog;
import com.zenlanor.cyoubike.service.DaemonHolder;
import com.zenlanor.cyoubike.service.HeartBeatService;
import com.zenlanor.cyoubike.utils.AppConstant;
import com.zenlanor.cyoubike.utils.GPSUtils;
import com.zenlanor.cyoubike.utils.GsonUtils;
import com.zenlanor.cyoubike.utils.OkHttpCallback;
import com.zenlanor.cyoubike.utils.OkHttpUtils;
import com.zenlanor.cyoubike.utils.Utils;
import com.google.gson.reflect.TypeToken;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 定位
 * 背景定位
 */

public class LocationBackGroundActivity extends BaseActivity implements LocationSource, AMapLocationListener, View.OnClickListener {
    private MapView mMapView;
    private AMap mAMap;
    private TextView statusTextView;
    private TextView timeTextView; //开始和结束的时间
    private TextView gpsSatellites; //卫星数量
    private Button btEnableBackgroundLocation;// 运动轨迹
    private ImageView mImageView;//退出
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    private String TAG = "LocationBackGroundActivityClick";
    /**
     * Key for the server-assigned patrol record id: doSavePatrol's response writes it and
     * doUpdatePatrol sends it back as "id".
     */
    private static final String PATROL_ID_KEY = "PATROL_ID_KEY";
    /**
     * Progress dialog for going online. The timeout handler and the onlineSuccess command both act
     * only while it is showing, so once it is dismissed or cancelled both do nothing.
     */
    private ProgressDialog waitingDialog;
    /**
     * Never assigned here, so it keeps Java's default of 0; it is the what code of the single
     * delayed timeout message.
     */
    private static int MSG_DISMISS_DIALOG;

    /**
     * Built with the no-argument constructor while the activity is being created, so it binds to
     * the main thread and may touch views and dialogs directly.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (MSG_DISMISS_DIALOG == msg.what) {
                // A new wait removes the earlier timeout message. This isShowing check is what
                // makes it harmless once "onlineSuccess" has dismissed the dialog or the user has
                // cancelled it. Only a dialog still showing after 10 s counts as a failed online,
                // and that path runs stopPatrol.
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                    stopPatrol();
                    Toast.makeText(getApplicationContext(), "上线失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_background);
        mMapView = findViewById(R.id.map);
        // The map view must get each lifecycle call from the activity; onCreate is forwarded
        // before init asks it for the map.
        mMapView.onCreate(savedInstanceState);

        // initView must run before resolveIntent, because a start or stop command in the launch
        // intent updates the text views and button it looks up.
        initView();
        init();
        resolveIntent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        // Reload the persisted state so a patrol begun in an earlier instance shows as online
        // again; with IS_START true, startBackgroundLocation only refreshes the display.
        AppConstant.IS_START = getBooleanData("U_TRACK");
        AppConstant.START_TIME = getStringData("PATROL_START_TIME");
        if (AppConstant.IS_START) {
            startBackgroundLocation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        // The finally block makes super.onDestroy run even if map or location teardown throws.
        try {
            mMapView.onDestroy();
            mMapView = null;
            mAMap = null;
            destroyLocation();
        } finally {
            super.onDestroy();
        }
    }

    /**
     * 处理上线、下线通知栏事件。
     */
    private void resolveIntent() {
        // Each branch rereads the same extra, and the values compared are distinct strings, so at
        // most one of stop, start, offlineRemind and onlineSuccess runs per intent; the "finish"
        // and "offlineAlert" extras are checked on their own and can combine with a command.
        String command = getIntent().getStringExtra("command");
        if (command != null && command.equals("stop")) {
            stopPatrol();
        }
        command = getIntent().getStringExtra("command");
        if (command != null && command.equals("start")) {
            startPatrol();
        }
        command = getIntent().getStringExtra("command");
        if (command != null && command.equals("offlineRemind")) {
            offlineRemind();
        }
        //下线后关闭Activity
        String fromBrower = getIntent().getStringExtra("finish");
        // With command "start" and finish "true", startPatrol skips its dialog, performs the
        // online steps, and then the activity closes here.
        if (fromBrower != null && fromBrower.equals("true")) {
            finish();
        }
        String offlineAlert = getIntent().getStringExtra("offlineAlert");
        if (offlineAlert != null && offlineAlert.equals("true")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LocationBackGroundActivity.this);
            builder.setTitle(R.string.notifyTitle);
            builder.setMessage("管理员设置了自动下线，已帮您自动下线");
            builder.show();
        }
        //检查属于后台心跳服务上线后的广播响应
        command = getIntent().getStringExtra("command");
        // This command is the heartbeat side reporting success. Dismissing the dialog here turns
        // the pending 10 s timeout into a no-op, so no failure toast or stopPatrol follows.
        if (command != null && command.equals("onlineSuccess")) {
            if (waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
                Toast.makeText(getApplicationContext(), "上线成功", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // resolveIntent, startPatrol and onKeyDown all read getIntent(); without setIntent they
        // would still see the launch intent's extras.
        setIntent(intent);
        resolveIntent();
    }

    private void initView() {
        btEnableBackgroundLocation = findViewById(R.id.bt_enableBackground);
        btEnableBackgroundLocation.setOnClickListener(this);
        mImageView = findViewById(R.id.imageLogout);
        mImageView.setOnClickListener(this);
        statusTextView = findViewById(R.id.textView);
        timeTextView = findViewById(R.id.timeTextView);
        gpsSatellites = findViewById(R.id.gpsStatsu);
    }

    private void init() {
        if (mAMap == null) {
            // The guard means the map is fetched and styled only once per instance.
            mAMap = mMapView.getMap();
            setUpMap();
        }
    }

    private void setUpMap() {
        // 自定义系统定位小蓝点
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.location_marker));// 设置小蓝点的图标
        myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
        mAMap.setMyLocationStyle(myLocationStyle);
        // Registering this activity as the location source is what makes the map call activate and
        // deactivate below.
        mAMap.setLocationSource(this);// 设置定位监听
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        // Enabling the location layer is what triggers activate, which creates and starts the
        // location client.
        mAMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
        // 设置地图缩放级别
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(16));

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bt_enableBackground) {
            Log.d(TAG, "onClick:bt_enableBackground");
            // The status text is the on-screen state flag: startBackgroundLocation sets it to the
            // stopLocation string and stopBackgroudLocation sets it back to startLocation, so a
            // match here means offline.
            if (statusTextView.getText().equals(getResources().getString(R.string.startLocation))) {
                //开始定位
                startPatrol();
            } else {
                //结束定位
                new AlertDialog.Builder(LocationBackGroundActivity.this)
                        .setMessage("确定要下线吗？")
                        .setPositiveButton("确定", (dialog, which) -> {
                            // Passes false, so the web page is not called back; stopPatrol passes
                            // true.
                            updatePatrol(false);
                            writeLongData("STOP_TIME", System.currentTimeMillis());
                            stopBackgroudLocation();
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "已下线", Toast.LENGTH_SHORT).show();
                        }).setNegativeButton("取消", null).create().show();
            }
        } else if (view.getId() == R.id.imageLogout) {
            Log.d(TAG, "onClick:imageLogout");
            gotoLogin();
        }
    }

    private void startPatrol() {
        // When opened from the browser path (finish is "true") there is no dialog and no timeout.
        // Otherwise removeMessages before the send keeps one timer, so a repeated start restarts
        // the full 10 s.
        String fromBrower = getIntent().getStringExtra("finish");
        if (fromBrower == null || !fromBrower.equals("true")) {
            waitingDialog = new ProgressDialog(this);
            waitingDialog.setMessage("上线中，请稍等...");
            waitingDialog.setIndeterminate(true);
            waitingDialog.setCancelable(true);
            waitingDialog.show();
            mHandler.removeMessages(MSG_DISMISS_DIALOG);
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 10000);
            Utils.firstOnlineSendFlag = true;
        }
        // Milliseconds at start, kept apart from the formatted PATROL_START_TIME string shown on
        // screen.
        writeLongData("START_TIME", System.currentTimeMillis());
        savePatrol();
        // If the location provider is off, startBackgroundLocation only shows the GPS prompt, so
        // the status text and U_TRACK stay unchanged even though the save request has already been
        // sent.
        startBackgroundLocation();
        // 请求忽略电池优化
        if (!isIgnoringBatteryOptimizations()) {
            requestIgnoreBatteryOptimizations();
        }
    }

    private void offlineRemind() {
        // A dialog already showing means an online attempt is in progress, so a repeated remind
        // neither stacks dialogs nor resets the timer. Unlike startPatrol, this path shows the
        // dialog whatever the finish extra holds.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            return;
        }
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setMessage("恢复上线中，请稍等...");
        waitingDialog.setIndeterminate(true);
        waitingDialog.setCancelable(true);
        waitingDialog.show();
        mHandler.removeMessages(MSG_DISMISS_DIALOG);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 10000);
        writeLongData("START_TIME", System.currentTimeMillis());
        Utils.firstOnlineSendFlag = true;
        savePatrol();
        startBackgroundLocation();
        // 请求忽略电池优化
        if (!isIgnoringBatteryOptimizations()) {
            requestIgnoreBatteryOptimizations();
        }
    }

    private void stopPatrol() {
        // Reloads the stored state so that a fresh instance started by a stop command knows
        // whether a patrol is running; when offline it does nothing, so a repeated stop or a late
        // timeout is harmless.
        AppConstant.IS_START = getBooleanData("U_TRACK");
        AppConstant.START_TIME = getStringData("PATROL_START_TIME");
        if (AppConstant.IS_START) {
            updatePatrol(true);
            writeLongData("STOP_TIME", System.currentTimeMillis());
            stopBackgroudLocation();
        }
    }

    private void savePatrol() {
        try {
            // If the stored ids are null or not numeric, Long.valueOf in doSavePatrol throws, the
            // catch below logs it, and the flag, broadcast and service start are skipped.
            String userId = getStringData("userId");
            String deptId = getStringData("deptId");
            String username = getStringData("username");
            doSavePatrol(userId, deptId);
            // updatePatrol resets this flag to '0' when going offline.
            X5WebViewJSInterface.getX5WebView().evaluateJavascript("window.localStorage.setItem('xy_patrol', '1')", null);
            Intent intent = new Intent();
            // The stop broadcast in updatePatrol uses the same action and command with action
            // "stop", but sends no username.
            intent.setAction("com.zenlanor.cyoubike.sip");
            intent.putExtra("command", "patrol_action");
            intent.putExtra("action", "start");
            intent.putExtra("userId", userId);
            intent.putExtra("username", username);
            sendBroadcast(intent);
            //后台心跳服务开始工作
            Intent mServiceIntent = new Intent(getApplicationContext(), HeartBeatService.class);
            getApplicationContext().startService(mServiceIntent);
        } catch (Exception e) {
            Log.e("savePatrol", "上线记录异常" + e.getMessage());
        }
    }

    private void doSavePatrol(String userId, String deptId) {
        String url = "https://api.example/app/v1/personnel/savePatrol";
        HashMap<String, Long> varMap = new HashMap<>();
        // Both values go in as Long, so the JSON carries numbers: a deptId of "7" and a userId of
        // "12" give {"sysDeptId":7,"bikeBarcode":12} (map order may vary).
        varMap.put("sysDeptId", Long.valueOf(deptId));
        varMap.put("bikeBarcode", Long.valueOf(userId));
        String jsonStr = GsonUtils.gson.toJson(varMap);
        OkHttpUtils.getInstance().post(url, jsonStr,
                new OkHttpCallback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is parsed as a ResultModel wrapping an XyPatrolLog, and only
                        // its id is kept, for the later update call.
                        String jsonStr = response.body().string();
                        XyPatrolLog data = ((ResultModel<XyPatrolLog>) GsonUtils.fromJson(jsonStr, new TypeToken<ResultModel<XyPatrolLog>>() {
                        }.getType())).getData();
                        writeLongData(PATROL_ID_KEY, data.getId());
                    }
                });
    }

    private void updatePatrol(boolean isWeb) {
        try {
            // The script's value is the string "a,b". It arrives JSON-quoted, for example
            // "\"12,34\"", which the quote stripping below turns into 12,34. If an item is missing
            // from local storage, the concatenation gives "null", whose Long.valueOf then fails
            // inside doUpdatePatrol's catch.
            X5WebViewJSInterface.getX5WebView().evaluateJavascript("var a = window.localStorage.getItem('xy_userId');var b = window.localStorage.getItem('xy_deptId');a + ',' + b", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The limit of -1 keeps a trailing empty field, so "12," splits into ["12",
                    // ""] rather than a single element.
                    String[] ids = value.replaceAll("\"", "").split(",", -1);
                    // Failures in doUpdatePatrol are swallowed, so the flag reset and stop
                    // broadcast below still run.
                    doUpdatePatrol(ids[0], ids[1]);
                    if (isWeb) {
                        X5WebViewJSInterface.getX5WebView().evaluateJavascript("nativeCallJsWithUpdatePatrol()", null);
                    }
                    X5WebViewJSInterface.getX5WebView().evaluateJavascript("window.localStorage.setItem('xy_patrol', '0')", null);
                    String userId = ids[0];
                    Intent intent = new Intent();
                    intent.setAction("com.zenlanor.cyoubike.sip");
                    intent.putExtra("command", "patrol_action");
                    intent.putExtra("action", "stop");
                    intent.putExtra("userId", userId);
                    sendBroadcast(intent);
                }
            });
        } catch (Exception e) {
            Log.e("updatePatrol", "下线记录异常" + e.getMessage());
        }
    }

    private void doUpdatePatrol(String userId, String deptId) {
        try {
            String url = "https://api.example/app/v1/personnel/updatePatrol";
            HashMap<String, Long> varMap = new HashMap<>();
            // The id written by the latest save response; if that response never arrived, whatever
            // getLongData returns for the key is sent.
            varMap.put("id", getLongData(PATROL_ID_KEY));
            varMap.put("sysDeptId", Long.valueOf(deptId));
            varMap.put("bikeBarcode", Long.valueOf(userId));
            String jsonStr = GsonUtils.gson.toJson(varMap);
            // A bare OkHttpCallback is passed, so the server's reply is not read here.
            OkHttpUtils.getInstance().post(url, jsonStr, new OkHttpCallback());
        } catch (Exception e) {
        }
    }

    private void gotoLogin() {
        // Logging out reuses the back-key path instead of duplicating its navigation.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
    }

    @Override
    public boolean onKeyDown(int nKeyCode, KeyEvent event) {
        if (nKeyCode == KeyEvent.KEYCODE_BACK) {
            String command = getIntent().getStringExtra("command");
            // && binds tighter than ||, so MainActivity is started when the intent's command is
            // "notification" or when the web view has no page to go back to.
            if (command != null && command.equals("notification") || !X5WebViewJSInterface.getX5WebView().canGoBack()) {
                startActivity(new Intent(this, MainActivity.class));
            }
            // Whatever the branch above did, the shared web view is reset to the server route and
            // the activity closes, consuming the key.
            X5WebViewJSInterface.getX5WebView().loadWebUrl("file:///android_asset/index.html#/server");
            finish();
            return true;
        }
        return super.onKeyDown(nKeyCode, event);
    }

    private void startBackgroundLocation() {
        // With GPS off, nothing below runs: the status text, start time and U_TRACK stay as they
        // were.
        if (!GPSUtils.getInstance(getApplicationContext()).isLocationProviderEnabled()) {
            //弹出对话框提示是否开启GPS
            openGPS();
            return;
        }
        // When already online, only the stored start time is shown again, reloaded if the
        // in-memory copy is empty. Otherwise the current time is formatted with a dash between
        // date and time and persisted.
        if (AppConstant.IS_START) {
            if ("".equals(AppConstant.START_TIME)) {
                AppConstant.START_TIME = getStringData("PATROL_START_TIME");
            }
            timeTextView.setText("开始时间：" + AppConstant.START_TIME);
        } else {
            AppConstant.IS_START = true;
            AppConstant.START_TIME = new SimpleDateFormat("yyyy-MM-dd-HH:mm").format(new Date());
            writeStringData("PATROL_START_TIME", AppConstant.START_TIME);
            timeTextView.setText("开始时间：" + AppConstant.START_TIME);
        }
        // This text is what onClick reads to decide that the next press goes offline.
        statusTextView.setText(getResources().getString(R.string.stopLocation));
        Drawable drawable = getDrawable(R.drawable.walk_switch);
        btEnableBackgroundLocation.setBackground(drawable);
        // Persisted so that onResume and stopPatrol can see the patrol is running after the
        // activity is recreated.
        writeBooleanData("U_TRACK", true);
    }

    /**
     * 结束定位
     */
    private void stopBackgroudLocation() {
        // Resets the in-memory flag, the button and the display; persisting U_TRACK as false below
        // stops onResume from restarting the online display.
        AppConstant.IS_START = false;
        statusTextView.setText(getResources().getString(R.string.startLocation));
        Drawable drawable = getDrawable(R.drawable.walk);
        btEnableBackgroundLocation.setBackground(drawable);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        Date date = new Date();
        simpleDateFormat.format(date);
        timeTextView.setText("");
        writeBooleanData("U_TRACK", false);
        //后台心跳服务停止工作
        DaemonHolder.stopService();
    }

    public void updateLog() {
        try {
            Log.e("开始", "uploadLog");
            // Any exception from the upload is printed and not rethrown.
            OkHttpUtils.getInstance().uploadLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openGPS() {
        // Shown when startBackgroundLocation finds the location provider off; the positive button
        // opens the system location settings.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("请先开启GPS再开始巡检").setMessage("开启定位").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 887; the screen is launched for a result.
                startActivityForResult(intent, 887);
                dialog.dismiss();
            }
        }).setNegativeButton("取消", null).create();
        dialog.show();

    }

    /**
     * 检查是否忽略电池优化
     */
    private boolean isIgnoringBatteryOptimizations() {
        // Defaults to false, so a missing PowerManager leads startPatrol and offlineRemind to ask
        // for the exemption.
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return isIgnoring;

    }

    /**
     * 请求忽略电池优化
     */

    public void requestIgnoreBatteryOptimizations() {
        try {
            // Opens the system prompt asking the user to exempt this package from battery
            // optimization; a failure such as no activity handling the intent is caught and
            // printed.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        // 设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mLocationClient.startLocation();
    }

    /**
     * Pauses updates but keeps the client, unlike deactivate, which destroys it.
     */
    private void stopLocation() {
        // 停止定位
        mLocationClient.stopLocation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 销毁定位
     */
    private void destroyLocation() {
        // Called from onDestroy; if deactivate already ran, mLocationClient is null and nothing is
        // released twice.
        if (null != mLocationClient) {
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        if (null != mLocationOption) {
            mLocationOption = null;
        }
    }


    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Results are forwarded only while the map has an active listener. Error code 0 means
        // success; any other code is logged and shown in the satellite view.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                mListener.onLocationChanged(amapLocation);
                // The view shows two counts, quality-report GPS satellites then the location's
                // satellite count, so 7 and 9 display as "7,9".
                int gpssatellitesnum = amapLocation.getLocationQualityReport().getGPSSatellites();
                int gpss = amapLocation.getSatellites();
                gpsSatellites.setText(gpssatellitesnum + "," + gpss);
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
                gpsSatellites.setText("定位失败," + amapLocation.getErrorCode());
            }

        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The client is built once; a later activate while it exists only replaces the listener.
        mListener = listener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(getApplicationContext());
            mLocationOption = getDefaultOption();
            mLocationClient.setLocationListener(this);
            // 设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            // 启动定位
            mLocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Stops and destroys the client and nulls it, so the next activate builds a fresh one with
        // new options.
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    /**
     * 设置定位模式选择
     */
    private AMapLocationClientOption getDefaultOption() {
        // Continuous high-accuracy updates that prefer GPS, with address lookup, Wi-Fi scanning
        // and cached locations on, sensors off, and the HTTP timeout taken from AppConstant. The
        // protocol setting is made on the class, not on mOption, so it applies process-wide.
        AMapLocationClientOption mOption = new AMapLocationClientOption();

        /*
         * 设置定位模式为 AMapLocationMode.Hight_Accuracy，高精度模式。
         */
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        /*
         * 设置是否优先返回GPS定位结果
         */

        mOption.setGpsFirst(true);
        /*
         * 设置网络请求超时时间
         */
        mOption.setHttpTimeOut(AppConstant.LOCATION_HTTPTIMEOUT);

        /*
         * 设置是否需要显示地址信息
         */
        mOption.setNeedAddress(true);

        /*
         * 设置是否单次定位
         */
        mOption.setOnceLocation(false);

        /*
         * 设置是否获取最近的定位结果
         */
        mOption.setOnceLocationLatest(false);

        /*
         * 设置定位使用的HTTP协议
         */
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);

        /*
         * 设置是否开启传感器
         */
        mOption.setSensorEnable(false);

        /*
         * 设置是否开启wifi扫描
         */
        mOption.setWifiScan(true);

        /*
         * 设置是否使用缓存定位
         */
        mOption.setLocationCacheEnable(true);

        return mOption;
    }

    //普通对话框
    private void commonDialog() {
        // The positive button leads to jumpStartInterface, which tries to open the vendor's
        // autostart or protection screen; the negative button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("由于Android系统限制，需要您手动开启本软件的自启动权限，并将本软件设置为受保护应用及运行后台运行，从而保证软件最佳的运行环境。");
        builder.setNegativeButton("暂不设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("立即设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                jumpStartInterface(LocationBackGroundActivity.this);
            }
        });
        builder.create().show();
    }

    /**
     * Picks a settings screen by exact, case-sensitive comparison of Build.MANUFACTURER, so a
     * value in any other spelling falls to the final else. Branches that set only an action leave
     * componentName null, so the intent is resolved by action. Any exception, such as the named
     * component not existing, falls back to the general settings screen.
     */
    public void jumpStartInterface(Context mContext) {
        Intent intent = new Intent();
        try {
            // NEW_TASK lets the given Context start the activity even when it is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Log.e(TAG, "******************当前手机型号为：" + getMobileType());

            ComponentName componentName = null;

            if (getMobileType().equals("Xiaomi")) {//小米
                componentName = new ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");

            } else if (getMobileType().equals("Letv")) { //乐视
                intent.setAction("com.letv.android.permissionautoboot");

            } else if (getMobileType().equals("samsung")) {//三星
                componentName = new ComponentName("com.samsung.android.sm_cn",
                        "com.samsung.android.sm.ui.ram.AutoRunActivity");

            } else if (getMobileType().equals("HUAWEI")) {//华为
                componentName = new ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity");

            } else if (getMobileType().equals("vivo")) {//VIVO
                componentName = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");

            } else if (getMobileType().equals("Meizu")) {//魅族
                componentName = ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity");


            } else if (getMobileType().equals("OPPO")) {//OPPO
                componentName = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");

                Intent intents = new Intent();
                // Used only to test with resolveActivity whether the first screen exists; if
                // nothing resolves, the alternative component is chosen instead.
                intents.setClassName("com.oppo.safe/.permission.startup","StartupAppListActivity");//跳到应用启动管理的页面
                if (mContext.getPackageManager().resolveActivity(intents, 0) == null) {//说明系统中不存在这个activity
                    componentName = ComponentName.unflattenFromString("com.coloros.safecenter/.startupapp.StartupAppListActivity");
                }else{
                    componentName = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");
                }

            } else if (getMobileType().equals("ulong")) {//酷派
                componentName = new ComponentName("com.yulong.android.coolsafe", ".ui.activity.autorun.AutoRunListActivity");
            } else {
                // 以下为其他手机厂商

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", mContext.getPackageName());
                }
            }

            // For branches that set only an action, componentName is null here, which leaves the
            // intent resolved by its action.
            intent.setComponent(componentName);
            mContext.startActivity(intent);

        } catch (Exception e) {//抛出异常就直接打开设置页面

            intent = new Intent(Settings.ACTION_SETTINGS);
            mContext.startActivity(intent);

        }

    }

    /**
     * 手机型号
     *
     * @return 手机型号
     */
    private static String getMobileType() {
        // Raw manufacturer string from the build, compared exactly in jumpStartInterface.
        return Build.MANUFACTURER;

    }


}
