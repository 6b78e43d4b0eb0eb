/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenlanor.cyoubike;

public class TrtcDemoCallActivity$TRTCCloudImplListener_$$ExternalSynthetic0 {}
