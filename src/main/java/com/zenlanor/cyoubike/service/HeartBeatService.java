/*
 * Tracks the device position in the background while the stored "U_TRACK" flag is set. On service
 * start and on each heartbeat (every 30 seconds), getPosition builds the AMap location client on
 * first use and starts continuous location once, with a foreground notification for background
 * mode. Each successful fix becomes a LocationModel that is written to the file log, queued on
 * AppConstant.myQueue and posted through dataObervable to the ReportObserver registered in the
 * constructor, and its time is saved under "UPDATE_TIME". The fields mLocationClient, isRunning
 * and notification carry that state between calls, and stopLocation resets all three so the next
 * getPosition rebuilds and restarts everything.
 */
package com.zenlanor.cyoubike.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zenlanor.cyoubike.R;
import com.zenlanor.cyoubike.biz.DataObervable;
import com.zenlanor.cyoubike.biz.ReportObserver;
import com.zenlanor.cyoubike.data.model.LocationModel;
import com.zenlanor.cyoubike.location.LocationBackGroundActivity;
import com.zenlanor.cyoubike.utils.AppConstant;
import com.zenlanor.cyoubike.utils.FileUtils;
import com.zenlanor.cyoubike.utils.GPSUtils;
import com.zenlanor.cyoubike.utils.GsonUtils;
import com.zenlanor.cyoubike.utils.Utils;

