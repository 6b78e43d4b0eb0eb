// Stand-in for Linphone SDK CoreListener (no SIP network): core callbacks.
package org.linphone.core;

public interface CoreListener {
    void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message);

    void onCallStateChanged(Core core, Call call, Call.State state, String message);
}
