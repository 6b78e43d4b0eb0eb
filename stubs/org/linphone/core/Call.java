// Stand-in for Linphone SDK Call (no SIP network): keeps state, params, audio device;
// all state changes go through Core.notifyCallState.
package org.linphone.core;

public class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
        Paused, PausedByRemote, Updating, UpdatedByRemote, Error, End, Released
    }

    final Core core;
    final Address remoteAddress;
    CallParams remoteParams, params;
    State state = State.Idle;
    AudioDevice outputAudioDevice;
    boolean echoCancellationEnabled, echoLimiterEnabled;
    Reason reason = Reason.None;

    Call(Core core, Address remoteAddress, CallParams remoteParams) {
        this.core = core;
        this.remoteAddress = remoteAddress;
        this.remoteParams = remoteParams;
        outputAudioDevice = core.audioDevices[0];
    }

    // A copy of p becomes the current params; video direction follows video enabled.
    void setCurrentParams(CallParams p) {
        params = p == null ? new CallParams() : p.copy();
        params.videoDirection = params.videoEnabled ? MediaDirection.SendRecv : MediaDirection.Inactive;
        params.call = this;
    }

    public CallParams getRemoteParams() { return remoteParams; }
    public CallParams getCurrentParams() { return params; }
    public Address getRemoteAddress() { return remoteAddress; }
    public AudioDevice getOutputAudioDevice() { return outputAudioDevice; }
    public void setOutputAudioDevice(AudioDevice device) { outputAudioDevice = device; }
    public void setEchoCancellationEnabled(boolean enabled) { echoCancellationEnabled = enabled; }
    public void setEchoLimiterEnabled(boolean enabled) { echoLimiterEnabled = enabled; }
    /**
     * Reports End and then Released at once and synchronously; in the real SDK, Released comes
     * later, once the core has freed the call.
     */
    public void terminate() { decline(Reason.None); }

    public void decline(Reason reason) {
        this.reason = reason;
        core.notifyCallState(this, State.End, "Call ended");
        core.notifyCallState(this, State.Released, "Call released");
    }

    public void acceptWithParams(CallParams p) {
        setCurrentParams(p);
        // Goes straight to Connected and StreamsRunning, with no media negotiated.
        core.notifyCallState(this, State.Connected, "Connected");
        core.notifyCallState(this, State.StreamsRunning, "Streams running");
    }

    public void update(CallParams p) {
        core.notifyCallState(this, State.Updating, "Updating call");
        setCurrentParams(p);
        core.notifyCallState(this, State.StreamsRunning, "Streams running");
    }
}
