/*
 * Appends timestamped lines to log.txt in the app's files directory, which is the same file that
 * OkHttpUtils.uploadLog sends.
 */
package com.zenlanor.cyoubike.utils;

import android.util.Log;

import com.zenlanor.cyoubike.THApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
    private static final String TAG = "FileUtils";

    static File logFile() {
        return new File(THApplication.getContext().getFilesDir(), "log.txt");
    }

    // 追加一行日志
    public static synchronized void write2File(String content) {
        // Append mode keeps earlier lines, and synchronized stops two callers from interleaving
        // here; a failed write is only logged.
        try (FileWriter writer = new FileWriter(logFile(), true)) {
            writer.write(Utils.formatUTC(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + " " + content + "\n");
        } catch (IOException e) {
            Log.e(TAG, "write2File: " + e.getMessage());
        }
    }
}
