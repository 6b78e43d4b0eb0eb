/*
 * Robolectric tests for the page's file input, barcode scan and NFC paths. A test first opens the
 * WebChromeClient file chooser with a callback that records what the page would receive. A bridge
 * method then starts a picker, camera, document chooser, recorder, scanner or NFC screen for a
 * result. The test feeds a result back to MainActivity and checks the Uri array, or the JavaScript
 * sent to the page. MainActivity is launched before every test. The permission test binds the
 * permission library's BridgeService so its request screen can be shown and answered.
 */
package com.zenlanor.cyoubike;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.yanzhenjie.permission.bridge.BridgeActivity;
import com.yanzhenjie.permission.bridge.BridgeService;
import com.zenlanor.cyoubike.customwebview.utils.WebviewGlobals;
import com.zenlanor.cyoubike.customwebview.x5webview.X5WebViewJSInterface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileScanNfcTest {
    private final AppHost host = new AppHost();
    /**
     * Every answer the file input's callback receives, in order; a null entry means the chooser
     * was answered with nothing.
     */
    private final List<Uri[]> got = new ArrayList<>();
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = host.launch();
    }

    private X5WebViewJSInterface bridge() throws Exception {
        // Zeroes the static lastClickTime DoubleUtils keeps, so each bridge call in a test starts
        // as if no earlier click happened.
        Field f = DoubleUtils.class.getDeclaredField("lastClickTime");
        f.setAccessible(true);
        f.setLong(null, 0);
        return (X5WebViewJSInterface) host.web().getJavascriptInterface("android");
    }

    /** The page's input type=file is tapped. */
    private void tapFileInput() {
        // The WebView and params are null; got::add is the ValueCallback, so each answer to this
        // file input lands in got.
        host.web().getWebChromeClient().onShowFileChooser(null, got::add, null);
    }

    /**
     * Pops the next start-for-result and checks its request code against either the component
     * class or, for implicit intents such as the chooser or recorder, the action.
     */
    private IntentForResult next(int requestCode, String screen) {
        IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        assertEquals(screen, r.intent.getComponent() != null ? r.intent.getComponent().getClassName() : r.intent.getAction());
        return r;
    }

    private static LocalMedia media(String path) {
        LocalMedia m = new LocalMedia();
        m.setPath(path);
        return m;
    }

    @Test
    public void twoChosenImagesReachThePageAsTwoUris() throws Exception {
        tapFileInput();
        bridge().chooseFile();
        IntentForResult r = next(X5WebViewJSInterface.REQUEST_SELECT_IMAGES_CODE, PictureSelectorActivity.class.getName());
        assertEquals(9, PictureSelectionConfig.getInstance().maxSelectNum);
        shadowOf(main).receiveResult(r.intent, RESULT_OK, PictureSelector.putIntentResult(
                new ArrayList<>(Arrays.asList(media("/sdcard/a.jpg"), media("content://media/external/images/media/2")))));
        assertArrayEquals(new Uri[]{Uri.parse("file:///sdcard/a.jpg"),
                Uri.parse("content://media/external/images/media/2")}, got.get(0));
    }

    @Test
    public void cameraFileChooserAndRecorderAnswerTheFileInput() throws Exception {
        PictureSelectionConfig.imageEngine = null; // a fresh start: no gallery opened yet
        tapFileInput();
        bridge().takePicture();
        IntentForResult r = next(X5WebViewJSInterface.REQUEST_SELECT_IMAGES_CODE, PictureSelectorCameraEmptyActivity.class.getName());
        shadowOf(main).receiveResult(r.intent, RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(media("/sdcard/p.jpg")))));
        tapFileInput();
        bridge().chooseFile2();
        r = next(WebviewGlobals.CHOOSE_FILE_REQUEST_CODE, Intent.ACTION_CHOOSER);
        shadowOf(main).receiveResult(r.intent, RESULT_OK, new Intent().setData(Uri.parse("content://docs/7")));
        tapFileInput();
        bridge().openRecord();
        r = next(WebviewGlobals.RECORD_REQUEST_CODE, MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        shadowOf(main).receiveResult(r.intent, RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertArrayEquals(new Uri[]{Uri.parse("file:///sdcard/p.jpg")}, got.get(0));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/7")}, got.get(1));
        assertNull(got.get(2));
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.call("openScan");
        IntentForResult r = next(111, CaptureExtActivity.class.getName());
        CaptureExtActivity scan = Robolectric.buildActivity(CaptureExtActivity.class, r.intent).setup().get();
        assertTrue(scan.findViewById(R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
        // the scan screen's own result for a decoded code
        shadowOf(main).receiveResult(r.intent, RESULT_OK, CaptureManager.resultIntent(
                new BarcodeResult(new Result("HELLO-42", null, null, BarcodeFormat.QR_CODE), null), null));
        assertEquals("javascript:nativeCallJs({'method':'scanResult','param':'HELLO-42'})", host.web().getLastEvaluatedJavascript());
    }

    @Test
    public void refusedCameraPermissionShowsAToast() throws Exception {
        // The service is created and bound in-process so the permission library can reach its
        // BridgeActivity, which the loop waits for in up to 400 × 50 ms steps.
        BridgeService svc = Robolectric.buildService(BridgeService.class).create().get();
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, BridgeService.class), svc.onBind(new Intent()));
        host.call("openScan");
        Intent ask = null;
        for (int i = 0; i < 400 && ask == null; i++) {
            AppHost.idle(50);
            ask = shadowOf(host.app).getNextStartedActivity();
        }
        assertEquals(BridgeActivity.class.getName(), ask.getComponent().getClassName());
        BridgeActivity dialog = Robolectric.buildActivity(BridgeActivity.class, ask).setup().get();
        String[] asked = shadowOf(dialog).getLastRequestedPermission().requestedPermissions;
        dialog.onRequestPermissionsResult(shadowOf(dialog).getLastRequestedPermission().requestCode,
                asked, new int[asked.length]);
        // The toast arrives asynchronously after the answer, so the looper is idled until one
        // exists.
        AppHost.idleUntil(400, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("没有权限无法扫描呦", ShadowToast.getTextOfLatestToast());
        // Drains every start-for-result to prove no scan screen (request code 111) was opened.
        for (IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(111, r.requestCode);
        }
    }

    @Test
    public void nfcTagIdReachesThePage() {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(host.app);
        shadowOf(adapter).setEnabled(true);
        host.call("openNfc");
        IntentForResult r = next(112, NfcActivity.class.getName());
        ActivityController<NfcActivity> nfc = Robolectric.buildActivity(NfcActivity.class, r.intent).setup();
        assertEquals("请将NFC标签靠近手机背面", ((TextView) shadowOf(nfc.get()).getContentView()).getText().toString());
        assertSame(nfc.get(), shadowOf(adapter).getEnabledActivity());
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA2, 0x3B}, new int[0], new Bundle[0], 0);
        nfc.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertTrue(nfc.get().isFinishing());
        shadowOf(main).receiveResult(r.intent, shadowOf(nfc.get()).getResultCode(), shadowOf(nfc.get()).getResultIntent());
        assertEquals("javascript:nativeCallJs({'method':'nfcResult','param':'04A23B'})", host.web().getLastEvaluatedJavascript());
    }

    @Test
    public void withNfcOffOrWithoutNfcNoScreenOpens() {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        host.call("openNfc");
        assertEquals("请在系统设置中先启用NFC功能", ShadowToast.getTextOfLatestToast());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        host.call("openNfc");
        assertEquals("设备不支持NFC", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
