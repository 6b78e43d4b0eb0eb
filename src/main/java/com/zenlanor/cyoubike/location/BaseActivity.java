/*
 * Gives activities typed read and write helpers over the private preferences file named by
 * AbsHeartBeatService.SP_NAME. Values written here are visible to the heartbeat service and the
 * other way round.
 */
package com.zenlanor.cyoubike.location;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.zenlanor.cyoubike.service.AbsHeartBeatService;

/**
 * 与心跳服务共用同一个配置文件
 */
public class BaseActivity extends AppCompatActivity {

    private SharedPreferences sp() {
        return getSharedPreferences(AbsHeartBeatService.SP_NAME, MODE_PRIVATE);
    }

    public boolean getBooleanData(String key) {
        // Missing keys read as false, "" or 0.
        return sp().getBoolean(key, false);
    }

    public String getStringData(String key) {
        return sp().getString(key, "");
    }

    public long getLongData(String key) {
        return sp().getLong(key, 0);
    }

    public void writeBooleanData(String key, boolean value) {
        // apply updates memory at once and writes to disk later, so a read right after sees the
        // new value.
        sp().edit().putBoolean(key, value).apply();
    }

    public void writeStringData(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public void writeLongData(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }
}
