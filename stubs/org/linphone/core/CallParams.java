// Stand-in for Linphone SDK CallParams (no SIP network): keeps media flags and custom headers.
package org.linphone.core;

import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

public class CallParams {
    MediaEncryption mediaEncryption = MediaEncryption.None;
    boolean videoEnabled;
    boolean audioEnabled = true;
    MediaDirection videoDirection = MediaDirection.SendRecv;
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Call call; // set while these are a call's current params

    CallParams() {
    }

    CallParams copy() {
        CallParams p = new CallParams();
        p.mediaEncryption = mediaEncryption;
        p.videoEnabled = videoEnabled;
        p.audioEnabled = audioEnabled;
        p.videoDirection = videoDirection;
        p.headers.putAll(headers);
        return p;
    }

    public void setMediaEncryption(MediaEncryption encryption) { mediaEncryption = encryption; }
    public void setVideoEnabled(boolean enabled) { videoEnabled = enabled; }
    public boolean isVideoEnabled() { return videoEnabled; }
    public void setAudioEnabled(boolean enabled) { audioEnabled = enabled; }
    public void addCustomHeader(String name, String value) { headers.put(name, value); }
    public String getCustomHeader(String name) { return headers.get(name); }
    public MediaDirection getVideoDirection() { return videoDirection; }
    public VideoDefinition getSentVideoDefinition() { return videoDefinition(); }
    public VideoDefinition getReceivedVideoDefinition() { return videoDefinition(); }

    // Non-null only while video is enabled on a connected call whose current params these are.
    private VideoDefinition videoDefinition() {
        boolean running = call != null && call.params == this && EnumSet.of(Call.State.Connected,
                Call.State.StreamsRunning, Call.State.Updating, Call.State.UpdatedByRemote).contains(call.state);
        // Always 640x480 whatever the call, whereas the real SDK reports the size actually sent or
        // received.
        return videoEnabled && running ? new VideoDefinition(640, 480) : null;
    }
}
