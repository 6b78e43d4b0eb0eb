/*
 * Plays and stops two looping ringtones, the outgoing calling tone and the ringback, on start
 * intents that carry a ring command string. onCreate prepares both MediaPlayers, each start
 * command starts or stops one of them, and onDestroy releases them. A STOMP setup method connects
 * with a token header and subscribes to an invite topic.
 */
package com.zenlanor.cyoubike.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.zenlanor.cyoubike.R;
import com.zenlanor.cyoubike.utils.AppConstant;

import java.io.IOException;
import java.util.Arrays;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;
import ua.naiksoftware.stomp.dto.StompHeader;

public class TrtcService extends Service {
    private static final String TAG = "TrtcService";

    /**
     * Intent extra key; its value should be one of the four constants below.
     */
    public static final String RING_COMMAND_KEY = "ringCommand";

    public static final String START_CALLING_RING = "startCallingRing";
    public static final String STOP_CALLING_RING = "stopCallingRing";
    public static final String START_BACK_RING = "startBackRing";
    public static final String STOP_BACK_RING = "stopBackRing";

    private StompClient stompClient;

    MediaPlayer callingRing = null;
    MediaPlayer backRing = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        /*******************************************初始化*********************************************/

        // 初始化铃声
        initRing();
    }

    /**
     * stomp 初始化
     */
    private void initStompClient(){
        // 创建 StompClient 实例
        stompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, "wss://service.example/trtc");

        // 监听连接状态，出错时重连
        stompClient.lifecycle().subscribe(lifecycleEvent -> {

            // On an ERROR lifecycle event the same client reconnects; every other event is
            // ignored.
            switch (lifecycleEvent.getType()) {

                case ERROR:
                    stompClient.reconnect();
                    break;

                default:
                    break;
            }
        });

        // 请求头中的 token
        StompHeader header = new StompHeader("Authorization", AppConstant.ADMIN_TOKEN);

        // 连接到 WebSocket 服务器，设置心跳间隔为 2 秒 和 请求头中的 token
        stompClient.withClientHeartbeat(2000).connect(Arrays.asList(header));

        // 订阅指定的主题，接收服务端推送的消息
        stompClient.topic("/user/trtc/invite").subscribe(stompMessage -> {

            // The invite message is only printed.
            System.out.println("invite");
        });
    }

    /**
     * 初始化铃声
     */
    private void initRing(){
        // Both players are created up front and loop until stopped, so a start command can play at
        // once.
        callingRing = MediaPlayer.create(this, R.raw.calling);
        callingRing.setLooping(true); // 循环
        backRing = MediaPlayer.create(this, R.raw.ringback);
        backRing.setLooping(true);
    }


    @Override
    public void onDestroy() {
        // After release the players cannot be used again.
        callingRing.release();
        backRing.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleRingCommand(intent);
        // The default result lets the system restart the service with a null intent, which
        // handleRingCommand checks for.
        return super.onStartCommand(intent, flags, startId);
    }

    // 处理 RingCommand
    private void handleRingCommand(Intent intent){
        if (intent != null){
            String ringCommand = intent.getStringExtra(RING_COMMAND_KEY);
            // 判空
            if (ringCommand == null || ringCommand.length() == 0) {
                return;
            }

            // The isPlaying guard makes a repeated start command a no-op.
            if ( START_CALLING_RING.equals(ringCommand) && !callingRing.isPlaying()){
                callingRing.start();
            }
            if ( STOP_CALLING_RING.equals(ringCommand)){
                // A stopped MediaPlayer must be prepared again before start works; a failing
                // prepare is rethrown unchecked.
                while (callingRing.isPlaying()) {
                    callingRing.stop();
                    try {
                        callingRing.prepare();
                    }catch (IOException e){
                        throw new RuntimeException(e);
                    }
                }
            }
            if ( START_BACK_RING.equals(ringCommand) && !backRing.isPlaying()){
                backRing.start();
            }
            // Same stop-and-prepare sequence for the ringback player.
            if ( STOP_BACK_RING.equals(ringCommand)){
                while (backRing.isPlaying()) {
                    backRing.stop();
                    try {
                        backRing.prepare();
                    }catch (IOException e){
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

}
