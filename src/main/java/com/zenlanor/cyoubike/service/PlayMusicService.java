/*
 * Started service that loops a silent sound and keeps a binding to the service class held in
 * DaemonHolder.mService. On a new thread, each start command starts playback, then starts and
 * binds that service. If its binder dies, the death callback binds again, and onDestroy stops
 * playback and starts this service anew. The service returns START_STICKY and cannot itself be
 * bound.
 */
package com.zenlanor.cyoubike.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zenlanor.cyoubike.DaemonAidl;
import com.zenlanor.cyoubike.R;
import com.zenlanor.cyoubike.utils.FileUtils;

public class PlayMusicService extends Service {


  private static final String TAG = "PlayMusicService";
  private MediaPlayer mMediaPlayer;

  public PlayMusicService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported, so this service can only be started.
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Prepared once in onCreate; looping makes the silent track repeat until it is stopped.
    mMediaPlayer = MediaPlayer.create(this, R.raw.silent);
    mMediaPlayer.setLooping(true);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        startPlayMusic();
      }
    }).start();

    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  private void startPlayMusic(){

    if (mMediaPlayer != null){
      mMediaPlayer.start();
    }
    // Runs on the worker thread for each start command, so every repeated start binds again.
    startBindService();
  }

  private void stopPlayMusic(){
    if (mMediaPlayer != null){
      mMediaPlayer.stop();
    }
  }

  @Override
  public void onDestroy() {
    try {
      stopPlayMusic();
      Intent intent = new Intent(getApplicationContext(), PlayMusicService.class);
      // Starting itself from onDestroy requests a new instance after this one is torn down.
      startService(intent);

    } finally {
      super.onDestroy();
    }
  }

  private final DaemonAidl aidl = new DaemonAidl.Stub() {
    @Override public void startService() throws RemoteException {
        FileUtils.write2File("aidl startService() ");
      Log.d(TAG, "aidl startService()");
    }

    @Override public void stopService() throws RemoteException {
      Log.e(TAG, "aidl stopService()");
    }
  };


  private void startBindService() {
    try {
      // Nothing happens until DaemonHolder.mService is set; failures are only printed.
      if (DaemonHolder.mService != null) {
        startService(new Intent(this, DaemonHolder.mService));
        bindService(new Intent(this, DaemonHolder.mService), serviceConnection,
            Context.BIND_IMPORTANT);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        FileUtils.write2File("onServiceConnected() 已绑定");
      Log.d(TAG, "onServiceConnected() 已绑定");
      try {
        // When the binder dies, this callback logs through the local aidl stub and binds again.
        service.linkToDeath(() -> {
          Log.e(TAG, "onServiceConnected() linkToDeath");
          try {
            aidl.startService();
            startBindService();
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }, 1);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      FileUtils.write2File("onServiceDisconnected() 已解绑");
      Log.e(TAG, "onServiceDisconnected() 已解绑");
      try {
        aidl.stopService();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    // A dead binding is handled the same way as a disconnect.
    @Override public void onBindingDied(ComponentName name) {
      onServiceDisconnected(name);
    }
  };
}
