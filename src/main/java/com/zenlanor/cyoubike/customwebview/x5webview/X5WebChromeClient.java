/*
 * Stores the page's pending file-upload callback in one of two forms: the single-Uri form from
 * openFileChooser or the Uri[] form from onShowFileChooser. It opens no picker itself. The caller
 * reads and answers the callback later through the getters, then clears it with the setters. A new
 * request overwrites the stored callback of its kind.
 */
package com.zenlanor.cyoubike.customwebview.x5webview;

import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * 保存页面文件选择的回调，选择结果由 MainActivity 交回页面
 */
public class X5WebChromeClient extends WebChromeClient {
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mUploadCallbackAboveL = filePathCallback;
        // Returning true tells the web view the request is being handled, so the page waits until
        // the stored callback is answered.
        return true;
    }

    public ValueCallback<Uri> getmUploadMessage() {
        return mUploadMessage;
    }

    public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }

    public ValueCallback<Uri[]> getmUploadCallbackAboveL() {
        return mUploadCallbackAboveL;
    }

    public void setmUploadCallbackAboveL(ValueCallback<Uri[]> mUploadCallbackAboveL) {
        this.mUploadCallbackAboveL = mUploadCallbackAboveL;
    }
}
