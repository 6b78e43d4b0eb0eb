// Stand-in for Linphone SDK AccountParams (no SIP network): keeps identity, server, register flag.
package org.linphone.core;

public class AccountParams {
    Address identity;
    Address server;
    boolean registerEnabled;

    AccountParams() {
    }

    public void setIdentityAddress(Address identity) { this.identity = identity; }
    public Address getIdentityAddress() { return identity; }
    public void setServerAddress(Address server) { this.server = server; }
    public void setRegisterEnabled(boolean enabled) { registerEnabled = enabled; }
}
