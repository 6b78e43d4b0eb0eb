// Stand-in for Linphone SDK Account (no SIP network): keeps its params and registration state.
package org.linphone.core;

public class Account {
    final AccountParams params;
    RegistrationState state = RegistrationState.None;

    Account(AccountParams params) {
        this.params = params;
    }

    public AccountParams getParams() { return params; }
}
