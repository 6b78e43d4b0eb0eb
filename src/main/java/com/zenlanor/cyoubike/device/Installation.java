/*
 * Returns a random UUID for this install, kept in a file in the app's private files directory and
 * created on the first call. Later calls read the same file.
 */
package com.zenlanor.cyoubike.device;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * 本次安装的唯一id，第一次使用时生成并保存
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * synchronized stops two first calls in this process from both writing a new id.
     */
    public static synchronized String id(Context context) {
        File file = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!file.exists()) {
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // I/O errors become an unchecked RuntimeException, so callers have no checked
            // exception to handle.
            throw new RuntimeException(e);
        }
    }
}
