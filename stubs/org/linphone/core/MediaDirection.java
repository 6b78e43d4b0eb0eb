// Stand-in for Linphone SDK MediaDirection (no SIP network): values only.
package org.linphone.core;

public enum MediaDirection { Invalid, Inactive, SendOnly, RecvOnly, SendRecv }
