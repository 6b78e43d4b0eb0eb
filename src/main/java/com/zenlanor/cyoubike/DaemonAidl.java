/*
 * Declares a two-call binder interface for the daemon services. Stub lets any Binder subclass
 * serve as that interface by returning itself from asBinder.
 */
package com.zenlanor.cyoubike;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 守护服务之间的接口
 */
public interface DaemonAidl extends IInterface {
    void startService() throws RemoteException;

    void stopService() throws RemoteException;

    abstract class Stub extends Binder implements DaemonAidl {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
