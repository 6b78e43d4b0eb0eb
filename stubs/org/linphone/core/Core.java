// Stand-in for Linphone SDK Core (no SIP network): keeps accounts, auth infos, listeners,
// settings and current call; tells listeners synchronously of registration and call states.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Core {
    static final String[] VIDEO_DEVICES = {"Android: 0 (back)", "Android: 1 (front)", "StaticImage: Static picture"};

    final List<CoreListener> listeners = new ArrayList<>();
    final List<Account> accounts = new ArrayList<>();
    final List<AuthInfo> authInfos = new ArrayList<>();
    final Config config = new Config();
    final AudioDevice[] audioDevices = {new AudioDevice("Earpiece", AudioDevice.Type.Earpiece),
            new AudioDevice("Speaker", AudioDevice.Type.Speaker)};
    Account defaultAccount;
    Call currentCall;
    boolean started, ipv6Enabled, verifyServerCertificates, verifyServerCn;
    boolean videoCaptureEnabled, videoDisplayEnabled, echoCancellationEnabled, echoLimiterEnabled;
    int maxCalls;
    String userAgentName, userAgentVersion;
    String videoDevice = VIDEO_DEVICES[0];
    Object nativePreviewWindowId, nativeVideoWindowId;

    Core() {
    }

    // The one path for call state changes: sets the state, keeps/clears the current call, tells every listener.
    void notifyCallState(Call call, Call.State state, String message) {
        call.state = state;
        if (state != Call.State.Released) {
            currentCall = call;
        } else if (currentCall == call) {
            currentCall = null;
        }
        for (CoreListener l : new ArrayList<>(listeners)) {
            l.onCallStateChanged(this, call, state, message);
        }
    }

    void notifyRegistration(Account account, RegistrationState state, String message) {
        account.state = state;
        for (CoreListener l : new ArrayList<>(listeners)) {
            l.onAccountRegistrationStateChanged(this, account, state, message);
        }
    }

    private void register(Account account) {
        // Goes straight to Ok, only while started, with no Progress state and no server, whereas
        // the real SDK reports Progress and then Ok or Failed from the registrar.
        if (started && account.params.registerEnabled && account.state != RegistrationState.Ok) {
            notifyRegistration(account, RegistrationState.Ok, "Registration successful");
        }
    }

    public void setIpv6Enabled(boolean enabled) { ipv6Enabled = enabled; }
    public void verifyServerCertificates(boolean yes) { verifyServerCertificates = yes; }
    public void verifyServerCn(boolean yes) { verifyServerCn = yes; }
    public void setMaxCalls(int max) { maxCalls = max; }
    public void setVideoCaptureEnabled(boolean enabled) { videoCaptureEnabled = enabled; }
    public void setVideoDisplayEnabled(boolean enabled) { videoDisplayEnabled = enabled; }
    public void setEchoCancellationEnabled(boolean enabled) { echoCancellationEnabled = enabled; }
    public void setEchoLimiterEnabled(boolean enabled) { echoLimiterEnabled = enabled; }
    public Config getConfig() { return config; }

    public void start() {
        started = true;
        for (Account account : new ArrayList<>(accounts)) {
            register(account);
        }
    }

    public void addListener(CoreListener listener) { listeners.add(listener); }
    public void removeListener(CoreListener listener) { listeners.remove(listener); }
    public void stop() { started = false; }
    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(params); }
    public void addAuthInfo(AuthInfo info) { authInfos.add(info); }

    public void addAccount(Account account) {
        if (!accounts.contains(account)) {
            accounts.add(account);
        }
        register(account);
    }

    public void setDefaultAccount(Account account) { defaultAccount = account; }

    public void setUserAgent(String name, String version) {
        userAgentName = name;
        userAgentVersion = version;
    }

    public void clearAccounts() {
        List<Account> removed = new ArrayList<>(accounts);
        accounts.clear();
        defaultAccount = null;
        for (Account account : removed) {
            notifyRegistration(account, RegistrationState.Cleared, "Registration cleared");
        }
    }

    public void clearAllAuthInfo() { authInfos.clear(); }
    public Call getCurrentCall() { return currentCall; }

    public CallParams createCallParams(Call call) {
        return call == null || call.params == null ? new CallParams() : call.params.copy();
    }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        if (address == null) {
            return null;
        }
        Call call = new Call(this, address, null);
        call.setCurrentParams(params);
        notifyCallState(call, Call.State.OutgoingInit, "Starting outgoing call");
        // The call stops at OutgoingProgress, since no remote side answers to move it on to
        // ringing or connected.
        notifyCallState(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        return call;
    }

    public String getVideoDevice() { return videoDevice; }
    public void setVideoDevice(String device) { videoDevice = device; }

    public String[] getVideoDevicesList() {
        // Always the same fixed list, with the chosen device moved to the front, whereas the real
        // SDK lists the cameras the device actually has.
        List<String> list = new ArrayList<>(List.of(VIDEO_DEVICES));
        list.remove(videoDevice);
        list.add(0, videoDevice);
        return list.toArray(new String[0]);
    }

    public AudioDevice[] getAudioDevices() { return audioDevices.clone(); }
    public void setNativePreviewWindowId(Object id) { nativePreviewWindowId = id; }
    public void setNativeVideoWindowId(Object id) { nativeVideoWindowId = id; }
}
