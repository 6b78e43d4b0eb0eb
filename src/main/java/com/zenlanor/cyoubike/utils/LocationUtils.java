/*
 * Wraps one AMap location client. The constructor fixes the mode, single or continuous updates and
 * address lookup, startLocation and stopLocation drive the client, and every result, success or
 * failure, reaches the listener as one onItemClick call.
 */
package com.zenlanor.cyoubike.utils;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 单次定位
 */
public class LocationUtils implements AMapLocationListener {
    private static final String TAG = "LocationUtils";
    private final AMapLocationClient mLocationClient;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(double lon, double lat, AMapLocation aMapLocation, String simpleAddress, String detailAddress);
    }

    public LocationUtils(Context context) {
        this(context, true);
    }

    LocationUtils(Context context, boolean onceLocation) {
        mLocationClient = new AMapLocationClient(context.getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AppConstant.aMapLocationMode);
        option.setOnceLocation(onceLocation);
        // GPS-first follows onceLocation, so only single fixes wait for GPS; the mode is read from
        // AppConstant once here.
        option.setGpsFirst(onceLocation);
        option.setNeedAddress(true);
        option.setHttpTimeOut(AppConstant.LOCATION_HTTPTIMEOUT);
        mLocationClient.setLocationOption(option);
        mLocationClient.setLocationListener(this);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void startLocation() {
        mLocationClient.startLocation();
    }

    public void stopLocation() {
        mLocationClient.stopLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Results that arrive before a listener is set are dropped.
        if (onItemClickListener == null) {
            return;
        }
        // Error code 0 is success; simpleAddress is the district and the street joined with no
        // separator.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            onItemClickListener.onItemClick(aMapLocation.getLongitude(), aMapLocation.getLatitude(), aMapLocation,
                    aMapLocation.getDistrict() + aMapLocation.getStreet(), aMapLocation.getAddress());
        } else {
            Log.e(TAG, "定位失败:" + (aMapLocation == null ? "null" : aMapLocation.getErrorCode() + " " + aMapLocation.getErrorInfo()));
            // A failure still calls back, with zero coordinates, a null location and empty
            // addresses, so listeners must check the location for null.
            onItemClickListener.onItemClick(0, 0, null, "", "");
        }
    }
}