public class HeartBeatService extends AbsHeartBeatService {
    private static final String TAG = "HeartBeatService";
    private static final String NOTIFICATION_CHANNEL_NAME = "HeartBeatService";
    /**
     * Checked for null in init and never reset, so the background-location alarm is scheduled only
     * once per service instance.
     */
    AlarmManager alarmManager;
    AMapLocationClient mLocationClient;
    AMapLocationClientOption mLocationOption;
    Notification notification;
    /**
     * Stops repeated heartbeats from calling startLocation on a client that is already running;
     * only stopLocation clears it.
     */
    boolean isRunning = false;
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());


    /**
     * The AMap client calls this for every fix, at the interval set in init, once startLocation
     * has run.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (null == amapLocation) {
                Log.i(TAG, "amapLocation is null!");
                FileUtils.write2File("定位回调amapLocation is null");
                return;
            }
            // Only error code 0 produces a LocationModel; any other code is written to the file
            // log and nothing is queued or posted.
            if (amapLocation.getErrorCode() == 0) {

                LocationModel model = new LocationModel();
                // The casts truncate bearing and speed, so a bearing of 12.9 is stored as 12.
                model.setCourse((int) amapLocation.getBearing());
                // Concatenating with "" turns the double into its decimal string, so 31.2304
                // becomes "31.2304".
                model.setLatitude(amapLocation.getLatitude() + "");
                model.setLongitude(amapLocation.getLongitude() + "");
                model.setSpeed((int) amapLocation.getSpeed());
                String currentTime = Utils.formatUTC(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                model.setTime(currentTime);
                FileUtils.write2File(GsonUtils.objToStr(model));
                // The model is queued first, then passed to observers, then a report notice is
                // sent, and finally the fix time is stored under "UPDATE_TIME" in milliseconds.
                AppConstant.myQueue.enQueue(model);
                dataObervable.postNewData(model);
                Utils.sendReportNotice();
                writeLongData("UPDATE_TIME",System.currentTimeMillis());
                Log.i(TAG,currentTime + ",longitude:" + amapLocation.getLongitude() +  ",latitude：" + amapLocation.getLatitude());
            } else {
                //定位失败
                FileUtils.write2File(Utils.formatUTC(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "----获取位置信息失败：" + amapLocation.getErrorCode());
                Log.i(TAG, "amapLocation has exception errorCode:" + amapLocation.getErrorCode());
            }
        }
    };

    private NotificationManager notificationManager = null;
    boolean isCreateChannel = false;
    ReportObserver reportObserver = new ReportObserver("reportData");
    DataObervable dataObervable;

    /**
     * The observer is registered here, before any fix can arrive, so every postNewData call from
     * the listener reaches reportObserver.
     */
    public HeartBeatService() {
        dataObervable = new DataObervable();
        dataObervable.addObserver(reportObserver);
    }

    @Override
    public void onStartService() {
        Log.d(TAG, "onStartService()");
        FileUtils.write2File("HeartBeatService-onStartService");
        getPosition();
    }

    @Override
    public void onStopService() {
        Log.e(TAG, "onStopService()");
        FileUtils.write2File("HeartBeatService-onStopService");
        stopLocation();
    }

    @Override
    public long getHeartBeatMillis() {
        // The heartbeat period is 30 * 1000 = 30000 ms.
        return 30 * 1000;
    }

    @Override
    public long getDelayExecutedMillis() {
        return 0;
    }


    @Override
    public void onHeartBeat() {
        Log.d(TAG, "onHeartBeat()");
        FileUtils.write2File("HeartBeatService-onHeartBeat");
        getPosition();
    }

    /**
     * The client is rebuilt after each stopLocation, but mLocationOption is kept, so a rebuilt
     * client gets the same settings, and the listener is attached to each new client.
     */
    private void init() {
        //初始化定位
        if (null == mLocationClient) {
            mLocationClient = new AMapLocationClient(getApplicationContext());
        }
        if (mLocationOption == null) {
            FileUtils.write2File("mLocationOption == null");
            //初始化AMapLocationClientOption对象
            mLocationOption = new AMapLocationClientOption();
            //设置定位模式
            mLocationOption.setLocationMode(AppConstant.aMapLocationMode);
            //设置定位间隔,单位毫秒
            mLocationOption.setInterval(AppConstant.LOCATION_INTERVAL);
            //设置是否单次定位
            mLocationOption.setOnceLocation(false);
            //设置是否等待wifi刷新
            mLocationOption.setOnceLocationLatest(false);
            //设置网络请求超时时间
            mLocationOption.setHttpTimeOut(60 * 1000);
            //设置是否需要地址信息
            mLocationOption.setNeedAddress(false);
            mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
        }
        // Each init sets the option and listener again, so a client rebuilt after stopLocation
        // still reports to mLocationListener.
        if (null != mLocationClient) {
            mLocationClient.setLocationOption(mLocationOption);
            //设置定位监听
            mLocationClient.setLocationListener(mLocationListener);
        }
        if (alarmManager == null) {
            // The alarm time is the current elapsed-realtime clock plus 3000 ms; at an elapsed
            // time of 100000 ms it fires at 103000 ms and can wake the device.
            long delay = SystemClock.elapsedRealtime();
            Intent intent = new Intent("location_in_background");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            //3秒后发送一次后台定位广播
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay + 3000, pendingIntent);
        }
    }

    /**
     * Reads "U_TRACK" and "PATROL_START_TIME" from storage into the AppConstant globals on every
     * call, so a changed flag takes effect on the next heartbeat. When the flag is false nothing
     * starts, but a client that is already running is not stopped here.
     */
    public void getPosition() {
        if (mLocationClient == null) {
            FileUtils.write2File("mLocationClient == null");
            init();
        }
        AppConstant.IS_START = getBooleanData("U_TRACK");
        AppConstant.START_TIME = getStringData("PATROL_START_TIME");
        if (AppConstant.IS_START) {
            startLocation();
        }

    }

    /**
     * Expects mLocationClient to be non-null; getPosition ensures this by calling init first.
     */
    private void startLocation() {
        // Background location is enabled only while notification is null. stopLocation resets
        // that field, so each new client gets it.
        if (notification == null) {
            notification = buildNotification();
            // The notification is shown with id 2001 while background location is enabled.
            mLocationClient.enableBackgroundLocation(2001, notification);
        }
        if (!isRunning) {
            mLocationClient.startLocation();
            isRunning = true;
        }
    }

    /**
     * Once the client has been torn down, a second call only logs and returns.
     */
    public void stopLocation() {
        FileUtils.write2File("stopLocation");
        if (null == mLocationClient) {
            Log.e(TAG,"mLocationClient is null");
            return;
        }
        // Background mode is released before the client is stopped and destroyed. Nulling the
        // field makes the next getPosition build a new client, clearing isRunning lets that
        // client start, and clearing notification enables its background mode.
        mLocationClient.disableBackgroundLocation(true);
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        mLocationClient = null;
        isRunning = false;
        notification = null;
    }


    /**
     * On Android O and later, reads a GPS location only to log it, creates the notification
     * channel once per instance (id is the package name), and builds a notification that opens
     * LocationBackGroundActivity with its parent stack.
     */
    private Notification buildNotification() {

        Notification.Builder builder = null;
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android O及以上需要通过通知渠道创建通知栏
            Location location = GPSUtils.getInstance(getApplicationContext()).getLocation();
            if (location != null) {
                FileUtils.write2File("通知栏-GPS:" + location.getLatitude() + "," + location.getLongitude() + ",speed," + location.getSpeed() + "," + location.getAltitude() + "," + location.getAccuracy());
            } else {
                FileUtils.write2File("通知栏: location is null");
            }
            if (null == notificationManager) {
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = getPackageName();
            if (!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);//开启通知灯
                notificationChannel.setLightColor(Color.BLUE); //通知灯颜色
                notificationChannel.setShowBadge(true); //显示角标

                // Vibration and sound are both turned off, so the location notice stays silent.
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                // A single zero entry in the pattern means no vibration.
                long[] vibrations = {0};
                notificationChannel.setVibrationPattern(vibrations);

                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        Intent intent = new Intent(HeartBeatService.this, LocationBackGroundActivity.class);
        intent.putExtra("command", "notification");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // Adds the back stack
        stackBuilder.addParentStack(intent.getComponent());
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT lets a rebuilt notification reuse the same
        // pending intent and update its extras.
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(Utils.getAppName(HeartBeatService.this))
                .setContentText("定位服务")
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setWhen(System.currentTimeMillis());
        // build() requires API 16 or later; older versions use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }
}
