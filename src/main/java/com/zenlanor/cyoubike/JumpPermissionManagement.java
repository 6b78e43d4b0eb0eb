/*
 * Opens the phone maker's own permission screen for this app, choosing it by Build.MANUFACTURER,
 * and otherwise the system app-details page. GoToSetting builds one intent and tries it. If the
 * target screen is missing or refused, it retries with the app-details intent.
 */
package com.zenlanor.cyoubike;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zenlanor.cyoubike.push.MobileBrand;

/**
 * 跳转到各厂商的权限管理界面，其他手机跳到应用详情
 */
public class JumpPermissionManagement {
    private static final String TAG = "JumpPermissionManagement";

    public static void GoToSetting(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent();
        // Build.MANUFACTURER must equal a MobileBrand string exactly for a case to match, because
        // string switches compare case-sensitively. Any other value takes the default branch.
        switch (Build.MANUFACTURER) {
            case MobileBrand.HUAWEI:
                // The component-only intents (Huawei, Sony, Oppo, LG, Letv) carry no package name,
                // so those screens open without pointing at this app. Only the Xiaomi and Meizu
                // actions pass it as an extra.
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
                break;
            case MobileBrand.XIAOMI:
                intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                intent.putExtra("extra_pkgname", packageName);
                break;
            case MobileBrand.MEIZU:
                intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
                intent.putExtra("packageName", packageName);
                break;
            case MobileBrand.SONY:
                intent.setComponent(new ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity"));
                break;
            case MobileBrand.OPPO:
                intent.setComponent(new ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity"));
                break;
            case MobileBrand.LG:
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity"));
                break;
            case MobileBrand.LETV:
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.PermissionAndApps"));
                break;
            default:
                intent = appDetails(packageName);
                break;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "GoToSetting: " + e.getMessage());
            activity.startActivity(appDetails(packageName));
        }
    }

    private static Intent appDetails(String packageName) {
        // Uri.fromParts gives package:<name>, which the details action uses to pick the app.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
    }
}
