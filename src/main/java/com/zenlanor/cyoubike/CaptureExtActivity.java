package com.zenlanor.cyoubike;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 扫码界面，扫描结果以 Intents.Scan.RESULT 返回
 */
public class CaptureExtActivity extends CaptureActivity {
}
