// Stand-in for RxGalleryFinal: open() only starts the system multi-select picker (image/* or
// video/*); it has no gallery UI and never calls the result event back.
package cn.finalteam.rxgalleryfinal;

import android.app.Activity;
import android.content.Intent;

import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;

/**
 * Static openers build a fresh instance, set the MIME type, store the callback and launch the
 * picker with REQUEST_CODE, so results arrive in the activity's onActivityResult.
 */
public class RxGalleryFinalApi {
    static final int REQUEST_CODE = 0x6761;
    private final Activity activity;
    String mimeType = "image/*";
    RxBusResultDisposable<ImageMultipleResultEvent> resultEvent;

    private RxGalleryFinalApi(Activity activity) {
        this.activity = activity;
    }

    public static RxGalleryFinalApi getInstance(Activity activity) {
        return new RxGalleryFinalApi(activity);
    }

    public RxGalleryFinalApi setType(int type, int mode) {
        return this;
    }

    public RxGalleryFinalApi setVDMultipleResultEvent(RxBusResultDisposable<ImageMultipleResultEvent> e) {
        mimeType = "video/*";
        resultEvent = e;
        return this;
    }

    public RxGalleryFinalApi setImageMultipleResultEvent(RxBusResultDisposable<ImageMultipleResultEvent> e) {
        mimeType = "image/*";
        resultEvent = e;
        return this;
    }

    public void open() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void openMultiSelectVD(Activity a, RxBusResultDisposable<ImageMultipleResultEvent> e) {
        getInstance(a).setVDMultipleResultEvent(e).open();
    }

    public static void openMultiSelectImage(Activity a, RxBusResultDisposable<ImageMultipleResultEvent> e) {
        getInstance(a).setImageMultipleResultEvent(e).open();
    }
}
