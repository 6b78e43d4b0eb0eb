// Stand-in for Linphone SDK TransportType (no SIP network): values only.
package org.linphone.core;

public enum TransportType { Udp, Tcp, Tls, Dtls }
