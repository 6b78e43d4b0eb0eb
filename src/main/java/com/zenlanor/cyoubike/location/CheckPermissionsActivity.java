/*
 * Requests whichever of six runtime permissions are not yet granted, once per activity instance.
 * It closes right away when none are missing, or after the user answers the dialog, whatever the
 * answer.
 */
package com.zenlanor.cyoubike.location;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请应用需要的权限，结束后关闭
 */
public class CheckPermissionsActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * The permission dialog pauses and resumes this activity. Without this flag onResume would ask
     * again in a loop.
     */
    private boolean asked = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (asked) {
            return;
        }
        List<String> needed = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        // With everything already granted, the activity finishes without showing anything.
        if (needed.isEmpty()) {
            finish();
            return;
        }
        asked = true;
        ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity finishes whatever was granted, and the grant results are not read.
        finish();
    }
}
