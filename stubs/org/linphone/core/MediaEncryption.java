// Stand-in for Linphone SDK MediaEncryption (no SIP network): values only.
package org.linphone.core;

public enum MediaEncryption { None, SRTP, ZRTP, DTLS }
