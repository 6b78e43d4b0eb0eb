/*
 * Sends the app's HTTP requests through one OkHttpClient with a 10 s connect timeout and a 30 s
 * read timeout. Every call is enqueued, so callbacks run on OkHttp threads. post and uploadLog
 * route their URL through resolve and send AppConstant.ADMIN_TOKEN, read at call time, as
 * Authorization.
 */
package com.zenlanor.cyoubike.utils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpUtils {
    /**
     * Setting (Java system property) that points the server addresses named in the code at another
     * base URL, for example -Dcyoubike.baseUrl=http://127.0.0.1:8080 for a server on this machine.
     */
    public static final String BASE_URL_PROPERTY = "cyoubike.baseUrl";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpUtils instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /**
     * The property is read on every call, so it can change while the app runs. Only scheme, host
     * and port come from the base; path, query and fragment stay those of url. A base without an
     * explicit port gets its scheme's default port.
     */
    private static HttpUrl resolve(String url) {
        // HttpUrl.get throws IllegalArgumentException on a malformed url or base.
        HttpUrl httpUrl = HttpUrl.get(url);
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            return httpUrl;
        }
        HttpUrl baseUrl = HttpUrl.get(base);
        return httpUrl.newBuilder().scheme(baseUrl.scheme()).host(baseUrl.host()).port(baseUrl.port()).build();
    }

    // 带token的json请求
    public void post(String url, String json, Callback callback) {
        Request request = new Request.Builder()
                .url(resolve(url))
                .header("Authorization", AppConstant.ADMIN_TOKEN)
                .post(RequestBody.create(JSON, json))
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void get(String url, Callback callback) {
        // Unlike post, the URL is used as given and no Authorization header is set.
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    // 上传日志文件
    public void uploadLog() {
        File file = FileUtils.logFile();
        // The log goes as multipart field file, named log.txt and typed text/plain; the reply is
        // only logged.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), file))
                .build();
        Request request = new Request.Builder()
                .url(resolve("https://api.example/app/v1/personnel/uploadLog"))
                .header("Authorization", AppConstant.ADMIN_TOKEN)
                .post(body)
                .build();
        client.newCall(request).enqueue(new OkHttpCallback());
    }
}
