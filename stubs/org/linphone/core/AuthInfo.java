// Stand-in for Linphone SDK AuthInfo (no SIP network): keeps the credentials given.
package org.linphone.core;

public class AuthInfo {
    final String username, userid, passwd, ha1, realm, domain, algorithm;

    AuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain, String algorithm) {
        this.username = username;
        this.userid = userid;
        this.passwd = passwd;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
        this.algorithm = algorithm;
    }
}
