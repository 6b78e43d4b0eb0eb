// Stand-in for Linphone SDK RegistrationState (no SIP network): values only.
package org.linphone.core;

public enum RegistrationState { None, Progress, Ok, Cleared, Failed }
