// Stand-in for Linphone SDK Address (no SIP network): parsed sip:[user@]domain, transport.
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Address {
    private static final Pattern SIP = Pattern.compile("sip:(?:([^@\\s:;]+)@)?([\\w.\\-]+(?::\\d+)?)");

    String username, domain;
    TransportType transport = TransportType.Udp;

    static Address parse(String text) {
        Matcher m = SIP.matcher(text == null ? "" : text.trim());
        // Text with parameters such as ;transport= fails this match and gives null, whereas the
        // real SDK parses such parameters.
        if (!m.matches()) {
            return null;
        }
        Address address = new Address();
        address.username = m.group(1);
        address.domain = m.group(2);
        return address;
    }

    public String asString() {
        return "sip:" + (username == null ? "" : username + "@") + domain
                + (transport == TransportType.Udp ? "" : ";transport=" + transport.name().toLowerCase());
    }

    public String getUsername() { return username; }
    public void setTransport(TransportType transport) { this.transport = transport; }
}
