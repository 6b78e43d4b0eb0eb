// Stand-in for Linphone SDK CoreListenerStub (no SIP network): empty CoreListener.
package org.linphone.core;

public abstract class CoreListenerStub implements CoreListener {
    @Override
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
    }

    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}
