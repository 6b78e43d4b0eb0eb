/*
 * Request codes used when starting activities for results, so the result handler can tell camera,
 * file-chooser, recording and image-selection results apart.
 */
package com.zenlanor.cyoubike.customwebview.utils;

public class WebviewGlobals {

    // 拍照的请求码
    public static final int CAMERA_REQUEST_CODE = 1111;
    // 文件选择的请求码
    public static final int CHOOSE_FILE_REQUEST_CODE = 2222;
    // 录音的请求码
    public static final int RECORD_REQUEST_CODE = 3333;

    public static final int CHOOSE_IMAGES_REQUEST_CODE = 444;
}
