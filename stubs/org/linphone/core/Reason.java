// Stand-in for Linphone SDK Reason (no SIP network): values only.
package org.linphone.core;

public enum Reason { None, Declined, Busy }
