/*
 * Serves as the default OkHttp callback and only logs. Failures are logged with the request URL
 * and message, and responses with the URL, status code and the whole body read as a string.
 */
package com.zenlanor.cyoubike.utils;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class OkHttpCallback implements Callback {
    private static final String TAG = "OkHttpCallback";

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, call.request().url() + " failed: " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d(TAG, call.request().url() + " " + response.code() + " " + response.body().string());
    }
}
