// Stand-in for the Tencent TRTC SDK's TXDeviceManager: remembers which camera the app asked for.
// No camera is opened.
package com.tencent.liteav.device;

public class TXDeviceManager {
    boolean frontCamera = true;

    public TXDeviceManager() {
    }

    public void switchCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }
}
