// Stand-in for Linphone SDK Factory (no SIP network): singleton building cores, addresses, auth infos.
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    private Factory() {
    }

    public static Factory instance() { return INSTANCE; }
    /**
     * Ignores both config paths and the context, which the real Factory reads.
     */
    public Core createCore(String configPath, String factoryConfigPath, Context context) { return new Core(); }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1,
                                   String realm, String domain, String algorithm) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain, algorithm);
    }

    public Address createAddress(String address) { return Address.parse(address); }
}
